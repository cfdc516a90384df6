/*
 * Collects crash-report data on Android: app identity, storage, CPU and heap figures, thread
 * stacks, recent log lines and the front activity, as strings or JSON. Most methods catch their
 * own exceptions and fall back to an empty string, "0" or a partly filled JSON; metaData,
 * deviceStatu and threadStatckTraces pass the failure to CrashExceptionHandler.reportException.
 * Shared state lives only in GlobalValue.get(): metaData may fill its appkey and channel,
 * addThreadMonitor adds thread ids, and cpuStatu reads its CPU samples.
 */
package panda0.natalia.crasher.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import panda0.natalia.crasher.android.util.MD5UTil;

/**
 * What the reporter collects about the app, the device and its threads. Nothing here throws: a
 * value that can't be had is empty or 0.
 */
public class CrashUtil {
	/** Watches t's crashes; null stands for the calling thread. */
	public static void addThreadMonitor(Thread t) {
		// Stores the thread id, not the Thread object.
		GlobalValue.get().threads.add((t == null ? Thread.currentThread() : t).getId());
	}

	public static boolean permission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** MD5 of the device's Android id and serial. */
	public static String uniqDeviceCode(Context context) {
		String androidId = "";
		try {
			// On failure androidId stays empty, so the hash covers the serial alone.
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			// none
		}
		return MD5UTil.md5(androidId + Build.SERIAL);
	}

	public static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The registration: app key and channel (the manifest meta-data CRASH_APPKEY and CRASH_CHANNEL,
	 * which also fill GlobalValue's when it has none), package, version and device.
	 */
	public static String metaData(Context context) {
		JSONObject json = new JSONObject();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			GlobalValue value = GlobalValue.get();
			if (info.metaData != null) {
				// A value already in GlobalValue wins; the manifest value is used only when the
				// stored one is empty, and String.valueOf turns numeric meta-data into text.
				if (value.appkey.length() == 0 && info.metaData.get("CRASH_APPKEY") != null) {
					value.appkey = String.valueOf(info.metaData.get("CRASH_APPKEY"));
				}
				if (value.channel.length() == 0 && info.metaData.get("CRASH_CHANNEL") != null) {
					value.channel = String.valueOf(info.metaData.get("CRASH_CHANNEL"));
				}
			}
			// If a later put throws, the keys put so far stay and that partial JSON is returned.
			json.put("ak", value.appkey);
			json.put("chid", value.channel);
			json.put("pgn", context.getPackageName());
			json.put("av", versionName(context));
			json.put("und", uniqDeviceCode(context));
			json.put("mt", Build.BRAND + "/" + Build.MODEL);
			json.put("ov", Build.VERSION.RELEASE);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}

	public static JSONObject deviceStatu(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("ttld", ttldatasize());
			json.put("avld", avldatasize());
			json.put("ttls", ttlstorage());
			json.put("avls", avlstorage());
			json.put("cpu", cpuStatu());
			json.put("mem", menStatu());
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json;
	}

	/** Every thread's name and stack. */
	public static JSONArray threadStatckTraces() {
		JSONArray list = new JSONArray();
		try {
			// Each stack element is written by its toString, one per line.
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				StringBuilder trace = new StringBuilder();
				for (StackTraceElement element : entry.getValue()) {
					trace.append(element).append('\n');
				}
				JSONObject thread = new JSONObject();
				thread.put("name", entry.getKey().getName());
				thread.put("trace", trace.toString());
				list.put(thread);
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return list;
	}

	/** The last 100 lines of this process's log. */
	public static String fecthLog(Context context) {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps and exits instead of following, -t 100 keeps the last 100 lines, and --pid
			// keeps only this process, so readLine reaches the end once logcat exits.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-t", "100", "--pid", String.valueOf(android.os.Process.myPid()) });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (Exception e) {
			// no log to be had
		}
		return log.toString();
	}

	/** The activity in front. */
	@SuppressWarnings("deprecation")
	public static String activityName(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// An empty task list or a null topActivity throws here and yields an empty string.
			return am.getRunningTasks(1).get(0).topActivity.getClassName();
		} catch (Exception e) {
			return "";
		}
	}

	private static String bytes(java.io.File dir, boolean total) {
		try {
			StatFs fs = new StatFs(dir.getPath());
			// The long byte count is returned as decimal text; any failure gives "0".
			return String.valueOf(total ? fs.getTotalBytes() : fs.getAvailableBytes());
		} catch (Exception e) {
			return "0";
		}
	}

	public static String ttldatasize() {
		return bytes(Environment.getDataDirectory(), true);
	}

	public static String avldatasize() {
		return bytes(Environment.getDataDirectory(), false);
	}

	public static String ttlstorage() {
		return bytes(Environment.getExternalStorageDirectory(), true);
	}

	public static String avlstorage() {
		return bytes(Environment.getExternalStorageDirectory(), false);
	}

	/** The app's share of the CPU between the last two samples of GlobalValue.monitCpu, 0 to 1. */
	public static String cpuStatu() {
		GlobalValue value = GlobalValue.get();
		// Without both samples, or when total time has not passed the previous sample, the ratio
		// would be undefined or negative, so "0" is returned.
		if (value.total_cpu == null || value.self_cpu == null || value.total_cpu <= GlobalValue.lastTotalCpu) {
			return "0";
		}
		// The float cast forces a fractional result: previous total 1000 and self 100, now 1500
		// and 150, give 50 / 500 = 0.1.
		return String.valueOf((float) (value.self_cpu - GlobalValue.lastSelfCpu) / (value.total_cpu - GlobalValue.lastTotalCpu));
	}

	/** Bytes of heap in use. */
	public static String menStatu() {
		Runtime rt = Runtime.getRuntime();
		// Counts only the Java heap this runtime holds, total minus free.
		return String.valueOf(rt.totalMemory() - rt.freeMemory());
	}
}
