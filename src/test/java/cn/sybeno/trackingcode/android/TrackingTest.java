/*
 * Checks that a crash saved by the SDK's crash handler goes out in the same batch as a new event,
 * that the saved crash file is removed once read, and that a 200 answer clears both queued rows.
 */
package cn.sybeno.trackingcode.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	@Test
	public void anEventAndALastCrashGoInOneBatchAndAGoodAnswerDeletesThem() throws Exception {
		Activity activity = Tracking.activity();
		String panic = activity.getFilesDir() + File.separator + "sybeno_panic";
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		new SybeNoCrashHandler(panic).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		SybeNoTrackingCode.trackEvent(activity, "shop", "buy", "sword", 3);
		SybeNoWebView[] view = new SybeNoWebView[1];
		String url = URLDecoder.decode(Tracking.loadedUrl(view), "UTF-8");
		assertTrue(url, url.startsWith("http://127.0.0.1:8902/track?cid=conversion-1"));
		assertTrue(url, url.contains("ev=[{\"k\":\"ev\"") && url.contains("\"c\":\"shop\"") && url.contains("\"v\":3"));
		assertTrue(url, url.contains("er=[{\"k\":\"er\"") && url.contains("boom"));
		assertTrue(!new File(panic).exists());
		// Two rows, the event and the crash, stay queued until the server answers.
		assertEquals(2, Tracking.queued(activity));

		// A 200 answer with a session id removes the delivered rows.
		view[0].NCTrackingCallback(200, "session-1", 600);
		assertEquals(0, Tracking.queued(activity));
	}
}
