package engine.detail;

/**
 * An entry of a {@link ResourceCache}: found by its equals(key), freed when expired.
 */
public interface Cacheable {
	boolean isExpired();

	int getMemorySize();

	void release();
}
