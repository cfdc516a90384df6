package cn.sybeno.trackingcode.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Test helper: an activity to track from, and the hidden WebView the SDK loads its batches in.
 */
final class Tracking {
	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static SybeNoLogic logic() throws Exception {
		Field code = SybeNoTrackingCode.class.getDeclaredField("sTrackingCode");
		code.setAccessible(true);
		Field logic = SybeNoTrackingCode.class.getDeclaredField("mLogic");
		logic.setAccessible(true);
		return (SybeNoLogic) logic.get(code.get(null));
	}

	/** Runs the main looper until the SDK has loaded a batch URL, or 10 s pass; null then. */
	static String loadedUrl(SybeNoWebView[] view) throws Exception {
		Field field = SybeNoLogic.class.getDeclaredField("mWebView");
		field.setAccessible(true);
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			SybeNoWebView webView = (SybeNoWebView) field.get(logic());
			if (webView != null && shadowOf(webView).getLastLoadedUrl() != null) {
				view[0] = webView;
				return shadowOf(webView).getLastLoadedUrl();
			}
			Thread.sleep(10);
		}
		return null;
	}

	static int queued(Activity activity) {
		android.database.Cursor cursor = new DataStorageManager(activity.getApplicationContext()).queryDatabase();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
