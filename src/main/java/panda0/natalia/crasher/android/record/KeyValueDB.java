/*
 * Stores string key/value pairs in a SQLite table through a KVDBHelper, and getInstance hands out
 * one shared instance. Every operation acts on the table named in currTable. That field starts as
 * the KeyValue table and useTable can switch it, so later calls on the shared instance see the
 * switch. Each method opens a database from the helper, runs one query or statement, and closes
 * the cursor and database in finally, so no connection is held between calls. Rows are read by
 * position as id, key and value (columns 0, 1 and 2).
 */
package panda0.natalia.crasher.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class KeyValueDB {

	public static final String Table_KeyValue = "KeyValue";
	
	public static final String Table_pay = "payTable";
	
	private static KeyValueDB instance;
	private Context context_ = null;
	private KVDBHelper db_helper_ = null;
	
	static String TAG = "SdkInvoker";
	private String currTable = Table_KeyValue;

	/**
	 * Creates the instance only on the first call and ignores the context on later calls, so the
	 * first caller's context is the one the helper keeps.
	 */
	public static KeyValueDB getInstance(Context context) {
		if (instance == null)
			instance = new KeyValueDB(context);
		return instance;
	}

	public KeyValueDB(Context context) {

		context_ = context;
		initDB();
	}

	public synchronized void initDB() {
		if (db_helper_ == null) {
			db_helper_ = new KVDBHelper(context_);
		}
	}

	/**
	 * The name is concatenated into the SQL text rather than bound as a parameter, so it must be
	 * an existing table with key and value columns; it stays in effect for all later calls until
	 * changed again.
	 */
	public synchronized void useTable(String currTable) {
		this.currTable = currTable;
	}

	/**
	 * Acts as an upsert: it looks up rows with the key, then either updates their value column or
	 * inserts a new key/value row. It returns false only when an exception was caught, not based
	 * on how many rows changed.
	 */
	public synchronized boolean store(String key, String value) {

		SQLiteDatabase database = null;
		boolean ret = false;
		Cursor cursor = null;
		ContentValues cValue = null;
		try {
			
			Log.i(TAG, "开始存储...");

			database = db_helper_.getWritableDatabase();

			cursor = database.rawQuery("SELECT * FROM " + currTable + " where key = ?",
					new String[] { key });
			cursor.moveToFirst();
			// Because the update filters on key alone, a key stored in several rows has every one
			// of those rows changed.
			if (cursor.getCount() > 0) {

				Log.i(TAG, "update...");
				// 已经存储过这条数据了
				ContentValues values = new ContentValues();
				values.put("value", value);
				database.update(currTable, values, "key = ?", new String[] { key });
				ret = true;

			} else {
				Log.i(TAG, "insert...");

				cValue = new ContentValues();
				cValue.put("key", key);
				cValue.put("value", value);
				database.insert(currTable, null, cValue);

				ret = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if(cursor != null)
				cursor.close();
			if(cValue != null)
				cValue.clear();
			if(database != null)
				database.close();			
		}
		return ret;
	}
	
	/**
	 * An index of -1 deletes the row with the largest _id; any other value is appended as a
	 * literal. For example, 5 gives "Delete From KeyValue where _id=5". Errors are printed and
	 * swallowed.
	 */
	public synchronized void remove(int index){
		SQLiteDatabase db = null;
		String sql = "Delete From " + currTable + " " + "where _id";
		try{
			
			db = db_helper_.getWritableDatabase();
			
			if(index == -1)
				sql += "=(select max(_id) from " + currTable + ")";
			else
				sql += "=" + index;
			
			db.execSQL(sql);
			
		}catch(Exception e){
			
			e.printStackTrace();
			
		}finally{
			if(db != null)
				db.close();
		}
	}
	
	/**
	 * Returns null when no row matches or when an exception is caught. If several rows share the
	 * key, moveToLast makes the last row of the cursor win.
	 */
	public synchronized KVRecord getKVRecord(String key) {

		SQLiteDatabase database = null;
		KVRecord kvRecord = null;
		Cursor cursor = null;

		try {
			
			Log.i(TAG, "开始查询...");

			database = db_helper_.getReadableDatabase();

			cursor = database.rawQuery("SELECT * FROM " + currTable + " where key = ?",
					new String[] { key });

			if (cursor.getCount() > 0) {

				cursor.moveToLast();
				kvRecord = new KVRecord();
				kvRecord.setId(cursor.getInt(0));
				kvRecord.setKey(cursor.getString(1));
				kvRecord.setValue(cursor.getString(2));
				Log.i(TAG, "查询结果     " + kvRecord.toString());

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
			if(database != null)
				database.close();	
		}

		return kvRecord;

	}

	/**
	 * Never returns null: an empty table or a failed query yields an empty list, and rows read
	 * before a failure stay in it.
	 */
	public synchronized List<KVRecord> getAllKVRecord() {// 获取所有内容并返回
		SQLiteDatabase database = null;

		List<KVRecord> recordList = new ArrayList<KVRecord>();
		Cursor cursor = null;
		try {
			
			Log.i(TAG, "开始查询...");

			database = db_helper_.getReadableDatabase();

			cursor = database.rawQuery("SELECT * FROM " + currTable, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					KVRecord kvRecord = new KVRecord();
					kvRecord.setId(cursor.getInt(0));
					kvRecord.setKey(cursor.getString(1));
					kvRecord.setValue(cursor.getString(2));
					Log.i(TAG, "查询结果     " + kvRecord.toString());
					recordList.add(kvRecord);
				}

			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor != null)
				cursor.close();
			if(database != null)
				database.close();	
		}
		return recordList;
	}

}
