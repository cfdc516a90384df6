/*
 * Wraps android.util.Log behind one shared static switch, debug_, so every print here, including
 * the crash report dump, can be silenced at once. The four short helpers forward a single message
 * when the switch is on. logRecord also requires GlobalValue's showCrashLog flag. It splits the
 * raw crash text into a type label, a reason and the remaining stack trace, gathers device figures
 * from Record and CrashUtil, and writes the report as a framed block of error-level lines under
 * the SdkInvoker tag.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import panda0.natalia.crasher.android.db.Record;

/**
 * log工具类，用以输出一些打印
 */
public class LogUtil {
    /**
     * Read by all five logging methods; it starts true, so output stays on until setDebug(false)
     * is called.
     */
    private static  boolean debug_ = true;
    private static final String TAG = "SdkInvoker";

    public static void setDebug(boolean debug_){
        LogUtil.debug_ = debug_;
    }

    /**
     * 使用log.i打印调试信息，isDebug开启时起作用
     *
     * @param tag log使用的标签
     * @param msg 待打印字符串
     */
    public static void Info(String tag, String msg) {
        if (debug_) {
            Log.i(tag, msg);
        }
    }

    /**
     * 使用log.d打印调试信息，isDebug开启时起作用
     *
     * @param tag log使用的标签
     * @param msg 待打印字符串
     */
    public static void Debug(String tag, String msg) {
        if (debug_)
            Log.d(tag, msg);
    }

    /**
     * 使用log.e打印调试信息，isDebug开启时起作用
     *
     * @param tag log使用的标签
     * @param msg 待打印字符串
     */
    public static void Err(String tag, String msg) {
        if (debug_)
            Log.e(tag, msg);
    }

    /**
     * 使用log.i打印调试信息，isDebug开启时起作用
     *
     * @param msg 待打印字符串
     */
    public static void Log(String msg) {
        if (debug_) {
            Log.i(TAG, msg);
        }
    }

    /**记录日志
     *
     * @param mapcount crash或异常的具体类型
     * @param eventcategory 事件类别，10为crash，11为异常
     * @param msg 异常原因
     * @param logString crash信息
     * @param record 一些平台相关的信息，比如设备信息等
     */
    public static void logRecord(Context context, int mapcount, int eventcategory, String msg, String logString, Record record) {
        if (!debug_) {
            return;
        }
        // Stays empty unless an NDK crash is parsed; the UUIDinfo line near the end is printed
        // only when this was filled.
        String uuid = "";
        // Any exception while parsing or gathering figures is swallowed by the empty catch below.
        // A malformed logString or an unparsable figure therefore drops the report before any line
        // is printed, and nothing is thrown back to the caller.
        try {
            if (!GlobalValue.get().showCrashLog) {
                return;
            }
            String crashType = "";
            String crashReason = "";
            // Only categories 10 and 11 are handled. For any other value the type and reason stay
            // empty, but the stack trace and device block are still printed.
            switch (eventcategory) {
                case 10:
                    switch (mapcount) {
                        case 0:
                            crashType = "Java crash";
                            // The first line of the crash text becomes the reason, and the rest,
                            // still starting with its newline, becomes the trace: "E: x\nat A.b()"
                            // gives reason "E: x" and trace "\nat A.b()". With no newline, indexOf
                            // gives -1, substring throws, and the catch ends the report.
                            int reaonLastPos = logString.indexOf("\n");
                            crashReason = logString.substring(0, reaonLastPos);
                            logString = logString.substring(reaonLastPos, logString.length());

                            break;
                        case 1:
                            crashType = "NDK crash";
                            // The first 15 characters are dropped, and the next line becomes the
                            // reason.
                            String dumpInfo = logString.substring(15, logString.length());
                            int reaonIndex = dumpInfo.indexOf("\n");
                            crashReason = dumpInfo.substring(0, reaonIndex);
                            logString = dumpInfo.substring(reaonIndex, dumpInfo.length());

                            // The remainder loses 7 more characters, and the line after that is
                            // appended to the reason, so an NDK reason spans two lines.
                            String regName = logString.substring(7, logString.length());
                            int regLastPos = regName.indexOf("\n");
                            crashReason = crashReason + '\n' + regName.substring(0, regLastPos);
                            logString = regName.substring(regLastPos, regName.length());

                            // SharedPreferences mode 0 is MODE_PRIVATE. An absent key yields "",
                            // which suppresses the UUID line.
                            uuid = GlobalValue.get().context.getSharedPreferences("ReporterCrash", 0).getString("uuidInfo", "");
                            break;
                    }
                    break;
                case 11:
                    // In exception categories, msg is used as the reason unchanged; mapcount only
                    // picks the label, and unlisted values leave the label empty.
                    switch (mapcount) {
                        case 0:
                            crashType = "user-handled exception";
                            crashReason = msg;
                            break;
                        case 3:
                            crashType = "Lua exception";
                            crashReason = msg;
                            break;
                        case 4:
                            crashType = "JavaScript exception";
                            crashReason = msg;
                            break;
                        case 5:
                            crashType = "C# exception";
                            crashReason = msg;
                            break;
                        default:
                            crashReason = msg;
                            break;
                    }
                    break;
            }

            // packageName and pkgName come from the same getter. The Device line is filled from
            // getTAG and AppVersion from getTimeStamp, so the printed labels show whatever those
            // Record fields hold.
            String packageName = record.getAppInfo();
            String davice = record.getTAG();
            String os = Build.VERSION.RELEASE;
            String appVersion = record.getTimeStamp();
            String pkgName = record.getAppInfo();
            String action = CrashUtil.activityName(context);

            // Each size string is parsed as a long and divided by 1048576 with integer division,
            // so "5000000" prints as 4. A non-numeric string throws, and the report is dropped.
            String tall = Long.parseLong(CrashUtil.ttldatasize()) / (1024 * 1024) + "";
            String aall = Long.parseLong(CrashUtil.avldatasize()) / (1024 * 1024) + "";
            String tstorage = Long.parseLong(CrashUtil.ttlstorage()) / (1024 * 1024) + "";
            String astorage = Long.parseLong(CrashUtil.avlstorage()) / (1024 * 1024)+ "";
            // The CPU figure is parsed as a float and scaled by 100, so "0.25" prints as "25.0".
            String psus = Float.parseFloat(CrashUtil.cpuStatu()) * 100 + "";
            String memus = Long.parseLong(CrashUtil.menStatu()) / 1024 / 1024 + "";

            Log.e(TAG, "****************************************\n");
            Log.e(TAG, "A " + crashType + " caught by TestinAgent, pkg=" + packageName + " \n");
            Log.e(TAG, "----------------------------------------\n");
            Log.e(TAG, "reason: " + crashReason + " \n");
            Log.e(TAG, "----------------------------------------\n");
            Log.e(TAG, "stacktrace: \n" + logString);
            Log.e(TAG, "----------------------------------------\n");
            Log.e(TAG, "deviceinfo: \n" + "\tDevice: " + davice + "\n" + "\tOS: " + os + "\n" + "\tAppVersion: " + appVersion + "\n" + "\tPackageName: " + pkgName +
                    "\n" + "\tActivity: " + action + "\n" + "\tTotal Disk Space: " + tall + " MB ; Free Disk Space: " + aall + " MB \n" +
                    "\tTotal SD Space: " + tstorage + " MB ; Free SD Space: " + astorage + " MB \n" +
                    "\tCPU Usage: " + psus + " % \n" + "\tMemory Usage: " + memus + " MB" + "\n" +
                    "\tUserinfo: " + GlobalValue.get().userinfo + " \n");

            if (!TextUtils.isEmpty(uuid)) {
                Log.e(TAG, "\tUUIDinfo: " + uuid + "\n");
            }
            Log.e(TAG, "****************************************\n");
        } catch (Exception e) {
        }
    }
}
