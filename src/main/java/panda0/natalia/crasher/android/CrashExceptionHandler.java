/*
 * Catches uncaught exceptions, turns the stack trace into a crash record and either sends it at
 * once or stores it for later upload. It then passes the exception on to the handler that was the
 * default when this one was built. submitCrashInfo does the work on a new thread and busy-waits on
 * the volatile crashInfpoReported flag, which the worker sets when it is done, so the caller does
 * not return before the record is sent or stored. reportRecord sends the crash together with the
 * last pending start record in one JSON array, and it falls back to storing the crash when offline
 * or when the reply shows a failure.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.HttpSubmit;
import panda0.natalia.crasher.android.util.CommitUtil;
import panda0.natalia.crasher.android.util.StringUtil;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler{
    private static final String TAG = "CrashHandler";
    /**
     * Shared instance: only the context given to the first get call is kept, and later contexts
     * are ignored.
     */
    private static CrashExceptionHandler handler_;
    
    private Context context_;
    private Thread.UncaughtExceptionHandler default_handler_;
    
    private volatile boolean crashInfpoReported = false;
    private volatile boolean exceptionInfpoReported = false;
    
    private CrashExceptionHandler(Context conetxt){
        this.context_ = conetxt;
        // Captured at construction, so the handler chained to is whichever default was installed
        // before this one was created.
        this.default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    public static CrashExceptionHandler get(Context context){
        if (handler_ == null) {
			handler_ = new CrashExceptionHandler(context);
		}
        return handler_;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A second uncaught crash (e.g. in another thread) while or after one is reported ends
        // the process; manual reports don't count.
        if (exceptionInfpoReported){
            LogUtil.Info(TAG, "Crash info is reported");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        exceptionInfpoReported = true;
        
        // Blocks until the record is sent or stored, so it is persisted before the previous
        // handler runs.
        submitCrashInfo(0, StringUtil.descStackTrace(ex), "");
        
        default_handler_.uncaughtException(thread, ex);
    }
    
    /**
     * 上层接口调用 or   （信息封装）捕获到的代码调用
     */
    public void submitCrashInfo(final int code,final String data,final String extra){
        if (context_ == null){
            return;
        }
        // Reset before the worker starts, so the wait loop below blocks until this report is
        // finished.
        crashInfpoReported = false;
        CrashUtil.addThreadMonitor(null);
        
        new Thread(){

            @Override
            public void run() {
                LogUtil.Log("*******************************************");
                
                Record rec = CommitUtil.makeRecord(context_, code, 10, "", data, extra);
                
                // Type 0 sends the record immediately and any other type stores it for a later
                // upload. The flag is set in finally even if storing fails.
                switch (ParamPref.getUploadType(context_)) {
                case 0:
                    reportRecord(rec);
                    break;
                case 1:
                default:
                    try {
                        CommitUtil.storeSubmit(context_, rec);
                    } catch (Exception e) {
                        CrashExceptionHandler.reportException(e);
                    } finally{
                        crashInfpoReported = true;
                    }
                    break;
                }
                
                super.run();
            }
        }.start();
        
        // wait until the worker thread has reported or stored the record
        while (!crashInfpoReported)
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				// An interrupt is reported and the loop goes on waiting.
				CrashExceptionHandler.reportException(e);
			}
    }
    
    private void reportRecord(Record rec){
        HttpSubmit submit = new HttpSubmit();
        StartDB sdb = new StartDB(context_);
        HttpSubmit pos_sub = sdb.getLastToSubmit();
        
        // When offline, the record is stored for a later upload and the pending start record stays
        // in StartDB.
        if (!NetConfig.netConnected(context_)) {
			CommitUtil.storeSubmit(context_, rec);
			LogUtil.Info(TAG, "Current network is disconnected or disabled");
			crashInfpoReported = true;
			return;
		}
		
		switch (Integer.valueOf(rec.getTAG())) {
		case 10:
			submit.setAction("submit");
			submit.setPostData(CommitUtil.composeAsNormal(rec));
			break;
		case 11:
			submit.setAction("exception");
			submit.setPostData(CommitUtil.composeAsException(rec));
			break;
		}
		
		try {
		    JSONArray array = new JSONArray();
		    array.put(submit.toJSONObject());
		    // The last pending start record, if any, goes in the same request as the crash.
		    if (pos_sub != null)
		        array.put(pos_sub.toJSONObject());
		    
		    CrashUtil.addThreadMonitor(null);
		    int time_out = ParamPref.getTimeout(context_);
		    String url = NetConfig.hostProtocol("/cpi/crash");
		    String response = HttpHandler.report(url, array.toString(), "submore", time_out);
		    
            // With no reply, the crash is stored for a later upload and the start record stays in
            // StartDB.
            if (TextUtils.isEmpty(response)) {
                CommitUtil.storeSubmit(context_, rec);
                return;
            }
            
            JSONObject result = new JSONObject(response);
            if (result.getInt("en") != 0) {
                CommitUtil.storeSubmit(context_, rec);
                // With a non-zero en the crash is stored, and the start record is still removed
                // with remove(-1), the same as on success.
                if (pos_sub != null)
                    sdb.remove(-1);
                return;
            }
            
            if (pos_sub != null)
                sdb.remove(-1);
        } catch (JSONException e) {
            CommitUtil.storeSubmit(context_, rec);
            CrashExceptionHandler.reportException(e);
        } finally{
            // Runs on every exit from the try, including the early returns, so the waiting caller
            // resumes.
            crashInfpoReported = true;
        }
    }
    
    /**
     * Sends only the stack trace under the key et with type sdkcatch; the reply is ignored, and
     * nothing is stored if sending fails.
     */
    public static void reportException (final Exception e){
        try {
            JSONObject obj = new JSONObject();
            obj.put("et", StringUtil.descStackTrace(e));
            
            String url = NetConfig.hostProtocol("/cpi/crash");
            HttpHandler.report(url, obj.toString(), "sdkcatch", 30000);
        } catch (JSONException e1) {
            LogUtil.Err(TAG, "Exception: " + e1.toString());
        }
    }
}
