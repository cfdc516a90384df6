/*
 * Builds crash and exception records from global SDK state and turns them into JSON report
 * strings. makeRecord gathers app, network and device info (initializing them through
 * ReporterHandler if missing), stack traces and logs depending on level and free memory, the
 * URL-encoded message and exception name, breadcrumbs, config and params into a Record.
 * composeAsException and composeAsNormal later parse those stored strings back into JSON objects
 * and URL-decode the text fields. Errors are passed to CrashExceptionHandler.reportException
 * instead of being thrown.
 */
package panda0.natalia.crasher.android.util;

import android.content.Context;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.Breadcrumb;
import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.CrashUtil;
import panda0.natalia.crasher.android.GlobalValue;
import panda0.natalia.crasher.android.LogUtil;
import panda0.natalia.crasher.android.ReporterHandler;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.CrashDB;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;
import panda0.natalia.crasher.android.proto.RecordSubmit;

public class CommitUtil {
	private static final String TAG = "CommonUtil";

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		return json;
	}

	/**
	 * Builds a new CrashDB on every call and delegates storage to it.
	 */
	public static void storeSubmit(Context context, Record record) {
		CrashDB db = new CrashDB(context);
		db.storeSubmit(record);
	}

	/**
	 * The tm field is the current time in whole seconds, so 12,345 ms becomes "12". A JSON failure
	 * is reported, and whatever fields were already put are still returned.
	 */
	public static String messageHeader(String acType) {
		JSONObject head = new JSONObject();
		try {
			head.put("ak", GlobalValue.get().appkey);
			head.put("ty", "0");
			head.put("pro", "5.1");
			head.put("tm",
					String.valueOf(System.currentTimeMillis() / 1000));
			head.put("ac", acType);
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return head.toString();
	}

	/**
	 * Returns a two-element array: first an object with the user info under une, then an object
	 * whose list holds the breadcrumb list. Each call inserts a new tm breadcrumb carrying
	 * lastTotalCpu at the front of the shared breadList, so repeated calls keep growing it.
	 */
	public static JSONArray buildUserBreadcrumbs() {
		JSONArray list = null;
		try {
			list = new JSONArray();

			JSONObject none = new JSONObject();

			none.put("une", GlobalValue.get().userinfo);
			list.put(none);

			GlobalValue.breadList.add(0, new Breadcrumb("tm",
					String.valueOf(GlobalValue.lastTotalCpu)));

			JSONObject tman = new JSONObject();

			tman.put("list", GlobalValue.breadList.toJSONObject());
			list.put(tman);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return list;
	}

	/**
	 * Always returns a Record. If a step throws, the fields set before it remain and the later
	 * ones keep their defaults.
	 */
	public static Record makeRecord(Context context, int type, int level,
			String ename, String message, String config) {

		long reporStartTime = System.currentTimeMillis();

		Record record = new Record();

		try {

			NetInfo netInfo = GlobalValue.get().getNetInfo();
			AppInfo appInfo = GlobalValue.get().getAppInfo();

			// Missing net or app info is initialized through ReporterHandler and then read from
			// GlobalValue again.
			if (netInfo == null) {
				ReporterHandler.initDescriptor2(context);
				netInfo = GlobalValue.get().getNetInfo();
			}
			if (appInfo == null) {
				ReporterHandler.initDescriptor3(context);
				appInfo = GlobalValue.get().getAppInfo();
			}

			record.setType(String.valueOf(type));// type
			record.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000));// timeStamp
			record.setTAG(String.valueOf(level));// level
			record.setSdkInfo("5.1");// sdkinfo
			record.setAppInfo(appInfo.toJson().toString());// appinfo

			record.setDeviceStatus(CrashUtil.deviceStatu(context).toString());
			
			Runtime rt = Runtime.getRuntime();
			long vmAll = rt.maxMemory();
			long vmAlloc = rt.totalMemory();
			long vmFree = rt.freeMemory();
			// Available heap is the unreserved part (max minus total) plus the free part of the
			// allocated heap. For example, max 64 MB, total 20 MB and free 5 MB give 49 MB.
			long vm = vmAll - vmAlloc + vmFree;
			LogUtil.Info(TAG, "freeMemory is : " + vm);
			
			// stacktrace
			switch (level) {
			// Level 10 collects thread stack traces and logs, and level 11 collects only logs.
			// Below 3200000 bytes of vm they are left empty (stack traces as an empty array
			// string), and other levels set neither here.
			case 10:
				if(vm < 3200000){
					record.setStackTraces(new JSONArray().toString());
					record.setLogs("");
				}else{
					record.setStackTraces(CrashUtil.threadStatckTraces().toString());
					// logs
					record.setLogs(CrashUtil.fecthLog(context));
				}				
				break;
			case 11:
				if(vm < 3200000){
					record.setLogs("");
				}else{
					record.setLogs(CrashUtil.fecthLog(context));
				}
				break;
			default:
				break;
			}

			// 保存崩溃和异常瞬时的日志
			LogUtil.logRecord(context, type, level, ename, message, record);

			// network
			record.setNetInfo(netInfo.toJson().toString());

			// activity
			record.setActivityName(CrashUtil.activityName(context));
			// exception
			record.setMessage(URLEncoder.encode(message, "utf-8"));
			// exception name
			record.setExceptionName(URLEncoder.encode(ename, "utf-8"));
			// breadcrumbs
			record.setBreadcrumbs(buildUserBreadcrumbs().toString());

			record.setStatus(0);

			record.setConfig(config);
			
			record.setParam(ParamPref.getParam(context));

			long reporEndTime = System.currentTimeMillis();

			LogUtil.Info(TAG, "数据采集耗时（毫秒） : " + (reporEndTime - reporStartTime));

		} catch (Exception e) {

			// A null message or ename makes URLEncoder throw, which lands here and leaves the
			// breadcrumbs, status, config and param unset.
			CrashExceptionHandler.reportException(e);
		}

		return record;
	}

	/**
	 * 异常数据上报json拼接
	 */
	public static String composeAsException(Record record) {

		// Wraps the SDK info and the app, device and network JSON around the data object from
		// toExcption. Unlike composeAsNormal, it passes the record's param as the exception extra
		// and leaves out the exception name. If a stored string fails to parse, keys put before it
		// are kept and the rest are missing.
		JSONObject json = new JSONObject();
		try {
			RecordSubmit submit = new RecordSubmit();

			submit.setActivityName(record.getActivityName());
			submit.setMessage(URLDecoder.decode(record.getMessage(), "utf-8"));
			submit.setLogs(record.getLogs());

			submit.setType(record.getType());

			submit.setBreadcrumbs(new JSONArray(record.getBreadcrumbs()));

			submit.setStackTraces(new JSONArray(record.getStackTraces()));
			submit.setTimeStamp(record.getTimeStamp());
			submit.setExceptionExtra(record.getParam());
			submit.setExtra(record.getConfig());
			json.put("pro", record.getSdkInfo());
			json.put("dei", new JSONObject(record.getAppInfo()));
			json.put("mach", new JSONObject(record.getDeviceStatus()));
			json.put("nwt", new JSONObject(record.getNetInfo()));
			json.put("data", submit.toExcption());

		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}

	/**
	 * Matches composeAsException except that it decodes and includes the exception name, omits the
	 * param, and builds data with toNormal.
	 */
	public static String composeAsNormal(Record record) {

		JSONObject json = new JSONObject();
		try {
			RecordSubmit submit = new RecordSubmit();

			submit.setActivityName(record.getActivityName());
			submit.setMessage(URLDecoder.decode(record.getMessage(), "utf-8"));
			submit.setLogs(record.getLogs());

			submit.setType(record.getType());

			submit.setBreadcrumbs(new JSONArray(record.getBreadcrumbs()));

			submit.setExceptionName(URLDecoder.decode(record.getExceptionName(), "utf-8"));
			submit.setStackTraces(new JSONArray(record.getStackTraces()));
			submit.setTimeStamp(record.getTimeStamp());

			submit.setExtra(record.getConfig());
			json.put("pro", record.getSdkInfo());
			json.put("dei", new JSONObject(record.getAppInfo()));
			json.put("mach", new JSONObject(record.getDeviceStatus()));
			json.put("nwt", new JSONObject(record.getNetInfo()));
			json.put("data", submit.toNormal());

		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return json.toString();
	}

}
