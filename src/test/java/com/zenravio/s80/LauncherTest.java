package com.zenravio.s80;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Scripts.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.torrora.android.sdk.wallet.GooglePlayActivity;

import engine.Settings2;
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
	private static Scripts script() {
		Scripts s = Game.idle();
		s.fn("Uid_0").call(name(491580797, 0), 0).op(RETURN);
		s.fn("Network_0").call(name(-2031559549, 0), 0).op(RETURN);
		s.fn("Error_0").push(1, "bad", false, "trace").call(name(2054217684, 4), 0).op(POP)
				.call(name(1482933689, 0), 0).op(RETURN);
		s.fn("Action_2").op(BIND_LOCAL, 1).op(BIND_LOCAL, 0).op(LOAD_LOCAL, 0).op(LOAD_LOCAL, 1).call(name(-65120089, 2), 2).op(POP)
				.call(name(-1626702538, 0), 2).op(RETURN);
		s.fn("Result_0").call(name(-542156326, 0), 0).op(RETURN);
		return s;
	}

	private static JsValue strings(String... values) {
		common.ObjectList list = new common.ObjectList();
		for (String v : values) {
			list.add(new JsValue(v));
		}
		return new JsValue(list);
	}

	@Test
	public void theLaunchersBuiltinsAnswer() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		String uid = game.call("Uid_0").getString();
		assertEquals(36, uid.length());
		assertEquals(uid, game.call("Uid_0").getString());
		assertTrue(DataStore.selectData("uniqueid"));
		assertEquals(2, game.call("Network_0").getNumber());
		assertEquals(2, game.call("Error_0").getNumber());
	}

	@Test
	public void aPayActionReportsThePayScreensResult() throws Exception {
		Game game = new Game().start(script(), 3).stop();
		assertEquals(Platform.STATE_RUNNING,
				game.call("Action_2", new JsValue("Pay"), strings("order-9", "gem", "", "r1", "Ann")).getNumber());
		shadowOf(Looper.getMainLooper()).idle();
		Intent pay = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		assertEquals(GooglePlayActivity.class.getName(), pay.getComponent().getClassName());
		shadowOf(game.activity).receiveResult(pay, 2002, new Intent().putExtra("orderId", "order-9").putExtra("msg", "declined"));
		assertEquals(Platform.STATE_FAILED, Platform.GlobalPlatform.getState());
		common.ObjectList result = game.call("Result_0").getArray();
		assertEquals("2002", ((JsValue) result.get(0)).getString());
		assertEquals("order-9", ((JsValue) result.get(1)).getString());
		assertEquals("declined", ((JsValue) result.get(2)).getString());
	}

	@Test
	public void queuedActionsSetConfigRestartAndExit() throws Exception {
		Game game = new Game().start(script(), 3);
		Application launcher = (Application) game.activity;
		Settings2.setInt("lowercaseGone", 0);
		Settings2.setInt("lives", 1);
		launcher.putAction(new Object[] { "InitializeConfig", "Lives", "Number", "3", "AppWillCheckExit", "Boolean", "true" });
		launcher.putAction(new Object[] { "RestartGame" });
		GameHost.runFrames(3, 5000);
		assertEquals(3, Settings2.getInt("Lives"));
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
		Settings2.setBoolean("AppWillCheckExit", false);
		game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(exit);
		assertFalse(game.activity.isFinishing());

		adapter.AdaApplication app = (adapter.AdaApplication) game.activity;
		app.showWebView("http://127.0.0.1:1/news", "News");
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = find((ViewGroup) game.activity.findViewById(android.R.id.content), WebView.class);
		assertEquals("http://127.0.0.1:1/news", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "game:score%3D10");
		assertEquals("game:score=10", app.getViewData());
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
		shadowOf(first).getOnCompletionListener().onCompletion(null);
		assertEquals("", app.getViewData());

		app.showVideoView("intro.mp4", true);
		shadowOf(Looper.getMainLooper()).idle();
		VideoView second = find(content, VideoView.class);
		assertTrue(second != null && second != first);
		assertNull(app.getViewData());
		second.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("", app.getViewData());
	}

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
		android.app.Activity emulator = GameHost.launch(emulator.Emulator.class, null);
		GameHost.runFrames(3, 5000);
		GameHost.stop(emulator);
		JsValue state = new JsValue();
		assertTrue(((adapter.AdaApplication) emulator).invokeFunction(name(-1626702538, 0), new JsValue[0], state));
		assertEquals(2, state.getNumber());
		assertEquals(500, Settings2.getInt("Agent"));
	}
}
