/*
 * Reports the device's network type and whether a su binary is present or can be run, as int
 * constants. Both root checks share the static ROOT cache, where -1 means unknown. Once either
 * method stores 0 or 1, every later call to either returns that value without checking again.
 */
package panda0.natalia.crasher.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;

public class HardwareState {

	public static final int Network_NONE = 0;
	public static final int Network_WIFI = 1;
	public static final int Network_WWAN = 2;
	public static final int Network_UNKNOWN = 3;
	
	public static final int ROOT_YES = 1;
	public static final int ROOT_NO = 0;
	
	static String TAG = "SdkInvoker";
	
	public static int ROOT = -1;
	
	/**
	 * Any active network whose type name is neither mobile nor wifi counts as WIFI. No active
	 * network gives UNKNOWN, so Network_NONE is never returned here.
	 */
	public static int getNetwrokState(Activity context) {
		
		// any connected network other than mobile counts as wifi
		int state = Network_WIFI;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		
		if (null != net) {
			Log.i(TAG, "Type :" + net.getType());
			Log.i(TAG, "NetwortType :" + net.getTypeName());
			Log.i(TAG, "SubtypeName :" + net.getSubtypeName());
			Log.i(TAG, "Details :" + net.getState().toString());
			Log.i(TAG, "ExtraInfo :" + net.getExtraInfo());
			Log.i(TAG, "Roaming :" + net.isRoaming());
			net.isAvailable();
			if ("mobile".equalsIgnoreCase(net.getTypeName()))
				state = Network_WWAN;
			else if ("wifi".equalsIgnoreCase(net.getTypeName()))
				state = Network_WIFI;

		}else{
			state = Network_UNKNOWN;
		}

		
		return state;
	}

	/**
	 * Root counts as present when starting su, listing the APK path and waiting for the process
	 * all finish without an exception. Any exception caches 0.
	 */
	public static int getRootState_(Activity activity) {
		
		if(ROOT != -1)
			return ROOT;
		
		String apkRoot = "ls " + activity.getPackageCodePath();

		Process process = null;
		DataOutputStream os = null;

		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(apkRoot + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			Log.d(TAG, "ROOT REE" + e.getMessage());
			ROOT = 0;
			return 0;
		} finally {
			try {
				if (os != null) 
					os.close();
				
				process.destroy();
			} catch (Exception e) {
			}
		}
		Log.d(TAG, "Root SUC ");
		ROOT = 1;
		return 1;
	}

	/**
	 * Returns 0 when neither /system/bin/su nor /system/xbin/su exists, otherwise 1. An exception
	 * returns the cached value without updating it, which is still -1 on first use.
	 */
	public static int getRootState(Activity activity) {
		Log.d(TAG, "getRootState file ");
		
		if(ROOT != -1)
			return ROOT;
		
		try {
			if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())) {
				ROOT = 0;
				return 0; 
		    }
		}
		catch (Exception e) { 
			return ROOT;
		}
		
		ROOT = 1;
		return 1;
	}
	
}
