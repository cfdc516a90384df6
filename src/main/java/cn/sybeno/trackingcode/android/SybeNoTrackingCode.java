/*
 * Public static entry point to the tracking code; every method forwards to the one SybeNoLogic
 * held by a private singleton. trackStart, trackStop and trackEvent queue launch, stop and event
 * messages. trackInit hooks activity start and stop, so the same kinds of messages are also queued
 * automatically, marked with the _Audience_ suffix. setDispatchPolicy chooses when queued messages
 * are sent, and under POLICY_CUSTOM only dispatch triggers a send.
 */
package cn.sybeno.trackingcode.android;

import android.app.Activity;
import android.content.Context;

public class SybeNoTrackingCode {
    //线性策略调用
    public static final int POLICY_REAL = 0;
    //自定义策略，需要手动调用dispatch函数发送请求
    public static final int POLICY_CUSTOM = -1;
    //单例
    private static SybeNoTrackingCode sTrackingCode = new SybeNoTrackingCode();
    //Logic处理逻辑
    private SybeNoLogic mLogic;

    /**
     * Both hooks pass the activity with the APP_ message types, which SybeNoLogic marks with the
     * _Audience_ suffix.
     */
    private SybeNoInstrumentation.Callback mCallback = new SybeNoInstrumentation.Callback() {
        @Override
        public void onActivityStart(Activity activity) {
            sTrackingCode.mLogic.addMessage(activity, SybeNoLogic.MSG_TYPE_APP_START, null, null,
                    null, null);
        }

        @Override
        public void onActivityStop(Activity activity) {
            sTrackingCode.mLogic.addMessage(activity, SybeNoLogic.MSG_TYPE_APP_STOP, null, null,
                    null, null);
        }
    };

    //私有化构造函数
    private SybeNoTrackingCode() {
        mLogic = new SybeNoLogic();
    }


    /**
     * Installs mCallback through SybeNoInstrumentation.reflectInstrumentation using the given
     * activity; without this call, only the explicit track calls produce messages.
     */
    public static final void trackInit(Activity activity){
        SybeNoInstrumentation.reflectInstrumentation(activity,
                sTrackingCode.mCallback);
    }

    /**
     * Call this method at the beginning of your Activity
     * */
    public static final void trackStart(Context context) {
        if (context == null) {
            return;
        }
        // Non-Activity contexts are dropped without a log, because launch messages read the
        // Activity's intent.
        if (!(context instanceof Activity)) {
            return;
        }

        sTrackingCode.mLogic.addMessage(context, SybeNoLogic.MSG_TYPE_START, null, null, null,
                null);
    }

    /**
     * Call this method at the ending of your Activity
     * */
    public static final void trackStop(Context context) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }

        sTrackingCode.mLogic.addMessage(context, SybeNoLogic.MSG_TYPE_STOP, null, null, null,
                null);
    }

    /**
     * The trackEvent overloads differ only in passing null for the label and value they omit.
     */
    public static void trackEvent(Context context, String category, String action) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }

        sTrackingCode.mLogic.addMessage(context, SybeNoLogic.MSG_TYPE_EVENT, category, action,
                null, null);
    }

    public static void trackEvent(Context context, String category, String action, String lable) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }

        sTrackingCode.mLogic.addMessage(context, SybeNoLogic.MSG_TYPE_EVENT, category, action,
                lable, null);
    }

    public static void trackEvent(Context context, String category, String action, String label,
                    Number value) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }

        sTrackingCode.mLogic.addMessage(context, SybeNoLogic.MSG_TYPE_EVENT, category, action,
                label, value);
    }

    /**
     * Set the dispatch policy, it can setting both ways 
     * 1. Real-time policy, it task will be delay, can set like this integer great than zero.
     * SybeNoTrackingCode.setDispatchPolicy(20); or  1 , 2 or other integer
     * 2. customning policy, manually dispatch this
     * SybeNoTrackingCode.dispatch();
     */
    public static void setDispatchPolicy(int interval) {
        // Without the flag, requests go out on any connection.
        sTrackingCode.mLogic.setDispatchPolicy(interval, false);
    }

    /**
     * Set the dispatch policy, and only dispatch on Wifi.
     */
    public static void setDispatchPolicy(int interval, boolean wifiOnly) {
        sTrackingCode.mLogic.setDispatchPolicy(interval, wifiOnly);
    }

    /**
     * Has no effect unless the policy is POLICY_CUSTOM (-1); each call allows one request.
     */
    public static void dispatch() {
        //Trigger start event task.
        sTrackingCode.mLogic.dispatch();
    }

    public static void setDebugMode(boolean isDebug) {
        sTrackingCode.mLogic.setDebugMode(isDebug);
    }

}
