package engine.detail;

import common.BufferUtils;

import engine.MemoryBudget;

import java.nio.ByteBuffer;

/**
 * The cache of GL-backed images and meshes, the GL bytes they hold, and the direct scratch
 * buffers their uploads are written through.
 */
public final class BufferPool {
	/** Mesh upload scratch. */
	public static ByteBuffer buffer = BufferUtils.allocate(1 << 20);
	/** Texture upload scratch; see {@link #ensureCapacity(int)}. */
	public static ByteBuffer pixelBuffer = BufferUtils.allocate(4096);

	private static ResourceCache cache = new ResourceCache();
	private static int glBytes;

	public static void init() {
		cache = new ResourceCache();
		MemoryBudget.register(cache);
		glBytes = 0;
	}

	public static Cacheable find(Object name) {
		return cache.get(name);
	}

	public static void add(Cacheable entry) {
		cache.put(entry);
	}

	/** Frees every entry; their GL objects are queued for deletion. */
	public static void release() {
		cache.clear();
	}

	public static void reserve(int bytes) {
		glBytes += bytes;
	}

	public static void release(int bytes) {
		glBytes -= bytes;
	}

	/** GL bytes held. */
	public static int getCount() {
		return glBytes;
	}

	/** Makes pixelBuffer hold at least bytes; a new buffer starts empty. */
	public static void ensureCapacity(int bytes) {
		if (pixelBuffer.capacity() < bytes) {
			pixelBuffer = BufferUtils.allocate(bytes);
		}
	}
}
