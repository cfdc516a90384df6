/*
 * Drives the tracking SDK under Robolectric and answers its WebView callback by hand to check two
 * outcomes: a 403 answer stops all further sending and queuing, while a 400 answer leaves the
 * batch queued so it goes out again together with the next event.
 */
package cn.sybeno.trackingcode.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingStopTest {
	@Test
	public void a403AnswerTurnsTrackingOffForGood() throws Exception {
		Activity activity = Tracking.activity();
		SybeNoTrackingCode.trackEvent(activity, "shop", "buy");
		SybeNoWebView[] view = new SybeNoWebView[1];
		assertNotNull(Tracking.loadedUrl(view));

		// Answers the loaded batch with 403; the marker file must then exist, the worker thread be
		// gone and the queue stop growing.
		view[0].NCTrackingCallback(403, null, 0);
		assertTrue(RequstUtils.isExsitDsFile(activity));
		Field thread = SybeNoLogic.class.getDeclaredField("mThread");
		thread.setAccessible(true);
		assertNull(thread.get(Tracking.logic()));
		// A sentinel URL: any later request would replace it while the looper idles.
		view[0].loadUrl("about:blank");
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("no request after the 403", "about:blank", shadowOf(view[0]).getLastLoadedUrl());

		int before = Tracking.queued(activity);
		SybeNoTrackingCode.trackEvent(activity, "shop", "sell");
		assertEquals(before, Tracking.queued(activity));
	}

	@Test
	public void aRefusedBatchIsSentAgainWithTheNextEvent() throws Exception {
		Activity activity = Tracking.activity();
		SybeNoTrackingCode.trackEvent(activity, "shop", "buy");
		SybeNoWebView[] view = new SybeNoWebView[1];
		assertNotNull(Tracking.loadedUrl(view));
		view[0].NCTrackingCallback(400, null, 0);
		view[0].loadUrl("about:blank");

		SybeNoTrackingCode.trackEvent(activity, "shop", "sell");
		String url = "about:blank";
		// Polls up to 300 times because the second batch may load late; the sentinel means nothing
		// new has loaded yet.
		for (int i = 0; i < 300 && url.equals("about:blank"); i++) {
			url = java.net.URLDecoder.decode(Tracking.loadedUrl(view), "UTF-8");
			Thread.sleep(10);
		}
		assertTrue(url, url.contains("\"ac\":\"buy\"") && url.contains("\"ac\":\"sell\""));
	}
}
