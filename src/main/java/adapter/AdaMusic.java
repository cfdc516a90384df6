package adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * A player of 8-bit mono PCM over Android's audio output, fed from a {@link WavStream} by a
 * thread of its own. A paused player still counts as playing, so it can be resumed.
 */
public final class AdaMusic implements Runnable {
	/** Sample bytes of one sound: 0 to 255 each, at playRate() a second. */
	public interface WavStream {
		void close();

		/** The next sample byte, 0 after the end. */
		int nextData();

		int playRate();

		/** Bytes left. */
		int remain();

		/** Back to the first sample. */
		void reset();
	}

	private static final ArrayList<AdaMusic> players = new ArrayList<AdaMusic>();

	private final WavStream stream;
	private final boolean repeat;
	private AudioTrack track;
	private Thread thread;
	private boolean playing, paused, released, restart;
	private int volume = 100;

	private AdaMusic(WavStream stream, boolean repeat) {
		this.stream = stream;
		this.repeat = repeat;
	}

	public static AdaMusic createMusicPlayer(WavStream stream, boolean repeat) {
		AdaMusic player = new AdaMusic(stream, repeat);
		synchronized (players) {
			players.add(player);
		}
		return player;
	}

	public static void removeMusicPlayer(AdaMusic player) {
		synchronized (players) {
			players.remove(player);
		}
		player.release();
	}

	/** Stops and frees every player. */
	public static void destroy() {
		ArrayList<AdaMusic> all;
		synchronized (players) {
			all = new ArrayList<AdaMusic>(players);
			players.clear();
		}
		for (AdaMusic player : all) {
			player.release();
		}
	}

	/** Starts; resumes when paused; starts again from the beginning when playing. */
	public synchronized void play() {
		if (released) {
			return;
		}
		if (playing && !paused) {
			restart = true;
		}
		playing = true;
		paused = false;
		if (thread == null) {
			thread = new Thread(this, "AdaMusic");
			thread.setDaemon(true);
			thread.start();
		}
		notifyAll();
	}

	public synchronized void pause() {
		if (playing) {
			paused = true;
		}
	}

	public synchronized void stop() {
		playing = false;
		paused = false;
		restart = true;
		notifyAll();
	}

	/** 0 to 100. */
	public synchronized void setVolume(int volume) {
		this.volume = Math.max(0, Math.min(100, volume));
		if (track != null) {
			track.setVolume(this.volume / 100f);
		}
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	private synchronized void release() {
		released = true;
		playing = false;
		if (thread == null) {
			stream.close();
		}
		notifyAll();
	}

	@Override
	public void run() {
		byte[] chunk = new byte[2048];
		try {
			while (true) {
				synchronized (this) {
					while (!released && (!playing || paused)) {
						if (track != null) {
							track.pause();
						}
						wait();
					}
					if (released) {
						break;
					}
					if (restart) {
						restart = false;
						stream.reset();
					}
					if (track == null) {
						track = newTrack(stream.playRate());
						track.setVolume(volume / 100f);
					}
				}
				track.play();
				int n = 0;
				while (n < chunk.length && stream.remain() > 0) {
					chunk[n++] = (byte) stream.nextData();
				}
				if (n > 0) {
					track.write(chunk, 0, n);
				}
				if (stream.remain() <= 0) {
					synchronized (this) {
						stream.reset();
						if (!repeat) {
							playing = false;
						}
					}
				}
			}
		} catch (InterruptedException e) {
			// ends the player
		} finally {
			synchronized (this) {
				if (track != null) {
					track.release();
					track = null;
				}
			}
			stream.close();
		}
	}

	private static AudioTrack newTrack(int rate) {
		int size = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT), 4096);
		return new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, size,
				AudioTrack.MODE_STREAM);
	}
}
