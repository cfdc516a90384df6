package cn.sybeno.trackingcode.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records and requests of the tracking SDK. A record is a JSON object whose first key "k" tells
 * its kind: "la" launch, "ev" event, "te" stop, "er" crash. A batch goes to the tracking server
 * (the manifest meta-data TRACKING_URL) as one GET URL with an array per kind.
 */
final class RequstUtils {
	private static final String TAG = "SybeNoTracking";
	private static final String PREFS = "sybeno_tracking";

	private RequstUtils() {
	}

	// ---- records

	private static String record(String kind, String session, Object... pairs) {
		JSONObject json = new JSONObject();
		try {
			json.put("k", kind);
			json.put("s", session == null ? "" : session);
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
			}
			json.put("t", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			// keys are strings and values plain: put cannot fail
		}
		return json.toString();
	}

	static String buildLaunchMsg(String session, String page, int aas) {
		return record("la", session, "p", page, "a", aas);
	}

	static String buildEventMsg(String session, String category, String action, String label, Number value) {
		return record("ev", session, "c", category, "ac", action, "l", label, "v", value);
	}

	static String buildStopMsg(String session, String page, int elapsedSec) {
		return record("te", session, "p", page, "d", elapsedSec);
	}

	static String buildErrorMsg(String session, String stack) {
		return record("er", session, "m", stack);
	}

	private static boolean isKind(String msg, String kind) {
		return msg != null && msg.startsWith("{\"k\":\"" + kind + "\"");
	}

	static boolean isEvMsg(String msg) {
		return isKind(msg, "ev");
	}

	static boolean isTeMsg(String msg) {
		return isKind(msg, "te");
	}

	static boolean isErMsg(String msg) {
		return isKind(msg, "er");
	}

	/**
	 * Adds msg to the array acc ("key=[m1,m2"), started when acc is null; closes it when close is
	 * set. With no message it only closes acc, which may be null (no array).
	 */
	static String buildArrayMsg(String acc, String key, String msg, boolean close) {
		if (msg != null) {
			acc = acc == null ? key + "=[" + msg : acc + "," + msg;
		}
		if (close && acc != null && !acc.endsWith("]")) {
			acc += "]";
		}
		return acc;
	}

	/** The query part of a batch: each array, closed, with its value URL-encoded. */
	static String buildETMsg(String la, String ev, String te, String er) {
		StringBuilder query = new StringBuilder();
		for (String array : new String[] { la, ev, te, er }) {
			if (array == null) {
				continue;
			}
			array = buildArrayMsg(array, null, null, true);
			int eq = array.indexOf('=');
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(array, 0, eq + 1).append(encode(array.substring(eq + 1)));
		}
		return query.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request URL up to the batch: conversion id, session, ad id, channel, and the device once. */
	static String buildStartRequstUrl(Context context, boolean withDeviceInfo, String session, boolean debug, String cid,
			String aid, String hid, int agreement) {
		StringBuilder url = new StringBuilder(metaData(context, "TRACKING_URL"));
		url.append("?cid=").append(encode(cid)).append("&sid=").append(encode(session)).append("&aid=").append(encode(aid))
				.append("&hid=").append(encode(hid)).append("&ag=").append(agreement).append("&dbg=").append(debug ? 1 : 0);
		if (withDeviceInfo) {
			url.append("&pkg=").append(encode(context.getPackageName())).append("&mdl=").append(encode(Build.MODEL))
					.append("&os=").append(encode(Build.VERSION.RELEASE)).append("&ref=")
					.append(encode(prefs(context).getString("referrer", "")));
		}
		return url.toString();
	}

	private static String metaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String value = info.metaData == null ? null : info.metaData.getString(key);
			return value == null ? "" : value;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** -1 without a connected network, else its ConnectivityManager.TYPE_* */
	static int connectType(ConnectivityManager cm) {
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null || !info.isConnected() ? -1 : info.getType();
	}

	// ---- the install referrer and the activation state

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Keeps the referrer the install broadcast brought. */
	static void saveReferrer(Context context, String referrer) {
		prefs(context).edit().putString("referrer", referrer).apply();
	}

	/** 0 on the first start, 2 while an install referrer waits to be sent, else 1. */
	static int getAppActivedState(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.getBoolean("actived", false)) {
			prefs.edit().putBoolean("actived", true).apply();
			return 0;
		}
		return prefs.contains("referrer") ? 2 : 1;
	}

	/** The server has the referrer: forget it. */
	static void clearRefMessage(Context context) {
		prefs(context).edit().remove("referrer").apply();
	}

	// ---- the ds (destroy) marker: tracking is off for good

	private static File dsFile(Context context) {
		return new File(context.getFilesDir(), "sybeno_ds");
	}

	static boolean isExsitDsFile(Context context) {
		return dsFile(context).exists();
	}

	static void saveDsFile(Context context) {
		try {
			dsFile(context).createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "Cannot write the ds file", e);
		}
	}

	// ---- logging

	static void LOG_MSG(boolean debug, String msg) {
		if (debug) {
			Log.i(TAG, msg);
		}
	}

	static void LOG_ERROR_MSG(boolean debug, String msg) {
		if (debug) {
			Log.e(TAG, msg);
		}
	}
}
