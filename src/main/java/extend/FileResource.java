package extend;

/**
 * A file path handed to scripts as an object.
 */
public final class FileResource {
	public final String path;

	public FileResource(String path) {
		this.path = path;
	}
}
