package cn.sybeno.trackingcode.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes Google Play's install referrer (com.android.vending.INSTALL_REFERRER), which the next
 * launch record reports. Tracking records nothing unless this receiver is declared.
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			RequstUtils.saveReferrer(context, referrer);
		}
	}
}
