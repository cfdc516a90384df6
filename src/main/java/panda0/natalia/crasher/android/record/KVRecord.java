/*
 * Setters fill all three fields, but only value has a getter; id and key can be read only through
 * toString.
 */
package panda0.natalia.crasher.android.record;

/**
 * One key/value row of {@link KeyValueDB}.
 */
public class KVRecord {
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

	/**
	 * Joins the fields as stored, so unset ones show as null and id as 0.
	 */
	@Override
	public String toString() {
		return "KVRecord [id=" + id + ", key=" + key + ", value=" + value + "]";
	}
}
