/*
 * Uploads locally cached start records and crash records to the crash endpoint on a single-thread
 * scheduler, then stops itself. getUploader replaces the shared static instance, and start
 * schedules run. Each run holds the static lock, checks the network, uploads both stores and calls
 * finish, so a started uploader makes one pass. On success a store is cleared; on failure its
 * records' upload counters are raised. The lock is reentrant, which lets finish take it again when
 * it is called from getUploader or run while the lock is already held.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.db.CrashDB;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.HttpSubmit;
import panda0.natalia.crasher.android.util.CommitUtil;

public class CacheUploader implements Runnable{
	private static final String TAG = "CacheUploader";
	
	/**
	 * Guards start against scheduling twice and lets run skip its work after finish.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	
	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> future;
	private Context context_;
	
	private static ReentrantLock locker = new ReentrantLock();
	private static CacheUploader uploader = null;
	
	/**
	 * Every call builds a new uploader and replaces the static one, after stopping the one it
	 * replaces. The static finish() only stops the most recent instance.
	 */
	public static CacheUploader getUploader(Context context){
		locker.lock();
		try {
			if (uploader != null)
				uploader.finish(true);
			uploader = new CacheUploader(context);
		} finally{
			locker.unlock();
		}
		return uploader;
	}
	
	public CacheUploader(Context context){
		this.context_ = context;
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
	}
	
	public void start(){
		if (running.get()){
			LogUtil.Info(TAG, "CachUploader us runing");
			return;
		}
		running.set(true);
		
		// Initial delay 0 and a period of 3000 microseconds (3 ms); the first pass that finds the
		// static uploader running ends by cancelling this schedule through finish.
		this.future = this.scheduler.scheduleAtFixedRate(this, 0, 3000, TimeUnit.MICROSECONDS);
	}
	
	public static void finish(){
		if (uploader == null)       return;
		uploader.finish(true);
	}
	
	/**
	 * Checks this instance's flag, then clears the flag and cancels the future of the static
	 * uploader under the lock; when called from getUploader, the static field still points at the
	 * instance being replaced.
	 */
	private void finish(boolean mayInturrpt){
		if (!running.get()){
			LogUtil.Info(TAG, "CachUploader is stopped");
			return;
		}
		locker.lock();
		try {
			uploader.running.set(false);
			uploader.future.cancel(mayInturrpt);
			
			LogUtil.Info(TAG, "CacheUploader stopped");
		} finally{
			locker.unlock();
		}
	}

	@Override
	public void run() {
		if (uploader.running.get()){
			locker.lock();
			try {
				if (NetConfig.netConnected(context_)){
					// Each upload has its own try, so a failure in the start store does not skip
					// the crash store.
					try {
						uploadStartDB();
					} catch (Exception e) {
						LogUtil.Info(TAG, "an error occured, because"+e.toString());
					}
					
					try {
						uploadCrashDB();
					} catch (Exception e) {
						LogUtil.Info(TAG, "an error ocurred, because"+e.toString());
					}
					// Stops after a single pass, whether or not the network was available.
					CacheUploader.finish();
				} else {
					LogUtil.Log("Current network is disconnnected or disabled");
					CacheUploader.finish();
				}
			} finally{
				locker.unlock();
			}
		}
	}
	
	public void uploadStartDB(){
		StartDB db = new StartDB(context_);
		List<HttpSubmit> submits = db.getAllToSubmit();
		if (submits.isEmpty()){
			return;
		}
		
		JSONArray array = new JSONArray();
		for (HttpSubmit sub : submits){
			array.put(sub.toJSONObject());
		}
		
		String upload = array.toString();
		if (TextUtils.isEmpty(upload))
			return;
		boolean uploaded = httpUpload(context_, upload);
		
		// Success clears and resets the store; a failed upload keeps the records and raises their
		// upload counter.
		if (uploaded)	db.clearAndReset();			//upload success
		else db.incrUpdloaNumOfAllRecords();
	}
	
	public void uploadCrashDB(){
		CrashDB db = new CrashDB(context_);
		List<Record> records = db.getAll();
		if (records.isEmpty()){
			return;
		}
		
		JSONArray array = new JSONArray();
		//对于每一个记录，都需要创建HttpSubmit
		for(Record rec : records){
		    HttpSubmit sub = new HttpSubmit();
		    
		    String action = "";
		    String postData = "";
		    
		    // TAG 10 is sent as a normal submit and 11 as an exception; any other tag still adds
		    // an entry with empty action and post data. A non-numeric TAG throws
		    // NumberFormatException, which run catches and logs.
		    switch (Integer.parseInt(rec.getTAG())) {
            case 10:
                action = "submit";
                postData = CommitUtil.composeAsNormal(rec);
                break;
            case 11:
                action = "exception";
                postData = CommitUtil.composeAsException(rec);
                break;
            default:
                break;
            }
		    
		    sub.setAction(action);
		    sub.setPostData(postData);
		    
		    array.put(sub.toJSONObject());
		}
		
		String jsondata = array.toString();
		if (TextUtils.isEmpty(jsondata))  return;		
		boolean uploaded = httpUpload(context_, jsondata);
		
		if (uploaded)	db.clearAndReset();
		else	db.incrUploadNumOfAll();
		
	}
	
	
	public static boolean httpUpload(Context context,String data){
		return httpUpload(context, data, false);
	}
	
	public static boolean httpUpload(Context context,String data,boolean first){
		String submToUrl = "/cpi/crash";
	
		String url = NetConfig.hostProtocol(submToUrl);
		if (first){
			// Changes the URL only when the text built by hostProtocol contains "submore".
			url = url.replace("submore", "register");
		}
		
		String response =  HttpHandler.report(url, data, "submore", 30000);
		
		if(TextUtils.isEmpty(response))
			return false;
		else {
			try {
				JSONObject r = new JSONObject(response);
				// Success needs a JSON reply with en equal to 0; an empty reply, another en value,
				// a missing en or unparsable JSON all give false.
				if (r.getInt("en") == 0){
					return true;
				} else{
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
