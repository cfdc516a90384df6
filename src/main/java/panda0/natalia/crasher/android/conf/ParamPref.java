package panda0.natalia.crasher.android.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the collection server sends on registration, kept in shared preferences:
 * to (upload timeout), po (upload policy: 0 send at once, 1 store and send on the next start),
 * rc (crash records kept), mc (upload attempts per record), ep (exceptions kept), tag and lv.
 */
public class ParamPref {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("ParamPref", Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	/** The upload policy: 0 or 1; 1 when none was sent. */
	public static int getUploadType(Context context) {
		return prefs(context).getInt("po", 1);
	}

	/** The upload timeout in ms. */
	public static int getTimeout(Context context) {
		return prefs(context).getInt("to", 30000);
	}

	public static void setTimeout(Context context, int ms) {
		put(context, "to", ms);
	}

	public static void setUploadType(Context context, int po) {
		put(context, "po", po);
	}

	public static void setMaxCrashAnnalNum(Context context, int rc) {
		put(context, "rc", rc);
	}

	public static void setMaxUploadNum(Context context, int mc) {
		put(context, "mc", mc);
	}

	public static void setMaxExceptionNum(Context context, int ep) {
		put(context, "ep", ep);
	}

	public static void setTagLevel(Context context, String lv, String tag) {
		prefs(context).edit().putString("lv", lv).putString("tag", tag).apply();
	}

	public static int maxCrashAnnalNum(Context context) {
		return prefs(context).getInt("rc", 50);
	}

	public static int maxUploadNum(Context context) {
		return prefs(context).getInt("mc", 3);
	}

	public static int maxExceptionNum(Context context) {
		return prefs(context).getInt("ep", 50);
	}

	/** The tag and level as "tag:lv", "" when none was sent. */
	public static String getParam(Context context) {
		SharedPreferences prefs = prefs(context);
		return prefs.contains("tag") ? prefs.getString("tag", "") + ":" + prefs.getString("lv", "") : "";
	}
}
