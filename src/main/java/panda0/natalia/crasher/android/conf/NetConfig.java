package panda0.natalia.crasher.android.conf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import panda0.natalia.crasher.android.GlobalValue;

/**
 * The network as the reporter sees it, and the collection server's address: the manifest
 * meta-data CRASH_REPORT_URL (scheme, host and port).
 */
public class NetConfig {
	private static NetworkInfo active(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean netConnected(Context context) {
		NetworkInfo info = active(context);
		return info != null && info.isConnected();
	}

	/** "wifi", "mobile" or "none". */
	public static String netType(Context context) {
		NetworkInfo info = active(context);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * The server's URL for path, with the action "submore" in its query; register replaces it.
	 * Without the setting the URL is only the path, and sending fails.
	 */
	public static String hostProtocol(String path) {
		String base = "";
		try {
			Context context = GlobalValue.get().context;
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString("CRASH_REPORT_URL") != null) {
				base = info.metaData.getString("CRASH_REPORT_URL");
			}
		} catch (Exception e) {
			// no context or no setting
		}
		return base + path + "?ac=submore";
	}
}
