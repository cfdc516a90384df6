package testsupport;

import android.app.Activity;

import engine.detail.JsValue;

import game.GameScreen;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * A game folder made by a test, started through the launcher activity as GameHost starts it.
 */
public final class Game {
	/** A start.cs whose Main_0 only yields for ever, so its functions stay callable. */
	public static Scripts idle() {
		Scripts scripts = new Scripts();
		Scripts.Fn main = scripts.fn("Main_0");
		int loop = main.pc();
		main.call(Scripts.YIELD, 0).op(Scripts.POP).jump(Scripts.JUMP, loop);
		return scripts;
	}

	public final File dir;
	public Activity activity;
	public GameScreen screen;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public Game() throws Exception {
		dir = Files.createTempDirectory("game").toFile();
	}

	public Game file(String name, byte[] bytes) throws Exception {
		Files.write(new File(dir, name).toPath(), bytes);
		return this;
	}

	/** Launches with start.cs, runs frames, and keeps what the game printed. */
	public Game start(Scripts startScript, int frames) throws Exception {
		file("start.cs", startScript.build());
		// A new process: no script cached by an earlier start in this JVM.
		engine.ScriptThread.clearCache();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			activity = GameHost.launch(com.VelsaLin.Application.class, dir);
			Field field = com.zenravio.s80.Application.class.getDeclaredField("gameScreen");
			field.setAccessible(true);
			screen = (GameScreen) field.get(activity);
			GameHost.runFrames(frames, 20000);
		} finally {
			System.setOut(console);
		}
		return this;
	}

	public String printed() {
		return out.toString();
	}

	/** Stops the game thread; functions are then called on the test's thread. */
	public Game stop() throws Exception {
		GameHost.stop(activity);
		return this;
	}

	/** Calls a script function of start.cs (stop the game first). */
	public JsValue call(String function, JsValue... args) {
		return screen.getCurrentState().callFunction(function, args);
	}
}
