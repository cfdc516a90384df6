package panda0.natalia.Provider;

/**
 * One key/value row of the account provider.
 */
public class AccountData {
	private int id;
	private String key;
	private String value;

	public void setId(int id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "AccountData [id=" + id + ", key=" + key + ", value=" + value + "]";
	}
}
