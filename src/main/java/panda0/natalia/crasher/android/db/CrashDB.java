/*
 * Keeps crash and exception Records in the crashtable of the SQLite database CrashReporter.db
 * (helper version 14) and reads them back as Record lists. Tag-10 rows are capped by storeSubmit
 * against ParamPref.maxCrashAnnalNum. Tag-11 rows are deduplicated on message and exception name,
 * with ct counting repeats, and are trimmed oldest-first once the summed counts exceed
 * ParamPref.maxExceptionNum. toSaveCV and readRecord map the same column names in both directions,
 * and the incrUploadNum methods delete rows after a fixed number of upload rounds.
 */
package panda0.natalia.crasher.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.conf.ParamPref;

/**
 * 提供采集到的crash保存和返回处理
 */
public class CrashDB {
	   private Context context_;
	   /**
	    * Created once per instance by initDB; methods obtain database handles from it as needed.
	    */
	   private DBHelper db_helper = null;
	   
	   public CrashDB(Context context) {
		   this.context_ = context;
	       initDB();
	   }
	   
	   public void initDB() {
		   // The null check means a second initDB call keeps the existing helper.
		   if (db_helper == null) {

			   db_helper = new DBHelper(context_, "CrashReporter.db", 14);
		   }
	   }
	   
	   /**
	     * 异常表中记录数
	     */
	   public synchronized int excptionSumOfCT() {
	        Cursor cursor = null;
	        SQLiteDatabase db = null;
	        int num = 0;
	        try {
	            db = db_helper.getWritableDatabase();
	            // Sums the ct counters rather than counting rows, so one exception seen three
	            // times contributes 3. An aggregate query returns one row even when no tag-11 rows
	            // exist, in which case the sum is NULL.
	            cursor = db.rawQuery("SELECT sum(ct) FROM crashtable where tag=11", null);
	            if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    num = cursor.getInt(cursor.getColumnIndex("sum(ct)"));
                }
	        } catch (Exception e) {
	        	CrashExceptionHandler.reportException(e);
	        } finally {
	            if (db != null)
	                db.close();
	            if (cursor != null)
	                cursor.close();
	        }

	        return num;
	    }

	/**
	 * Returns true only when a new row is inserted; raising the count of an existing duplicate
	 * leaves the result false.
	 */
	public synchronized boolean storeException(Record info) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues values = null;
		boolean result = false;
		try {
			db = db_helper.getWritableDatabase();
			// ifnull turns a stored NULL into 'null', and String.valueOf turns a null Java field
			// into "null", so a missing message matches a stored missing message.
			cursor = db.rawQuery("SELECT _id FROM crashtable where tag=11 and ifnull(msg,'null')=? and ifnull(et,'null')=?", new String[]{String.valueOf(info.getMessage()), String.valueOf(info.getExceptionName())});
			

			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				// For a duplicate, the count is increased and its time moved to the new timestamp,
				// so oldest-first trimming treats it as recent.
				db.execSQL("update crashtable set ct=ct+1"+" , time=" + info.getTimeStamp()+" where _id=" + cursor.getInt(0));
			}else {
				values = toSaveCV(info);
				long id = db.insert("crashtable", null, values);
				if (id != -1) {
					result = true;
				}
			}
			// Runs after both the insert and the update branch, and removes at most one row per
			// call.
			this.removeOldestException();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (values != null) {
				values.clear();
			}
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private void removeOldestException() {
		// Compares summed counts, so with a limit of 10, one exception seen 11 times already
		// exceeds it. The row with the smallest time is removed, taking column 0 of SELECT * as
		// its id.
		if(this.excptionSumOfCT() > ParamPref.maxExceptionNum(context_)) {
	        SQLiteDatabase db = db_helper.getWritableDatabase();
			Cursor cursor  = db.rawQuery("SELECT * FROM crashtable where tag=11 ORDER BY time ASC", null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				db.execSQL("Delete From crashtable where _id="+id);
			}
			if ( null != cursor ) {
				cursor.close();
			}
			db.close();
		}
	}
	   
	    /**
	     *通过ContentValues保存crash数据
	     */
		public synchronized boolean storeSubmit(Record info) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			ContentValues values = null;
			boolean result = false;
			try {
				db = db_helper.getWritableDatabase();
				cursor = db.rawQuery("SELECT * FROM crashtable where tag=10", null);
				cursor.moveToFirst();
				// The delete happens only on exact equality. With a cap of 5 and 5 tag-10 rows,
				// the first row returned is deleted, and the insert brings the count back to 5.
				// There is no ORDER BY, and if the count already exceeds the cap, nothing is
				// deleted.
				if (cursor.getCount() == ParamPref.maxCrashAnnalNum(context_))
					db.execSQL("Delete From crashtable where _id="+cursor.getInt(0));

				values = toSaveCV(info);
				long id = db.insert("crashtable", null, values);
				if (id != -1) {
					result = true;
				}
			} catch (Exception e) {
				CrashExceptionHandler.reportException(e);
			} finally {
				if (values != null) {
					values.clear();
				}
				if (db != null) {
					db.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			return result;
		}

	    /**
	     *获取所有的异常信息
	     */
	    public List<Record> getAllExceptions() {
	        List<Record> recordArrayList;
	        // Locks the same monitor as the synchronized methods, so reads never interleave with
	        // stores or deletes on this instance.
	        synchronized (this) {
	        Cursor cursor = null;
	        SQLiteDatabase db = null;
	        Record record = null;
	        recordArrayList = new ArrayList<Record>();

	        try {
	            db = db_helper.getWritableDatabase();
	            // Only tag-11 exception rows are read; getAll below returns every row regardless
	            // of tag.
	            cursor = db.rawQuery("SELECT * FROM crashtable where tag=11", null);
	            if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                do {
	                	record = readRecord(cursor);
	                    recordArrayList.add(record);
	                } while (cursor.moveToNext());
	            }
	        } catch (Exception e) {
	        	CrashExceptionHandler.reportException(e);
	        } finally {
	            if (db != null)
	                db.close();
	            if (cursor != null)
	                cursor.close();
	        }
	        }
	        return recordArrayList;
	    }

	    /**
	     *获取所有的数据
	     */
	    public List<Record> getAll() {
	        List<Record> recordArrayList;
	        synchronized (this) {
	        Cursor cursor = null;
	        SQLiteDatabase db = null;
	        Record record = null;

	        recordArrayList = new ArrayList<Record>();
	        try {
	            db = db_helper.getReadableDatabase();
	            cursor = db.rawQuery("SELECT * FROM crashtable",
	                    null);
	            if (cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                do {
	                    record = readRecord(cursor);
	                    recordArrayList.add(record);
	                } while (cursor.moveToNext());
	            }
	        } catch (Exception e) {
	        	CrashExceptionHandler.reportException(e);
	        } finally {
	            if (db != null)
	                db.close();
	            if (cursor != null)
	                cursor.close();
	        }
	        }
	        return recordArrayList;
	    }
	    
	   /**
	     * 从Cursor中解析成Record对象
	     */
	   private Record readRecord(Cursor cursor) {
		   // Columns are looked up by name, so their order in the table does not matter. The uuid
		   // column feeds config, dei feeds appInfo, and crashed_num feeds status.
		   Record info = new Record();

		   info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		   info.setType(cursor.getString(cursor.getColumnIndex("type")));
		   info.setTimeStamp(cursor.getString(cursor.getColumnIndex("time")));
		   info.setTAG(cursor.getString(cursor.getColumnIndex("tag")));
		   info.setAppInfo(cursor.getString(cursor.getColumnIndex("dei")));
		   info.setSdkInfo(cursor.getString(cursor.getColumnIndex("pro")));
		   info.setDeviceStatus(cursor.getString(cursor.getColumnIndex("mach")));
		   info.setBreadcrumbs(cursor.getString(cursor.getColumnIndex("oti")));
		   info.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
		   info.setNetInfo(cursor.getString(cursor.getColumnIndex("nwt")));
		   info.setActivityName(cursor.getString(cursor.getColumnIndex("act")));
		   info.setExceptionName(cursor.getString(cursor.getColumnIndex("et")));
		   info.setLogs(cursor.getString(cursor.getColumnIndex("log")));
		   info.setStackTraces(cursor.getString(cursor.getColumnIndex("csc")));
		   info.setParam(cursor.getString(cursor.getColumnIndex("cpun")));
		   info.setConfig(cursor.getString(cursor.getColumnIndex("uuid")));
		   info.setStatus(cursor.getInt(cursor.getColumnIndex("crashed_num")));//int crashed_num,
		   info.setMaxUploadNum(cursor.getInt(cursor.getColumnIndex("max_upload_num"))); //int max_upload_num
		   info.setCt(cursor.getInt(cursor.getColumnIndex("ct")));//int ct
		   return info;
	   }
	   
	   /**
	     * 清除crash表并重置自增序号（慎用）
	     */
	   public synchronized void clearAndReset() {
		   try {
	           SQLiteDatabase db = db_helper.getReadableDatabase();
	           db.execSQL("delete from crashtable;");
	           // sqlite_sequence is where SQLite keeps AUTOINCREMENT counters; setting seq to 0
	           // makes the next insert receive _id 1 again.
	           db.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
	       } catch (Exception e) {
	    	   CrashExceptionHandler.reportException(e);
	       }
	   }

	
	   /**
	     * 删除异常表中的所有记录（慎用）
	     */
	   public synchronized void delelteAllExcptions() {
	        SQLiteDatabase db = null;
	        try {
	            db = db_helper.getReadableDatabase();
	            db.execSQL("DELETE FROM crashtable where tag=11");
	        } catch (Exception e) {
	        	CrashExceptionHandler.reportException(e);
	        } finally {
	            if (db != null)
	                db.close();
	        }
	    }

	   /**
	     * 递增异常表中记录的上传次数，到最大限制删除
	     */
	    public synchronized void incrUploadNumOfExcptions() {
	        SQLiteDatabase db = null;
	        try {
	            db = db_helper.getReadableDatabase();
	            // Each call counts as one upload round for every exception row.
	            db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1 where tag=11");
	            // The delete has no tag filter, so crash rows already at the limit are removed
	            // too. With a limit of 3, a row starting at 0 is deleted on the third call.
	            db.execSQL("DELETE FROM crashtable where max_upload_num>=" + ParamPref.maxCrashAnnalNum(context_));
	        } catch (Exception e) {
	           CrashExceptionHandler.reportException(e);
	        } finally {
	            if (db != null)
	                db.close();
	        }
	    }
	    
	    /**
	     * 递增所有表记录的上传次数，到最大限制删除
	     */
	    public synchronized void incrUploadNumOfAll() {
	        SQLiteDatabase db = null;
	        try {
	            db = db_helper.getReadableDatabase();
	            // Same round counting as incrUploadNumOfExcptions, but applied to crash and
	            // exception rows alike.
	            db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1");
	            db.execSQL("DELETE FROM crashtable where max_upload_num>=" + ParamPref.maxCrashAnnalNum(context_));
	        } catch (Exception e) {
	        	CrashExceptionHandler.reportException(e);
	        } finally {
	            if (db != null)
	                db.close();
	        }
	    }

	   /**
	     * Record转化成ContentValues保存数据时使用
	     */
	   private ContentValues toSaveCV(Record info) {
	        ContentValues cv = new ContentValues();
	        cv.put("type", info.getType());
	        cv.put("time", info.getTimeStamp());
	        cv.put("tag", info.getTAG());
	        cv.put("dei", info.getAppInfo());
	        cv.put("pro", info.getSdkInfo());
	        cv.put("mach", info.getDeviceStatus());
	        cv.put("oti", info.getBreadcrumbs());
	        cv.put("msg", info.getMessage());
	        cv.put("nwt", info.getNetInfo());
	        cv.put("act", info.getActivityName());
	        cv.put("et", info.getExceptionName());
	        cv.put("log", info.getLogs());
	        cv.put("csc", info.getStackTraces());
	        cv.put("cpun", info.getParam());
	        cv.put("uuid", info.getConfig());
	        cv.put("crashed_num", info.getStatus());//int crashed_num,
	        cv.put("max_upload_num", info.getMaxUploadNum()); //int max_upload_num
	        // A new row always starts with a count of 1, whatever the Record carries;
	        // storeException raises it for each later duplicate.
	        cv.put("ct", 1);//int ct
	        return cv;
	    }
}
