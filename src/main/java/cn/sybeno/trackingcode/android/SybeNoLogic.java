/*
 * Queues tracking messages (launch, event and stop records) in memory and in a local database, and
 * sends them in batches through a hidden WebView. addMessage checks the setup, builds a message
 * and appends it to both mQueue and storage. A single background thread polls every 50 ms; when
 * the policy, the network and the queue allow, it posts AdvertisinIDTask to the main thread, which
 * builds a request URL from the head of the queue and loads it. The page answers through
 * NCTrackingCallback: success removes the mPosition messages just sent and clears isStartRq so the
 * next batch can go, while failure stops the thread. isStartRq keeps at most one request in
 * flight, and the session id and its expiry are shared by all these paths.
 */
package cn.sybeno.trackingcode.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * SybeNoTrackingCode holds one instance; its mutable fields are touched by the caller's thread,
 * the worker thread and the main thread.
 */
class SybeNoLogic {
    /**
     * Message kinds passed to addMessage. The APP_ variants come from the activity hooks and get
     * the _Audience_ suffix on the class name, and MSG_TYPE_ERROR queues nothing.
     */
    static final int MSG_TYPE_START = 0;
    static final int MSG_TYPE_EVENT = 1;
    static final int MSG_TYPE_STOP = 2;
    static final int MSG_TYPE_ERROR = 3;
    static final int MSG_TYPE_APP_START = 4;
    static final int MSG_TYPE_APP_STOP = 5;
    //session id
    private String mSession;
    //app
    private Context mApplicaContext;
    //conversion id
    private String mCid;
    //market channel
    private String mHid;
    /**
     * Refreshed from RequstUtils.isExsitDsFile on every addMessage; while it is true, addMessage
     * and dispatch do nothing. A 403 answer creates that file through saveDsFile.
     */
    private boolean isDestory;
    //队列 msg
    private Vector<String> mQueue;
    private SybeNoCrashHandler mHandler;
    /**
     * -1 until the first launch message, then updated in addStartMsg from
     * RequstUtils.getAppActivedState; once it reaches 0 it stays there until restore sets -1
     * again.
     */
    private int mAas = -1;
    /**
     * True from the moment the worker posts a request until NCTrackingCallback or a WebView load
     * error clears it; the worker skips its turns meanwhile.
     */
    private volatile boolean isStartRq;
    /**
     * 0 before an advertising id lookup, 1 after one succeeded, and -1 after one threw, which
     * blocks further lookups until restore.
     */
    private int mTag;
    private String mAid;
    private SybeNoWebView mWebView;
    /**
     * Passed negated to buildStartRequstUrl. It is set by a successful answer and cleared when the
     * session changes, expires or a request fails.
     */
    private boolean isSendDeviceInfo;
    /**
     * Crash file under the app's files directory, handed to SybeNoCrashHandler; its content is
     * moved into the database on the first queue load.
     */
    private String PANIC_PATH;
    private DataStorageManager mDatahelper;
    //调用策略
    private int mPolicy;
    /**
     * Millisecond time from which checkExpired measures idle time. The first successful answer
     * sets it, and each checkExpired call that finds the session still live moves it forward.
     */
    private long mTimetamp;
    private boolean isOnlyWifi;
    /**
     * Time of the last request under a positive policy, so that requests go out at most once per
     * mPolicy seconds.
     */
    private long mDelayTime;
    private volatile Thread mThread;
    /**
     * Under POLICY_CUSTOM (-1), the number of dispatch calls the worker has not yet consumed; each
     * one allows one request attempt.
     */
    private volatile int mDispatchCount;
    /**
     * A failed answer clears this to end the worker loop; startRequst sets it again before it
     * starts a new thread.
     */
    private volatile boolean isBreak = true;
    /**
     * Session lifetime in seconds, taken from the server's answer; 0 means no expiry is tracked.
     */
    private int mExpired;
    private long mStartTime;
    private static String AUDIENCE = "_Audience_";
    private boolean isDebug;
    private int mBroadCastStatus = 0;
    /**
     * Number of messages at the head of the queue that getETMsg packed into the last request;
     * removeMessage drops that many after a successful answer.
     */
    private int mPosition;

    /**
     * policy is -1 for manual dispatch, 0 to send whenever the worker finds messages, or a
     * positive number of seconds between requests.
     */
    void setDispatchPolicy(int policy, boolean isOnlyWifi) {
        this.mPolicy = policy;
        this.isOnlyWifi = isOnlyWifi;
    }

    void setDebugMode(boolean isDebug) {
        this.isDebug = isDebug;
    }


    /**
     * Acts only under POLICY_CUSTOM: each call adds one request credit and starts the worker if
     * needed. Before the first addMessage, mApplicaContext is null and the call is dropped, credit
     * included.
     */
    void dispatch() {
        //如果当前信息为空，不需要后面继续处理了
        if (mApplicaContext == null) {
            return;
        }
        //判断是否进入了损坏模式
        if (isDestory) {
            return;
        }
        if (mPolicy == -1) {
            mDispatchCount++;
            startRequst();
        }
    }

    /**
     * Checks run in order, and each failure returns without queueing: the stop file, the install
     * receiver declaration, then PM_CONVERSION_ID meta-data. The receiver lookup and the
     * conversion id are cached once found, so later calls skip those lookups.
     */
    synchronized void addMessage(Context context, int type, String category, String action, String label,
                    Number value) {
        if (mApplicaContext == null) {
            mApplicaContext = context.getApplicationContext();
        }

        //判断是否进入了Destory模式
        isDestory = RequstUtils.isExsitDsFile(context);
        if (isDestory) {
            RequstUtils.LOG_ERROR_MSG(isDebug, "Tracking service has stopped");
            return;
        }
        if (mBroadCastStatus == 0) {
            //检测广播模块是否被注册
            try {
                ComponentName component = new ComponentName(context, InstallBroadcastReceiver.class);
                PackageManager pm = context.getPackageManager();
                ActivityInfo info = pm.getReceiverInfo(component, PackageManager.GET_META_DATA);
                if (info != null) {
                    mBroadCastStatus = 1;
                }
            } catch (Exception e) {
            }
        }
        // mBroadCastStatus stays 0 until the receiver is found, so a missing receiver is looked up
        // again and logged on every call.
        if (mBroadCastStatus != 1) {
            RequstUtils.LOG_ERROR_MSG(isDebug, "You must regiter SybeNoBroadcastReceiver in AndroidManifest!");
            return;
        }

        //检测ConversionID 是否被注册
        if (mCid == null) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo =
                        pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    mCid = appInfo.metaData.getString("PM_CONVERSION_ID");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (mCid == null) {
            RequstUtils.LOG_ERROR_MSG(isDebug, "Couldn't find PM_CONVERSION_ID in AndroidManifest!");
            return;
        }
        //读取MARKET_CHANNEL
        if (mHid == null) {
            // MARKET_CHANNEL is optional: a missing key leaves mHid null and messages are still
            // queued.
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo =
                        pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null) {
                    mHid = appInfo.metaData.getString("MARKET_CHANNEL");
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // The crash handler must exist before initQueue, because getLocalStorageMsg reads
        // PANIC_PATH and asks the handler to delete the file.
        if (mHandler == null) {
            PANIC_PATH = context.getFilesDir() + File.separator + "sybeno_panic";
            mHandler = new SybeNoCrashHandler(PANIC_PATH);
        }

        // Expiry is checked before the message is built, so a stale session id is not written into
        // it.
        checkExpired();
        initQueue(context);

        switch (type) {
            case MSG_TYPE_START:
            case MSG_TYPE_APP_START:
                addStartMsg(context, type);
                break;
            case MSG_TYPE_EVENT:
                addEventMsg(context, category, action, label, value);
                break;
            case MSG_TYPE_STOP:
            case MSG_TYPE_APP_STOP:
                addStopMsg(context, type);
                break;
            case MSG_TYPE_ERROR:
                break;
        }

        // The crash handler gets the session that is current after this message, which addStartMsg
        // may have just changed.
        if (mHandler != null) {
            mHandler.setSessionId(mSession);
        }

        // Under POLICY_CUSTOM the message waits in the queue until dispatch is called.
        if (mPolicy == -1) {
            return;
        }
        startRequst();
    }

    /**
     * The context must be an Activity so its launch intent can be read; otherwise the cast fails,
     * is swallowed, and the session is left as it is.
     */
    private void addStartMsg(Context context, int type) {
        mStartTime = System.currentTimeMillis();
        String activeSid = null;
        boolean isSidDefined = false;
        try {
            Activity activity = (Activity) context;
            Intent intent = activity.getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    try {
                        activeSid = uri.getQueryParameter("sid");
                        if(activeSid == null) {
                            activeSid = uri.getQueryParameter("SID");
                        }
                        // Clearing the intent data once a sid is found keeps a later start of the
                        // same Activity from applying it again.
                        if (activeSid != null) {
                            intent.setData(null);
                            activity.setIntent(null);
                        }
                    } catch (Exception e) {
                    }
                    // Any data URI counts here, so a URI without sid or SID sets the session to
                    // null through changeSession.
                    isSidDefined = true;
                }
            }
        } catch (Exception e) {
        }

        changeSession(activeSid, isSidDefined);

        // A getAppActivedState result of 0 sets mAas to 1 and 2 sets it to 2. A result of 1 sets
        // it to 0, after which this block is skipped.
        if(mAas != 0) {
            switch (RequstUtils.getAppActivedState(context)) {
                case 0:
                    mAas = 1;
                    break;
                case 1:
                    if(mAas == -1 || mAas == 1 || mAas == 2) {
                        mAas = 0;
                    }
                    break;
                case 2:
                    mAas = 2;
                    break;
            }
        }

        //IF just start the app, we need create a audience one
        String activityClsName = context.getClass().getName();
        // Strips the leading segments the class name shares with the package name. For package
        // com.example.app and class com.example.app.ui.MainActivity, the loop removes com,
        // .example and .app, leaving .ui.MainActivity; an APP_START then sends
        // .ui.MainActivity_Audience_.
        if(activityClsName != null && activityClsName.length() > 0) {
            try {
                String[] packageNames = context.getPackageName().split("\\.");
                String[] activityNames= activityClsName.split("\\.");
                int packageNamesLenght = packageNames.length;
                int activityNamesLength = activityNames.length;
                int temp = packageNamesLenght <= activityNamesLength ? packageNamesLenght : activityNamesLength;
                // Stops at the first segment that differs, so only a common prefix is removed.
                for(int i=0;i<temp;i++) {
                    String item = packageNames[i];
                    if(item != null && item.equals(activityNames[i])) {
                        if(i==0) {
                            activityClsName = activityClsName.replaceFirst(item, "");
                        } else {
                            activityClsName = activityClsName.replaceFirst("." + item, "");
                        }
                    } else {
                        break;
                    }
                }

                if(type == MSG_TYPE_APP_START){
                    activityClsName += AUDIENCE;
                }
            } catch(Exception e) {
            }
        }

        // Each message goes to both the in-memory queue and the database, so it survives a restart
        // until a successful answer deletes it.
        String item = RequstUtils.buildLaunchMsg(mSession, activityClsName, mAas);
        mQueue.add(item);
        writeInLocalStorage(context, item);
    }

    private void addEventMsg(Context context, String category, String action, String label, Number value) {
        String item = RequstUtils.buildEventMsg(mSession, category, action, label, value);
        mQueue.add(item);
        writeInLocalStorage(context, item);
    }

    /**
     * Reports the whole seconds since the last launch message, then zeroes mStartTime. For a start
     * at 10,000 ms and a stop at 75,500 ms, elapsedTime is 65.
     */
    private void addStopMsg(Context context, int type) {
        long currentTime = System.currentTimeMillis();
        int elapsedTime = (int) ((currentTime - mStartTime)/1000);
        // Same prefix stripping as in addStartMsg, with the suffix added for APP_STOP.
        String activityClsName = context.getClass().getName();
        if(activityClsName != null && activityClsName.length() > 0) {
            //IF just stop the app, we need create a audience one
            try {
                String[] packageNames = context.getPackageName().split("\\.");
                String[] activityNames= activityClsName.split("\\.");
                int packageNamesLenght = packageNames.length;
                int activityNamesLength = activityNames.length;
                int temp = packageNamesLenght <= activityNamesLength ? packageNamesLenght : activityNamesLength;
                for(int i=0;i<temp;i++) {
                    String item = packageNames[i];
                    if(item != null && item.equals(activityNames[i])) {
                        if(i==0) {
                            activityClsName = activityClsName.replaceFirst(item, "");
                        } else {
                            activityClsName = activityClsName.replaceFirst("." + item, "");
                        }
                    } else {
                        break;
                    }
                }

                if(type == MSG_TYPE_APP_STOP) {
                    activityClsName += AUDIENCE;
                }
            } catch(Exception e) {
            }
        }

        String item = RequstUtils.buildStopMsg(mSession, activityClsName, elapsedTime);
        mQueue.add(item);
        writeInLocalStorage(context, item);
        mStartTime = 0;
    }

    /**
     * Called from page script through SybeNoWebView. Any status other than 400, 401 and 403 counts
     * as success if a session or an expiry is already known, or if the answer brings both a sid
     * and a non-zero expiry. Success drops the sent batch and lets the worker continue.
     */
    void NCTrackingCallback(int status, String sessionId, int expired) {
        RequstUtils.LOG_MSG(isDebug, "statusCode:" + status+" ,sid:"+sessionId+" ,expired:"+expired);
        switch (status) {
            default:
                if (mSession != null || mExpired != 0 || (sessionId != null && expired != 0)) {
                    isSendDeviceInfo = true;
                    if (sessionId != null) {
                        // A new sid from the server replaces the current one after
                        // RequstUtils.clearRefMessage runs on the app context.
                        RequstUtils.clearRefMessage(mApplicaContext);
                        mSession = sessionId;
                    }
                    if (expired != 0) {
                        mExpired = expired;
                    }
                    // Only the first successful answer sets the timestamp; after that,
                    // checkExpired moves it.
                    if (mTimetamp == 0) {
                        mTimetamp = System.currentTimeMillis();
                    }

                    // Runs before isStartRq is cleared, so the worker cannot build the next batch
                    // while the sent messages are still at the head of the queue.
                    removeMessage();
                    isStartRq = false;
                    return;
                }
                break;
            // 400 and 401 only end the worker; the messages stay queued.
            case 400:
            case 401:
                break;
            // 403 writes the stop file, so later addMessage and dispatch calls do nothing, and it
            // clears all session state.
            case 403:
                RequstUtils.saveDsFile(mApplicaContext);
                restore();
                break;
        }
        // Reached on every failure path. The worker sees isBreak false or mThread no longer
        // pointing to itself and exits; the next addMessage under a non-custom policy starts a new
        // one.
        isBreak = false;
        mThread = null;
        resetRealRequst();
    }

    /**
     * Returns session, launch and advertising-id state to their initial values; the queue and
     * stored messages are kept.
     */
    private void restore() {
        isSendDeviceInfo = false;
        isStartRq = false;
        mSession = null;
        mTag = 0;
        mAid = null;
        mAas = -1;
        mStartTime = 0;
        mExpired = 0;
        mTimetamp = 0;
    }

    /**
     * Only a launch intent with a data URI replaces the session, and a new session needs device
     * info sent again.
     */
    private void changeSession(String session, boolean isSid) {
        if (isSid) {
            mSession = session;
            isSendDeviceInfo = false;
        }
    }

    void resetRealRequst() {
        isSendDeviceInfo = false;
        isStartRq = false;
    }

    /**
     * Sliding idle timeout in seconds. With mExpired 1800, a call 1000 s after mTimetamp moves
     * mTimetamp to now, while a call 2000 s after drops the session so the next request starts a
     * new one.
     */
    private void checkExpired() {
        if (mExpired > 0) {
            long expired_time = System.currentTimeMillis();
            if ((int)((expired_time - mTimetamp)/1000) >= mExpired) {
                mSession = null;
                isSendDeviceInfo = false;
                mExpired = 0;
                mTimetamp = 0;
            } else {
                mTimetamp = expired_time;
            }
        }
    }

    /**
     * Starts the worker only if none is running. The method is synchronized on this instance, like
     * addMessage, so concurrent callers cannot both create a thread.
     */
    private synchronized void startRequst() {
        if (mApplicaContext == null) {
            return;
        }
        if (mThread == null) {
            isBreak = true;
            mThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    ConnectivityManager cm =
                            (ConnectivityManager) mApplicaContext
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);

                    while (true) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Tested after the sleep, since an answer that ends this thread mostly
                        // arrives during it.
                        if (!isBreak || mThread != this) {
                            return;
                        }
                        if (isStartRq) {
                            continue;
                        }
                        // A positive policy allows one request per mPolicy seconds, 0 allows one
                        // per poll, and -1 consumes one dispatch credit.
                        if (mPolicy != -1) {
                            if (mPolicy > 0) {
                                long current_delay_time = System.currentTimeMillis();
                                if (current_delay_time - mDelayTime < mPolicy * 1000) {
                                    continue;
                                }
                                mDelayTime = System.currentTimeMillis();
                            }
                        } else {
                            if (mDispatchCount <= 0) {
                                continue;
                            }
                            // The credit is consumed before the network and queue checks, so a
                            // dispatch made while offline or with an empty queue sends nothing
                            // later.
                            mDispatchCount--;
                        }

                        int connectType = RequstUtils.connectType(cm);
                        if (connectType == -1) {
                            continue;
                        }
                        if (isOnlyWifi) {
                            if (connectType != ConnectivityManager.TYPE_WIFI) {
                                continue;
                            }
                        }
                        if (mQueue == null || mQueue.size() == 0) {
                            continue;
                        }
                        // Expiry is rechecked so the request does not carry a session that lapsed
                        // while messages waited.
                        checkExpired();
                        // Set on the worker thread before posting, so the next polls skip until an
                        // answer or a load error clears it.
                        isStartRq = true;
                        // The task is started from the main looper because AsyncTask.execute
                        // belongs on the main thread, and so does its onPostExecute, which creates
                        // and drives the WebView.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AdvertisinIDTask().execute(mApplicaContext);
                            }
                        });
                    }
                }
            };
            mThread.start();
        }
    }

    /**
     * Appends the batch packed by getETMsg to the start URL; building it also sets mPosition for
     * the later removeMessage.
     */
    private String buildRequstMsg(Context context, boolean isSend, String aid, int agreement) {
        String requstUrl =
                RequstUtils.buildStartRequstUrl(context, !isSend, mSession, isDebug, mCid, aid, mHid, agreement);
        return requstUrl + "&" + getETMsg(mQueue);
    }

    //初始化队列
    private void initQueue(Context context) {
        // Loads stored messages only on the first call in the process; after that, messages reach
        // queue and storage directly.
        if (mQueue == null) {
            mQueue = new Vector<String>();
            getLocalStorageMsg(context.getApplicationContext(), mQueue);
        }
    }

    //从缓存或LocalStorage中读取离线内容
    private void getLocalStorageMsg(Context context, Vector<String> queue) {
        if (mDatahelper == null) {
            mDatahelper = new DataStorageManager(context);
        }

        StringBuffer str = null;
        File file = new File(PANIC_PATH);
        boolean isCrash = file.exists();
        if (isCrash) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int realLength = 0;
                while ((realLength = inputStream.read(buffer)) > 0) {
                    if (str == null) {
                        str = new StringBuffer();
                    }
                    str.append(new String(buffer, 0, realLength));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (str != null) {
            mDatahelper.insertDatabase(str.toString());
        }

        if (mHandler != null) {
            mHandler.deleteFile();
        }

        Cursor cursor = mDatahelper.queryDatabase();
        int count = cursor.getCount();
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            String item = cursor.getString(1);
            if (item != null) {
                queue.add(item);
            }
        }

        cursor.close();
    }

    private void writeInLocalStorage(Context context, String str) {
        if (mDatahelper == null) {
            mDatahelper = new DataStorageManager(context);
        }
        mDatahelper.insertDatabase(str);
    }

    private void deleteInLocalStorage(Context context, String str) {
        if (mDatahelper == null) {
            mDatahelper = new DataStorageManager(context);
        }
        mDatahelper.deleteDatabase(str);
    }

    /**
     * Removes mPosition messages from the head and deletes each from storage by its text. New
     * messages are appended at the tail, so the head still holds the batch that was sent.
     */
    private int removeMessage() {
        if (mQueue != null) {
            int count = mPosition;
            for (int i = 0; i < count; i++) {
                String msg = mQueue.remove(0);
                deleteInLocalStorage(mApplicaContext, msg);
            }
        }
        return mQueue != null ? mQueue.size() : 0;
    }

    /**
     * Packs messages from the head of the queue into four groups, up to 7 × 1024 = 7168
     * characters, and records in mPosition how many it took. The message whose length carries the
     * total past 7168 is still included, with a true flag; if the queue runs out first, each group
     * gets a closing call with true instead. For messages of 3000, 3000 and 2000 characters, the
     * totals reach 3000, 6000 and 8000, so all three are packed, the third with true, and
     * mPosition becomes 3.
     */
    private String getETMsg(Vector<String> queue) {
        int count = queue.size();
        int length = 0;
        int position = 0;
        final int totalLength = 7 * 1024;
        String la = null;
        String ev = null;
        String te = null;
        String er = null;
        while (length < totalLength) {
            if (position >= count) {
                la = RequstUtils.buildArrayMsg(la, null, null, true);
                ev = RequstUtils.buildArrayMsg(ev, null, null, true);
                te = RequstUtils.buildArrayMsg(te, null, null, true);
                er = RequstUtils.buildArrayMsg(er, null, null, true);
                break;
            }

            String msg = queue.get(position);
            length += msg.length();
            boolean state = true;
            if (length <= totalLength) {
                state = false;
            }
            // Messages are grouped by RequstUtils.isEvMsg, isTeMsg and isErMsg; anything else goes
            // under la.
            if (RequstUtils.isEvMsg(msg)) {
                ev = RequstUtils.buildArrayMsg(ev, "ev", msg, state);
            } else if (RequstUtils.isTeMsg(msg)) {
                te = RequstUtils.buildArrayMsg(te, "te", msg, state);
            } else if (RequstUtils.isErMsg(msg)) {
                er = RequstUtils.buildArrayMsg(er, "er", msg, state);
            } else {
                la = RequstUtils.buildArrayMsg(la, "la", msg, state);
            }

            position++;
            mPosition = position;
        }

        return RequstUtils.buildETMsg(la, ev, te, er);
    }

    /**
     * Fetches the advertising id and builds the request url.
     */
    private class AdvertisinIDTask extends AsyncTask<Context, String, String> {
        /**
         * Runs off the main thread. The advertising id is looked up only while mAid is null and
         * mTag is not -1, and agreement is 1 whenever an id is held.
         */
        @Override
        protected String doInBackground(Context... params) {
            int agreement = 0;
            if (mAid == null) {
                if (mTag != -1){
                    try {
                        AdvertisingIdClient.AdInfo info =
                                AdvertisingIdClient.getAdvertisingIdInfo(mApplicaContext);
                        mAid = info.getId();
                        mTag = 1;
                        agreement = 1;
                    } catch (Exception e) {
                        mTag = -1;
                    }
                }
            }
            if (mAid != null) {
                agreement = 1;
            }
            return buildRequstMsg(params[0], isSendDeviceInfo, mAid, agreement);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }

            if (mWebView == null) {
                mWebView = new SybeNoWebView(mApplicaContext, SybeNoLogic.this);
            }
            mWebView.loadUrl(result);
            RequstUtils.LOG_MSG(isDebug, "url:"+result);
        }
    }
}
