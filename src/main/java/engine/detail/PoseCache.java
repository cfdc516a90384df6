/*
 * Caches per-frame joint matrices for each pair of skeleton name and sequence in a static
 * ResourceCache that MemoryBudget tracks. storeFrame creates an entry on first use. That entry
 * sizes its frame table from the skeleton's sequence length and reserves its memory up front, and
 * each frame slot is written only once. tryGetMatrix and tryGetFloats find the entry through one
 * shared CacheKey that each lookup overwrites, mark it used in the current engine frame, and
 * return false when the entry or the frame is absent. release gives the reserved memory back to
 * MemoryBudget.
 */
package engine.detail;

import engine.EngineBase;
import engine.MemoryBudget;

import ext.Matrix;

public class PoseCache implements Cacheable {

    private static ResourceCache memoryPool;
    private static CacheKey keyCache;
    private int lastUsedFrame;
    private int jointCount;
    private CacheKey cacheKey;
    private int memorySize;
    private float[][] frames;

    static {
        PoseCache.memoryPool = new ResourceCache(2097152, 4194304);
        MemoryBudget.register(memoryPool);
        PoseCache.keyCache = new CacheKey();
    }

    /**
     * Loads the skeleton to size the entry; frame indices run from 0 to the sequence length
     * inclusive, hence the +1.
     */
    private PoseCache(final String name, final int sequence) {
        final Skeleton skeleton = Skeleton.load(name);
        final int count = skeleton.getSequenceLength(sequence) + 1;
        jointCount = skeleton.getJointCount();
        // Each stored frame holds jointCount*16 floats, that is jointCount*64 bytes. For 20 joints
        // and sequence length 29, count is 30 and the size is 20*30*64 + 30*8 = 38640.
        memorySize = jointCount * count * 64 + count * 8;
        MemoryBudget.reserve(memorySize);
        cacheKey = new CacheKey(name, sequence);
        frames = new float[count][];
    }

    public static void clearCache() {
        PoseCache.memoryPool.clear();
    }

    public static boolean tryGetMatrix(final String key, final int sequence, final int frame, final int joint,
            final Matrix matrix) {
        // Reuses the static keyCache rather than allocating a key per lookup, so the key's value
        // only holds until the next lookup.
        final PoseCache entry = (PoseCache) PoseCache.memoryPool.get(PoseCache.keyCache.setKey(key, sequence));

        if (entry == null) {
            return false;
        }

        // Stamping the current frame keeps the entry from counting as expired during this frame.
        entry.lastUsedFrame = EngineBase.getFrameCount();
        return entry.fillMatrix(frame, joint, matrix);
    }

    public static boolean tryGetFloats(final String key, final int sequence, final int frame, final float[] buffer) {
        final PoseCache entry = (PoseCache) PoseCache.memoryPool.get(PoseCache.keyCache.setKey(key, sequence));

        if (entry == null) {
            return false;
        }

        entry.lastUsedFrame = EngineBase.getFrameCount();
        return entry.fillFloats(frame, buffer);
    }

    public static void storeFrame(final String key, final int sequence, final int frame, float[] values) {
        PoseCache entry = (PoseCache) PoseCache.memoryPool.get(PoseCache.keyCache.setKey(key, sequence));

        if (entry == null) {
            // The new entry reserves its memory with MemoryBudget in its constructor before it is
            // put in the pool.
            entry = new PoseCache(key, sequence);
            PoseCache.memoryPool.put(entry);
            entry.lastUsedFrame = EngineBase.getFrameCount();
        }

        entry.putFrame(frame, values);
    }

    public boolean fillMatrix(final int index, final int joint, final Matrix matrix) {
        // index must be between 0 and count-1; an unfilled frame reports false instead of filling
        // the matrix.
        final float[] values = frames[index];

        if (values == null) {
            return false;
        }

        // joint*16 is the offset of the joint's 4x4 matrix.
        matrix.fromArray(values, joint * 16, true);
        return true;
    }

    public boolean fillFloats(final int index, final float[] destination) {
        final float[] values = frames[index];

        if (values == null) {
            return false;
        }

        // Copies the whole frame, so destination needs room for jointCount*16 floats.
        System.arraycopy(values, 0, destination, 0, values.length);
        return true;
    }

    public void putFrame(final int frame, final float[] src) {
        // Frames are write-once: a second store for the same frame is ignored even if the values
        // differ.
        if (frames[frame] != null) {
            return;
        }

        // Copies exactly jointCount*16 floats, so src must hold at least that many.
        final float[] data = new float[jointCount * 16];
        System.arraycopy(src, 0, data, 0, data.length);
        frames[frame] = data;
    }

    @Override
    public boolean equals(final Object object) {
        // Compares the stored key with the given object, which must be a CacheKey.
        return cacheKey.equals(object);
    }

    @Override
    public boolean isExpired() {
        // An entry counts as expired once the engine frame counter has moved past the frame in
        // which it was last used.
        return lastUsedFrame < EngineBase.getFrameCount();
    }

    @Override
    public int getMemorySize() {
        return memorySize;
    }

    @Override
    public void release() {
        frames = null;
        cacheKey = null;
        // Returns the reserved amount and zeroes it, so a second release returns nothing more.
        MemoryBudget.release(memorySize);
        memorySize = 0;
    }

    private static class CacheKey {
        public int hash;

        public CacheKey() {
        }

        public CacheKey(final String key, final int sequence) {
            setKey(key, sequence);
        }

        // Combines the name hash with the sequence number in the low byte.
        public CacheKey setKey(final String key, final int sequence) {
            // For example, a name hash of 3 and sequence 5 give (3 << 8) + 5 = 773; the shift
            // drops the top 8 bits of the name hash.
            hash = (key.hashCode() << 8) + sequence;
            return this;
        }

        @Override
        public boolean equals(Object object) {
            // Equality rests only on the combined hash, not on the name string itself.
            return hash == ((CacheKey) object).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
