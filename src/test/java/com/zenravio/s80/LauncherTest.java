/*
 * Exercises the launcher activity through the testsupport Game harness. It covers script builtins,
 * queued actions, Back key handling, the web, video and input overlays, touches reaching
 * GestureTracker, and the emulator activity. Scripts are assembled with the Scripts builder, whose
 * call instructions name builtins by numbers, and a game started for a few frames is stopped
 * before most checks. Overlay results are read through getViewData, which hands a value out once
 * and then returns null. find walks the content view tree to reach the views the overlays add.
 */
package com.zenravio.s80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Scripts.*;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;

import engine.Settings;
import engine.detail.JsValue;

import extend.DataStore;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.Platform;
import testsupport.Game;
import testsupport.Scripts;

/**
 * The launcher activity's part: its builtins, its actions, overlays and keys, and Platform.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Extends Game.idle with three functions that each call one launcher builtin and return what
	 * it leaves. Error_0 first passes four values to one builtin and drops its result, then
	 * returns the result of a second builtin.
	 */
	private static Scripts script() {
		Scripts s = Game.idle();
		s.fn("Uid_0").call(name(491580797, 0), 0).op(RETURN);
		s.fn("Network_0").call(name(-2031559549, 0), 0).op(RETURN);
		s.fn("Error_0").push(1, "bad", false, "trace").call(name(2054217684, 4), 0).op(POP)
				.call(name(1482933689, 0), 0).op(RETURN);
		return s;
	}

	@Test
	public void theLaunchersBuiltinsAnswer() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		String uid = game.call("Uid_0").getString();
		// The id is 36 characters long, the same on a second call, and stored under "uniqueid" in
		// DataStore.
		assertEquals(36, uid.length());
		assertEquals(uid, game.call("Uid_0").getString());
		assertTrue(DataStore.selectData("uniqueid"));
		assertEquals(2, game.call("Network_0").getNumber());
		assertEquals(2, game.call("Error_0").getNumber());
	}

	@Test
	public void eachPayActionEndsWithThePayScreensResult() throws Exception {
		// Main_0: order = [...]; for (;;) { Pay(order); do yield; while (state == 1); print(state); print(result) }
		Scripts s = new Scripts();
		Scripts.Fn main = s.fn("Main_0");
		// Five strings appended to local 0 form the order given to Pay; the first, "order-9", must
		// come back in the result.
		for (String v : new String[] { "order-9", "gem", "", "r1", "Ann" }) {
			main.push(v).op(APPEND_LOCAL, 0);
		}
		int pay = main.pc();
		main.push("Pay").op(LOAD_LOCAL, 0).call(name(-65120089, 2), 1).op(POP);
		int wait = main.pc();
		// Yields each frame while the state builtin still equals STATE_RUNNING, then falls through
		// to print the state and the result.
		main.call(YIELD, 1).op(POP).call(name(-1626702538, 0), 1).num(Platform.STATE_RUNNING).op(BINARY, 7).jump(JUMP_IF_FALSE, wait);
		main.call(name(-1626702538, 0), 1).call(LOG, 1).op(POP).call(name(-542156326, 0), 1).call(LOG, 1).op(POP).jump(JUMP, pay);
		String printed = new Game().start(s, 30).stop().printed();
		// A failed payment prints STATE_FAILED followed by a result list starting with 2002 and
		// the order id. A second such pair proves the loop's second Pay also finished, and "not
		// paid" must follow it.
		String result = Platform.STATE_FAILED + "\n[2002,order-9,";
		int second = printed.indexOf(result, printed.indexOf(result) + 1);
		assertTrue(printed, second > 0 && printed.indexOf("not paid", second) > 0);
	}

	@Test
	public void aStartWithoutTheObbAsksForItAndEndsUnlicensed() throws Exception {
		// Main_0: for (;;) { ObbState(); print(result); yield }
		Scripts s = new Scripts();
		Scripts.Fn main = s.fn("Main_0");
		int loop = main.pc();
		// Each frame queues ObbState with a null argument and prints the result; a result starting
		// "[1," must later be followed by one starting "[4,".
		main.push("ObbState").op(PUSH_NULL).call(name(-65120089, 2), 0).op(POP).call(name(-542156326, 0), 0).call(LOG, 0).op(POP)
				.call(YIELD, 0).op(POP).jump(JUMP, loop);
		String printed = new Game().start(s, 10).stop().printed();
		assertTrue(printed, printed.indexOf("[1,") >= 0 && printed.indexOf("[4,", printed.indexOf("[1,")) > 0);
	}

	@Test
	public void queuedActionsSetConfigRestartAndExit() throws Exception {
		Game game = new Game().start(script(), 3);
		Application launcher = (Application) game.activity;
		// Lower-case keys are seeded first so the checks below can tell them apart from the keys
		// InitializeConfig writes.
		Settings.setInt("lowercaseGone", 0);
		Settings.setInt("lives", 1);
		// Config entries come as triples of key, type and value text.
		launcher.putAction(new Object[] { "InitializeConfig", "Lives", "Number", "3", "AppWillCheckExit", "Boolean", "true" });
		launcher.putAction(new Object[] { "RestartGame" });
		// Runs frames so that both queued actions are handled before the checks.
		GameHost.runFrames(3, 5000);
		assertEquals(3, Settings.getInt("Lives"));
		assertNull(engine.ScriptThread.getGlobal("lives"));
		// With AppWillCheckExit, Back goes to Platform's "Exit", which ends in "ExitGame".
		launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		GameHost.runFrames(3, 5000);
		assertTrue(game.activity.isFinishing());
		game.stop();
	}

	@Test
	public void backAsksBeforeLeavingAndAWebLinkComesBackAsTheResult() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		// With AppWillCheckExit false, Back shows an exit dialog and the activity keeps running.
		Settings.setBoolean("AppWillCheckExit", false);
		game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		assertFalse(game.activity.isFinishing());

		adapter.AdaApplication app = (adapter.AdaApplication) game.activity;
		app.showWebView("http://127.0.0.1:1/news", "News");
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = find((ViewGroup) game.activity.findViewById(android.R.id.content), WebView.class);
		assertEquals("http://127.0.0.1:1/news", shadowOf(web).getLastLoadedUrl());
		// The client catches a "game:" link and hands its decoded form back as view data, so "%3D"
		// comes back as "=".
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "game:score%3D10");
		assertEquals("game:score=10", app.getViewData());
		// View data is handed out once; a second read gives null.
		assertNull(app.getViewData());
	}

	@Test
	public void aSecondVideosResultWaitsForItsOwnEnd() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		adapter.AdaApplication app = (adapter.AdaApplication) game.activity;
		adapter.AdaResource.setFileContent("intro.mp4", new byte[16], false);
		ViewGroup content = (ViewGroup) game.activity.findViewById(android.R.id.content);
		app.showVideoView("intro.mp4", true);
		shadowOf(Looper.getMainLooper()).idle();
		VideoView first = find(content, VideoView.class);
		// The first video's completion leaves an empty string as its result.
		shadowOf(first).getOnCompletionListener().onCompletion(null);
		assertEquals("", app.getViewData());

		app.showVideoView("intro.mp4", true);
		shadowOf(Looper.getMainLooper()).idle();
		VideoView second = find(content, VideoView.class);
		assertTrue(second != null && second != first);
		// The second video has not ended yet, so no result is waiting; a touch on it ends it and
		// yields the empty result.
		assertNull(app.getViewData());
		second.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("", app.getViewData());
	}

	@Test
	public void typingOverTheWholeTextOfAFullInputViewIsKept() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		adapter.AdaApplication app = (adapter.AdaApplication) game.activity;
		app.showInputView("abcd", "", 0, 5);
		shadowOf(Looper.getMainLooper()).idle();
		EditText field = find((ViewGroup) game.activity.findViewById(android.R.id.content), EditText.class);
		// All four letters selected and typed over: 4 in place of 4 stays within 5.
		field.getText().replace(0, 4, "wxyz");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("wxyz", app.getViewData());
	}

	@Test
	public void touchesReachTheGestureStateInOrder() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		View surface = find((ViewGroup) game.activity.findViewById(android.R.id.content), adapter.AdaContext.class);
		// A tap at (10, 10), then a press at (50, 60), all before the next frame reads them.
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0));
		// Three polls stand in for three frames. The result is state 1 with x 50, the press's x,
		// so the events were applied in order and the last one is current.
		for (int frame = 0; frame < 3; frame++) {
			engine.GestureTracker.poll();
		}
		assertEquals(1, engine.GestureTracker.getState());
		assertEquals(50, engine.GestureTracker.getX());
	}

	/**
	 * Searches depth first in child order, testing each child before its descendants, and returns
	 * the first match or null.
	 */
	private static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void theEmulatorStartsWithItsFixedAnswers() throws Exception {
		// The emulator activity is launched without an intent. After three frames its state
		// builtin answers 2, and Settings holds 500 for "Agent".
		android.app.Activity emulator = GameHost.launch(emulator.Emulator.class, null);
		GameHost.runFrames(3, 5000);
		GameHost.stop(emulator);
		JsValue state = new JsValue();
		assertTrue(((adapter.AdaApplication) emulator).invokeFunction(name(-1626702538, 0), new JsValue[0], state));
		assertEquals(2, state.getNumber());
		assertEquals(500, Settings.getInt("Agent"));
	}
}
