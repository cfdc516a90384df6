/*
 * Starts games under Robolectric with GlRecorder standing in for GL, so each draw call's mode,
 * vertex count, program, blend and matrix are recorded. One test launches the shipped scripts with
 * no game folder and checks the settings they leave. The others build start.cs with Scripts, run
 * frames, stop the game and search the recorded draws.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.Settings;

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
		// A null folder launches with the shipped scripts. Ten frames run, each allowed up to
		// 20000 ms.
		android.app.Activity activity = GameHost.launch(com.VelsaLin.Application.class, null);
		GameHost.runFrames(10, 20000);
		GameHost.stop(activity);
		assertEquals(30, Settings.getInt("FramesPerSecond"));
		assertEquals(480, Settings.getInt("ScreenH"));
	}

	@Test
	public void gameFolderPrintsAndDrawsThroughGl() throws Exception {
		Scripts scripts = new Scripts();
		// block = a text block of "abc", 20 px a line
		Scripts.Fn main = scripts.fn("Main_0").invoke(Scripts.name(1158881376, 4), 16, 256, 256, 64)
				.push("abc", 200, 20, 0, 16, 0).call(Scripts.name(-1135134035, 6), 0).op(Scripts.STORE_LOCAL, 0);
		// loop starts after the block is made and stored in local 0, so the block is built once
		// and reused each frame.
		int loop = main.pc();
		// Each pass logs a line, then makes engine calls that use the stored block and draw. It
		// yields a frame and jumps back.
		main.invoke(Scripts.LOG, "hello from start.cs")
				.invoke(Scripts.name(-1927375778, 2), 0, "default")
				.op(Scripts.LOAD_LOCAL, 0).push(0, 1, 0, 0).call(Scripts.name(-73412601, 5), 0).op(Scripts.POP)
				.invoke(Scripts.name(-1469125751, 1), true)
				.invoke(Scripts.name(-1759097887, 4), 10, 20, 30, 40)
				.invoke(Scripts.name(968341738, 4), "H i", 50, 60, 0)
				.call(Scripts.YIELD, 0).op(Scripts.POP).jump(Scripts.JUMP, loop);
		// draws is static and shared by all tests, so it is cleared to keep only this game's
		// calls.
		GlRecorder.draws.clear();
		Game game = new Game().start(scripts, 20);
		game.stop();

		assertTrue(game.printed(), game.printed().contains("hello from start.cs"));
		GlRecorder.Draw rect = null, text = null;
		synchronized (GlRecorder.draws) {
			for (GlRecorder.Draw draw : GlRecorder.draws) {
				// In GL, mode 6 is a triangle fan and mode 4 is triangles. Four fan vertices make
				// one quad; 12 triangle vertices make two quads of six, one per letter of "H i". A
				// later match replaces an earlier one.
				if (draw.mode == 6 && draw.count == 4) {
					rect = draw;
				} else if (draw.mode == 4 && draw.count == 12) {
					text = draw;
				}
			}
		}
		assertTrue("the two letters of text, and no vertices for the space, did not reach GL", text != null && text.program != rect.program);
		assertTrue("no filled rectangle reached GL", rect != null && rect.matrix != null);
		assertEquals("the rectangle is not drawn additively", android.opengl.GLES20.GL_ONE, rect.blendDst);
		// The overlay's matrix: pixels of the viewport, y down, scaled to the screen.
		float[] m = rect.matrix;
		// The rectangle's corner (10, 20) in viewport pixels is scaled to screen pixels.
		float x = 10 * game.screen.getScaleX(), y = 20 * game.screen.getScaleY();
		android.util.DisplayMetrics dm = game.activity.getResources().getDisplayMetrics();
		// m is column-major, so m[0], m[4] and m[12] give clip x. For example, with scale 1 and a
		// 320-pixel width, x = 10 maps to 2·10/320 − 1 = −0.9375. Clip y is flipped, since y grows
		// downward.
		assertEquals(2 * x / dm.widthPixels - 1, m[0] * 10 + m[4] * 20 + m[12], 1e-4);
		assertEquals(1 - 2 * y / dm.heightPixels, m[1] * 10 + m[5] * 20 + m[13], 1e-4);
	}

	@Test
	public void aLineOfManyPointsIsDrawnWhole() throws Exception {
		// Main_0: for (i = 0; i < 300; i += 1) points.append(i); then each frame draws the 150 points
		Scripts scripts = new Scripts();
		// Local 1 is the counter i, starting at 0.
		Scripts.Fn main = scripts.fn("Main_0").num(0).op(Scripts.STORE_LOCAL, 1);
		int fill = main.pc();
		main.op(Scripts.LOAD_LOCAL, 1).num(300).op(Scripts.BINARY, 3);
		int exit = main.pc();
		// The exit jump is emitted with target 0 because its address is not known yet.
		main.jump(Scripts.JUMP_IF_FALSE, 0).op(Scripts.LOAD_LOCAL, 1).op(Scripts.APPEND_LOCAL, 0)
				.num(1).num(11).op(Scripts.OP_LOCAL, 1).jump(Scripts.JUMP, fill);
		// The exit jump is patched once the loop's end is known. An instruction word keeps the
		// target above the low 5 bits that hold the opcode; a target of 20 gives (20 << 5) |
		// JUMP_IF_FALSE = 640 | JUMP_IF_FALSE.
		main.code.set(exit, (main.pc() << 5) | Scripts.JUMP_IF_FALSE);
		int loop = main.pc();
		main.invoke(Scripts.name(-1927375778, 2), 0, "default").op(Scripts.LOAD_LOCAL, 0)
				.call(Scripts.name(-1794594775, 1), 0).op(Scripts.POP).call(Scripts.YIELD, 0).op(Scripts.POP).jump(Scripts.JUMP, loop);
		GlRecorder.draws.clear();
		new Game().start(scripts, 10).stop();
		boolean drawn = false;
		synchronized (GlRecorder.draws) {
			for (GlRecorder.Draw draw : GlRecorder.draws) {
				// Only a single draw of all 150 counts, so points split over several draws would
				// fail.
				drawn |= draw.count == 150;
			}
		}
		assertTrue("the 150 points did not reach GL", drawn);
	}
}
