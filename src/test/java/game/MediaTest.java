/*
 * Checks that a started game's scripts can play, preload and stop a sound as music, and write a
 * screenshot. The game runs under Robolectric through the Game harness. Private static engine
 * state (the music player and the sound cache) is read by reflection after the game thread is
 * stopped.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.Scripts.*;

import adapter.AdaMusic;
import adapter.AdaResource;

import engine.Music;
import engine.detail.ResourceCache;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Game;
import testsupport.Scripts;

/**
 * Sound and the screenshot, as a started game's scripts ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * bgmPlayer is a static field, read with a null target; player is an instance field of the
	 * object it holds.
	 */
	private static AdaMusic bgm() throws Exception {
		Field current = Music.class.getDeclaredField("bgmPlayer");
		current.setAccessible(true);
		Field player = Music.class.getDeclaredField("player");
		player.setAccessible(true);
		return (AdaMusic) player.get(current.get(null));
	}

	/** Half a second of silence at 8000 Hz. */
	private static byte[] wav() throws Exception {
		// The sound is a big-endian 8000 followed by 4000 zero bytes. At one byte a sample, that
		// is half a second.
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(wav);
		out.writeInt(8000);
		out.write(new byte[4000]);
		return wav.toByteArray();
	}

	private static Scripts sounds() {
		Scripts s = Game.idle();
		// Play_0 passes the file name and true to a two-argument engine call and discards its
		// result. It then returns what a zero-argument call gives, which the tests expect to be
		// "1.wav". Preload_0 makes the same call with false.
		s.fn("Play_0").push("1.wav", true).call(name(-1905666137, 2), 0).op(POP).call(name(1948522691, 0), 0).op(RETURN);
		s.fn("Preload_0").push("1.wav", false).call(name(1176175183, 2), 0).op(POP).ret();
		s.fn("Stop_0").call(name(1601973143, 0), 0).op(POP).ret();
		return s;
	}

	@Test
	public void musicPlaysAndPausedMusicResumes() throws Exception {
		// The game is stopped first, because call runs script functions on the test's thread.
		Game game = new Game().file("1.wav", wav()).start(sounds(), 3).stop();
		assertEquals("1.wav", game.call("Play_0").getString());
		assertTrue(bgm().isPlaying());
		game.screen.hideNotify();
		// hideNotify pauses the game, yet isPlaying must still report true.
		assertTrue("paused music still counts as playing", bgm().isPlaying());
		game.screen.showNotify();
		assertTrue(bgm().isPlaying());
	}

	@Test
	public void aSoundPreloadedAsAnEffectStaysWhilePlayingAsMusic() throws Exception {
		Game game = new Game().file("1.wav", wav()).start(sounds(), 3).stop();
		game.call("Preload_0");
		assertEquals("1.wav", game.call("Play_0").getString());
		// Memory runs short: the sound cache gives up all it can.
		Field cache = Music.class.getDeclaredField("musicCache");
		cache.setAccessible(true);
		((ResourceCache) cache.get(null)).evictBytes(Integer.MAX_VALUE);
		assertNotNull("the current music keeps its player", bgm());
		game.call("Stop_0");
	}

	@Test
	public void aCaptureWritesTheScreenshot() throws Exception {
		Scripts s = new Scripts();
		// The capture call with 64 and 32 runs once. loop is taken after it, so the jump repeats
		// only the yield.
		Scripts.Fn main = s.fn("Main_0").invoke(name(1218259637, 2), 64, 32);
		int loop = main.pc();
		main.call(YIELD, 0).op(POP).jump(JUMP, loop);
		Game game = new Game().start(s, 10);
		File shot = new File(AdaResource.getBaseDirectory(), "screenshot.png");
		// The file appears some frames after the call. Up to 100 frames run, each allowed 1000 ms,
		// and the loop stops as soon as the file exists.
		for (int i = 0; i < 100 && !shot.isFile(); i++) {
			GameHost.runFrames(1, 1000);
		}
		game.stop();
		assertTrue(shot.isFile());
	}
}
