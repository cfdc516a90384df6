package extend;

/**
 * A resource name and number handed to scripts as an object.
 */
public final class ResourceHandle {
	public final String name;
	public final int number;

	public ResourceHandle(String name, int number) {
		this.name = name;
		this.number = number;
	}
}
