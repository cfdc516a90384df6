/*
 * Registers a listener on the application, so starts and stops of every activity reach the
 * callback, not just those of the activity passed in. The other lifecycle events are ignored.
 */
package cn.sybeno.trackingcode.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells a callback of every start and stop of the app's activities, through the application's
 * activity lifecycle callbacks.
 */
class SybeNoInstrumentation {
	interface Callback {
		void onActivityStart(Activity activity);

		void onActivityStop(Activity activity);
	}

	/**
	 * The listener is not kept, so it can't be unregistered; each call adds one more, and a second
	 * call reports every start and stop twice.
	 */
	static void reflectInstrumentation(Activity activity, final Callback callback) {
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity a) {
				// Passes on the activity that started, which may not be the one used to register.
				callback.onActivityStart(a);
			}

			@Override
			public void onActivityStopped(Activity a) {
				callback.onActivityStop(a);
			}

			@Override
			public void onActivityCreated(Activity a, Bundle state) {
			}

			@Override
			public void onActivityResumed(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
			}
		});
	}
}
