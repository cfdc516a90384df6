/*
 * Plays background music and sound effects, caching each loaded Music in a ResourceCache that is
 * registered with MemoryBudget. Files of 262144 bytes or more are streamed from the resource, and
 * smaller ones are read fully into memory. One static BGM player and one static effect player are
 * current at a time, and isExpired pins both so the cache cannot evict them. Volumes and the mute
 * flag are kept statically and reapplied whenever a player becomes current. initCache must run
 * before play, preload, playBgm or releaseAll, which all use musicCache.
 */
package engine;

import adapter.AdaMusic;
import adapter.AdaMusic.WavStream;
import adapter.AdaResource;

import common.BufferUtils;

import engine.detail.Cacheable;
import engine.detail.ResourceCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class Music implements Cacheable {

    // ==================== static fields ====================

    private static ResourceCache musicCache;   // holds BGM + SE
    /**
     * The current players cannot be evicted from the cache while they are current (see
     * isExpired).
     */
    private static Music bgmPlayer;
    private static Music effectPlayer;
    /**
     * The stored volume is kept even while muted, so unmuting restores it.
     */
    private static int bgmVolume = 100;
    private static int effectVolume = 100;
    private static boolean muted;
    /**
     * Frame count of the last effect start, used to drop repeats of the same effect within one
     * frame.
     */
    private static int lastTick;

    // ==================== instance fields ====================

    private String path;
    private int kind; // 1 = bgm, 2 = se
    private AdaMusic player;
    /**
     * Bytes charged to MemoryBudget, capped at 262144 for streamed files and zeroed by release.
     */
    private int dataSize;

    // ==================== private WavStream static classes ====================

    private static class MemoryWavStream implements WavStream {
        private ByteArrayInputStream data;
        private int rate;
        private boolean ended;

        /**
         * The resource is a big-endian int sample rate followed by raw sample bytes. tryReserve is
         * asked for the whole file size plus 2048 before the buffer is allocated.
         */
        public MemoryWavStream(String path) throws Exception {
            DataInputStream in = new DataInputStream(AdaResource.getResourceContent(path));
            MemoryBudget.tryReserve(in.available() + 2048);
            rate = in.readInt();
            // Read after the rate, so it counts exactly the sample bytes.
            byte[] buf = new byte[in.available()];
            in.readFully(buf);
            data = new ByteArrayInputStream(buf);
            // Marks the start of the samples so reset rewinds there.
            data.mark(0);
            in.close();
        }

        @Override
        public void close() {
        }

        @Override
        public int nextData() {
            try {
                // At the end of the data, ByteArrayInputStream.read returns -1, not 0.
                return (data == null || ended) ? 0 : data.read();
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public int playRate() {
            return rate;
        }

        @Override
        public int remain() {
            try {
                return (data == null || ended) ? 0 : data.available();
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public void reset() {
            data.reset();
        }
    }

    /**
     * Reads samples straight from the resource. Because that stream cannot rewind, reset reopens
     * the resource instead.
     */
    private static class StreamWavStream implements WavStream {
        private DataInputStream stream;
        private int rate;
        private boolean ended;
        private String path;

        public StreamWavStream(String path) throws Exception {
            this.path = path;
            reopen();
        }

        /**
         * Closes any previous stream and consumes the rate header, so reads begin at the first
         * sample.
         */
        private void reopen() throws Exception {
            if (stream != null) {
                stream.close();
            }
            stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)));
            rate = stream.readInt();
        }

        @Override
        public void close() {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public int nextData() {
            try {
                return (stream == null || ended) ? 0 : stream.read();
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public int playRate() {
            return rate;
        }

        @Override
        public int remain() {
            try {
                // This is available() of the buffered stream, so its accuracy depends on the
                // underlying resource stream.
                return (stream == null || ended) ? 0 : stream.available();
            } catch (Exception e) {
                ended = true;
                return 0;
            }
        }

        @Override
        public void reset() {
            try {
                reopen();
            } catch (Exception e) {
                // After a failed reopen, nextData and remain both return 0.
                ended = true;
            }
        }
    }

    // ==================== private constructor ====================

    private Music(String path, boolean repeat, int kind) {
        // The resource is opened once only to measure its size with available(). Any failure
        // becomes a RuntimeException, which every static caller catches.
        try {
            InputStream in = AdaResource.getResourceContent(path);
            this.dataSize = in.available();
            in.close();

            WavStream wavStream;
            // For example, a 300000-byte file streams and is charged 262144. A 100000-byte file
            // loads into memory and is charged 100000 here.
            if (dataSize >= 262144) {
                wavStream = new StreamWavStream(path);
                dataSize = 262144;
            } else {
                wavStream = new MemoryWavStream(path);
            }
            this.player = AdaMusic.createMusicPlayer(wavStream, repeat);
            this.path = path;
            this.kind = kind;
            // Reserved only after the player exists, so a failure earlier in the constructor
            // charges nothing here.
            MemoryBudget.reserve(dataSize);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException("Don't load " + path);
        }
    }

    // ==================== public static methods ====================

    public static String toWavPath(int number) {
        return BufferUtils.fileName(number, ".wav");
    }

    /**
     * If MusicMemory is 0 it defaults to 1024, giving 1048576 and 524288 as the cache arguments.
     */
    public static void initCache() {
        int memAdd = Settings.getInt("MusicMemory");
        if (memAdd == 0) {
            memAdd = 1024;
        }
        int maxKb = memAdd * 1024;
        musicCache = new ResourceCache(maxKb / 2, maxKb);
        MemoryBudget.register(musicCache);
    }

    public static void play(String path) {
        int tick = EngineBase.getFrameCount();
        // The call is skipped only when it is in the same frame and for the same path as the
        // current effect. A different path in the same frame still plays.
        if (lastTick != tick || effectPlayer == null || !effectPlayer.path.equals(path)) {
            lastTick = tick;
            Music music = (Music) musicCache.get(path);
            if (music == null) {
                try {
                    music = new Music(path, false, 2);
                    musicCache.put(music);
                } catch (Exception e) {
                    // On a load failure the current effect is left unchanged.
                    return;
                }
            }
            // The previous effect is not stopped here, but replacing it unpins it so the cache may
            // evict it.
            effectPlayer = music;
            music.player.play();
            // Reapplies the stored volume, or 0 when muted, to the new player.
            setEffectVolume(effectVolume);
        }
    }

    /**
     * isBgm sets both the repeat flag and the kind. Failures are ignored, and the current players
     * are not touched.
     */
    public static void preload(String path, boolean isBgm) {
        Music music = (Music) musicCache.get(path);
        if (music == null) {
            try {
                music = new Music(path, isBgm, isBgm ? 1 : 2);
                musicCache.put(music);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each setter substitutes 0 while muted but keeps the stored level.
     */
    public static void setMuted(boolean mute) {
        muted = mute;
        setBgmVolume(bgmVolume);
        setEffectVolume(effectVolume);
    }

    /**
     * Clears the current players first so that isExpired lets the cache free every entry.
     */
    public static void releaseAll() {
        if (bgmPlayer != null) {
            bgmPlayer.player.stop();
            bgmPlayer = null;
        }
        if (effectPlayer != null) {
            effectPlayer.player.stop();
            effectPlayer = null;
        }
        // Clearing comes after both players are unpinned, so no entry is held back.
        musicCache.clear();
    }

    public static void setBgmVolume(int vol) {
        bgmVolume = vol;
        if (muted) {
            vol = 0;
        }
        if (bgmPlayer != null) {
            bgmPlayer.player.setVolume(vol);
        }
    }

    /**
     * On a cache hit, the instance keeps the repeat flag it was created with, so loop only matters
     * on first load. If the path is already the current BGM, it is not restarted.
     */
    public static void playBgm(String path, boolean loop) {
        Music music = (Music) musicCache.get(path);
        if (music == null) {
            try {
                music = new Music(path, loop, 1);
                musicCache.put(music);
            } catch (Exception e) {
                return;
            }
        }

        if (music != bgmPlayer) {
            if (bgmPlayer != null) {
                bgmPlayer.player.stop();
            }
            bgmPlayer = music;
            bgmPlayer.player.play();
        }
        setBgmVolume(bgmVolume);
    }

    public static String currentBgmPath() {
        // Returns null when no BGM is current.
        return bgmPlayer != null ? bgmPlayer.path : null;
    }

    public static void setEffectVolume(int vol) {
        effectVolume = vol;
        if (muted) {
            vol = 0;
        }
        if (effectPlayer != null) {
            effectPlayer.player.setVolume(vol);
        }
    }

    public static void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.player.stop();
            bgmPlayer = null;
        }
    }

    public static void stopEffect() {
        if (effectPlayer != null) {
            effectPlayer.player.stop();
            effectPlayer = null;
        }
    }

    public static void pauseAll() {
        // Only players reporting isPlaying are paused.
        if (bgmPlayer != null && bgmPlayer.player.isPlaying()) {
            bgmPlayer.player.pause();
        }
        if (effectPlayer != null && effectPlayer.player.isPlaying()) {
            effectPlayer.player.pause();
        }
    }

    public static void resumeAll() {
        if (bgmPlayer != null && bgmPlayer.player.isPlaying()) {
            bgmPlayer.player.play();
        }
        if (effectPlayer != null && effectPlayer.player.isPlaying()) {
            effectPlayer.player.play();
        }
    }

    // ==================== Cacheable ====================

    @Override
    public boolean equals(Object key) {
        // The key must be a String path.
        return path.equals((String) key);
    }

    @Override
    public boolean isExpired() {
        // A current player is pinned, whichever kind it was loaded as.
        return bgmPlayer != this && effectPlayer != this;
    }

    @Override
    public int getMemorySize() {
        // Returns 0 after release.
        return dataSize;
    }

    @Override
    public void release() {
        // Removes the player from AdaMusic and returns the charged bytes to MemoryBudget. Because
        // dataSize is zeroed afterwards, a second call releases nothing.
        if (player != null) {
            AdaMusic.removeMusicPlayer(player);
            player = null;
        }
        MemoryBudget.release(dataSize);
        dataSize = 0;
    }

}
