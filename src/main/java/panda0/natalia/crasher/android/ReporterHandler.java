/*
 * Starts the crash reporter on a background thread. The thread stores the Context in GlobalValue
 * and checks four permissions. It then sends a register request whose reply tunes the ParamPref
 * limits, installs CrashExceptionHandler as the default uncaught-exception handler, fills the
 * shared NetInfo and AppInfo, and starts CacheUploader. register needs a network connection; when
 * the reply is empty, unparsable or a refusal, the register payload is kept in StartDB for later.
 * The static init helpers only fill GlobalValue entries that are still null.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;

/**
 * 作为入口
 */
public class ReporterHandler {

    private Context context;

    private static final String TAG = "ReporterHandler";

    /**
     * checkPermission requires all four and stops at the first one that is missing.
     */
    private static final String[] checkPermissions = new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.GET_TASKS"};

    /**
     * Returns immediately, because all work runs on the new thread, including the blocking
     * register call with its 30000 timeout argument. The default handler is installed only after
     * register has returned.
     */
    public void start(Context context) {
        this.context = context;
        new Thread(){
            @Override
            public void run() {
                // Set first because LogUtil.logRecord later reads GlobalValue's context for the
                // NDK UUID.
                GlobalValue.get().context = ReporterHandler.this.context;
                // If any permission is missing, nothing is set up: no register, no handler and no
                // uploader.
                if (!checkPermission()){
                    LogUtil.Log("CrashReporter init failed!");
                    return;
                }

                ReporterHandler.this.register(ReporterHandler.this.context);
                Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler.get(ReporterHandler.this.context));
                initData(ReporterHandler.this.context);

                startCacheUploader(ReporterHandler.this.context);
                LogUtil.Log("CrashReporter init Succeed!");
                super.run();
            }
        }.start();
    }

    /**
     * 开启上传机制
     */
    public void startCacheUploader(Context context){
        CacheUploader.getUploader(context).start();
    }

    /**
     *
     * 检查权限
     *
     * @return boolean 返回当前的许可，true：满足，false：不满足
     */
    public boolean checkPermission(){
        for (String permission : checkPermissions){
            // Uses the context field, so this is meaningful only after start has stored it.
            if(!CrashUtil.permission(context, permission)){
                LogUtil.Log("permission...."+permission);
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化信息
     * @param context
     */
    public static void initData(Context context){
        /** 监控线程的crash **/
        CrashUtil.addThreadMonitor(null);

        //添加NetInfo信息
        if(GlobalValue.get().getNetInfo() == null){
            // Each piece is built only when absent, so repeated calls keep the first values.
            initDescriptor2(context);
        }

        //添加AppInfo信息
        if(GlobalValue.get().getAppInfo() == null){
            initDescriptor3(context);
        }
    }

    /**
     * 填充网络信息
     */
    public static void initDescriptor2(Context context){
        NetInfo netInfo = new NetInfo();
        netInfo.setNetType(NetConfig.netType(context));
        // The boolean connection state is stored as the string "true" or "false".
        netInfo.setNetConnected(NetConfig.netConnected(context)+"");
        GlobalValue.get().setNetInfo(netInfo);
    }

    /**
     * 添加app信息
     */
    public static void initDescriptor3(Context context){
        AppInfo appInfo = new AppInfo();
        appInfo.setDeviceCode(CrashUtil.uniqDeviceCode(context)); //设备唯一码
        appInfo.setVersionName(CrashUtil.versionName(context)); //app版本，用户可见
        appInfo.setUploadType("1");
        appInfo.setPackageName(context.getPackageName()); //包名
        appInfo.setOsVersion(Build.VERSION.RELEASE);  //android系统版本
        appInfo.setDeviceModel(Build.BRAND + "/" + Build.MODEL); //品牌/型号
        appInfo.setInnerVersion("5.1");
        appInfo.setSdkVersion("1.7.4"); //SDK版本
        appInfo.setChannel(GlobalValue.get().channel); //渠道ID
        GlobalValue.get().setAppInfo(appInfo);
    }

    /**
     * 启动的时候注册信息
     * 根据结果更新配置信息
     */
    public void register(Context context) {
        // The payload is built before the network check. It serves as the request body and as the
        // record stored when registration fails. When offline, the method returns without storing
        // it.
        String crashRegisterInfo = CrashUtil.metaData(context);
        StartDB startDB = new StartDB(context);

        if (!NetConfig.netConnected(context)) {
            LogUtil.Info(TAG, "Current network is disconnected or disabled");//网络没连接
            return;
        }

        /**
         * 发送注册请求，获取响应
         */
        String jsonString = HttpHandler.report(NetConfig.hostProtocol("/cpi/crash").replace("submore", "register"), crashRegisterInfo, "register", 30000);

        // A null or empty reply is treated as no answer, and the payload is kept for a later
        // retry.
        if (TextUtils.isEmpty(jsonString)) {
            startDB.store(crashRegisterInfo);//如果响应是空，存起来再等
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // optInt yields 0 when "en" is missing or not numeric, so a reply without "en" counts
            // as success.
            int entity = jsonObject.optInt("en");
            /**
             * 成功：
             */
            if (entity == 0) {
                // Each limit is written only when its key is present, so absent keys keep earlier
                // settings. The timeout is stored multiplied by 1000, so 30 becomes 30000.
                if (jsonObject.has("to"))
                    ParamPref.setTimeout(context, jsonObject.optInt("to") * 1000);
                if (jsonObject.has("po"))
                    ParamPref.setUploadType(context, jsonObject.optInt("po"));
                if (jsonObject.has("rc"))
                    ParamPref.setMaxCrashAnnalNum(context, jsonObject.optInt("rc"));
                if (jsonObject.has("mc"))
                    ParamPref.setMaxUploadNum(context, jsonObject.optInt("mc"));
                if (jsonObject.has("ep"))
                    ParamPref.setMaxExceptionNum(context, jsonObject.optInt("ep"));
                // The tag level is written only when both "tag" and "lv" are present.
                if (jsonObject.has("tag")) {
                    if (jsonObject.has("lv"))
                        ParamPref.setTagLevel(context, jsonObject.getString("lv"), jsonObject.getString("tag"));
                }
            }
            /**
             * 失败：
             */
            else {
                startDB.store(crashRegisterInfo);//存起来再等
                LogUtil.Info(TAG, "Regist failed " + jsonObject.optString("ms"));//服务端拒绝请求
            }
        } catch (JSONException e) {
            // An unparsable reply is handled like a refusal: the payload is stored and the parse
            // error is reported.
            startDB.store(crashRegisterInfo);
            CrashExceptionHandler.reportException(e);
        }
    }

}
