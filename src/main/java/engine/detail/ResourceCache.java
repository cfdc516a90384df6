package engine.detail;

import common.DoublyLinkedList;

import engine.EngineException;

/**
 * Resource owner cache.
 */
public final class ResourceCache {

	private int maxBytes;
	private int minBytes;
	private DoublyLinkedList entries;
	private int usedBytes;

	public ResourceCache() {
		this.entries = new DoublyLinkedList();
		this.maxBytes = Integer.MAX_VALUE;
		this.minBytes = 0;
	}

	public ResourceCache(int minBytes, int maxBytes) {
		this.entries = new DoublyLinkedList();
		this.minBytes = minBytes;
		this.maxBytes = maxBytes;
	}

	/**
	 * Sub allocated size from sum and release.
	 */
	private void releaseEntry(Cacheable node) {
		this.usedBytes -= node.getMemorySize();
		node.release();
	}

	/**
	 * Count bytes of expired entries that can be released while keeping the minimum memory limit.
	 */
	public int reclaimableBytes() {
		Cacheable node;
		int evict = 0;
		for (int i = entries.size() - 1; i >= 0; i--) {
			node = (Cacheable) entries.get(i);
			if (node.isExpired()) {
				if (this.usedBytes - evict - node.getMemorySize() < minBytes) { break; }
				evict += node.getMemorySize();
			}
		}
		return evict;
	}

	/**
	 * Check and delete outside memory limit, return released bytes size.
	 */
	public int evictBytes(int evictSize) {
		Cacheable node;
		int evict = 0;
		// iterate from last item and free tail
		for (int i = entries.size() - 1; i >= 0; i--) {
			node = (Cacheable) entries.get(i);
			if (node.isExpired()) {
				int nodeSize = node.getMemorySize();
				// Zero-size entries are never removed.
				if (nodeSize != 0) {
					entries.removeAt(i);
					releaseEntry(node);
					// check if enough free memory
					evict += nodeSize;
					if (evict >= evictSize) { break; }
					// Stops once usage falls below the minimum, even if fewer than evictSize bytes
					// were freed.
					if (this.usedBytes < minBytes) { break; }
				}
			}
		}
		return evict;
	}

	/**
	 * @return cached resource or null
	 */
	public Cacheable get(Object key) {
		return (Cacheable) entries.moveToFront(key);
	}

	/**
	 * Add resource to cache and evict expired entries over the memory budget.
	 */
	public void put(Cacheable node) {
		// The node is listed and counted before the check, and stays so even when the overflow
		// exception is thrown.
		entries.addFirst(node);
		// memory management
		this.usedBytes += node.getMemorySize();
		if (this.usedBytes > this.maxBytes) {
			evictBytes(this.usedBytes - this.maxBytes);
		}
		// amount check
		if (this.usedBytes > this.maxBytes) {
			// Thrown when expired entries alone cannot bring usage under the maximum.
			throw new EngineException(4, "Memory buffer overflow " + this.usedBytes + ":" + this.maxBytes);
		}
	}

	/**
	 * Release all cached resources.
	 */
	public void clear() {
		for (int i = 0; i < entries.size(); i++) {
			Cacheable node = (Cacheable) entries.get(i);
			releaseEntry(node);
		}
		entries.clear();
	}

}
