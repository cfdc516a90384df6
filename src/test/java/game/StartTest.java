package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.Settings2;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Game;
import testsupport.GlRecorder;
import testsupport.Scripts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class StartTest {
	@Test
	public void shippedScriptsStartTheEngine() throws Exception {
		android.app.Activity activity = GameHost.launch(com.VelsaLin.Application.class, null);
		GameHost.runFrames(10, 20000);
		GameHost.stop(activity);
		assertEquals(30, Settings2.getInt("FramesPerSecond"));
		assertEquals(480, Settings2.getInt("ScreenH"));
	}

	@Test
	public void gameFolderPrintsAndDrawsThroughGl() throws Exception {
		Scripts scripts = new Scripts();
		Scripts.Fn main = scripts.fn("Main_0").invoke(Scripts.name(1158881376, 4), 16, 256, 256, 64);
		int loop = main.pc();
		main.invoke(Scripts.LOG, "hello from start.cs")
				.invoke(Scripts.name(-1927375778, 2), 0, "default")
				.invoke(Scripts.name(-1759097887, 4), 10, 20, 30, 40)
				.invoke(Scripts.name(968341738, 4), "H i", 50, 60, 0)
				.call(Scripts.YIELD, 0).op(Scripts.POP).jump(Scripts.JUMP, loop);
		GlRecorder.draws.clear();
		Game game = new Game().start(scripts, 20);
		game.stop();

		assertTrue(game.printed(), game.printed().contains("hello from start.cs"));
		GlRecorder.Draw rect = null, text = null;
		synchronized (GlRecorder.draws) {
			for (GlRecorder.Draw draw : GlRecorder.draws) {
				if (draw.mode == 6 && draw.count == 4) {
					rect = draw;
				} else if (draw.mode == 4 && draw.count == 12) {
					text = draw;
				}
			}
		}
		assertTrue("the two letters of text, and no vertices for the space, did not reach GL", text != null && text.program != rect.program);
		assertTrue("no filled rectangle reached GL", rect != null && rect.matrix != null);
		// The overlay's matrix: pixels of the viewport, y down, scaled to the screen.
		float[] m = rect.matrix;
		float x = 10 * game.screen.getScaleX(), y = 20 * game.screen.getScaleY();
		android.util.DisplayMetrics dm = game.activity.getResources().getDisplayMetrics();
		assertEquals(2 * x / dm.widthPixels - 1, m[0] * 10 + m[4] * 20 + m[12], 1e-4);
		assertEquals(1 - 2 * y / dm.heightPixels, m[1] * 10 + m[5] * 20 + m[13], 1e-4);
	}
}
