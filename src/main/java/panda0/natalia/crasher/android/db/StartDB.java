/*
 * Keeps startup records as text in starttable and hands them out as HttpSubmit requests with
 * action "register". It also counts each record's upload attempts and deletes rows whose
 * max_upload_num reaches a ParamPref limit. Every public method is synchronized, opens the
 * database from the single DBHelper and closes it in finally, so calls run one at a time and hold
 * no handle between them. Exceptions go to CrashExceptionHandler and are not rethrown, so callers
 * see false, null, an empty list or nothing.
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
import panda0.natalia.crasher.android.proto.HttpSubmit;

public class StartDB {
	private Context context_ = null;
	private DBHelper db_helper_ = null;

	public StartDB(Context context) {
		context_ = context;
		initDB();
	}

	/**
	 * Builds the helper once. The database is opened, and created or upgraded to version 14, only
	 * on the first get*Database call.
	 */
	public synchronized void initDB() {
		if (db_helper_ == null) {
			db_helper_ = new DBHelper(context_, "CrashReporter.db", 14);
		}
	}

	/**
	 * Returns true once the insert call has run without throwing, and false if opening, querying
	 * or inserting threw. With 50 rows, the row at the cursor's first position (say _id 7) is
	 * deleted before the insert, so the count stays at 50.
	 */
	public synchronized boolean store(String post) {
		Cursor cursor = null;
		ContentValues initialValues = null;
		SQLiteDatabase db = null;
		boolean ret = false;
		try {
			db = this.db_helper_.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			cursor.moveToFirst();
			// drop the oldest record once the table is full
			if (cursor.getCount() == 50) {
				// Column 0 is _id in the starttable schema.
				int nId = cursor.getInt(0);
				db.execSQL("Delete From starttable where _id=" + nId);
			}

			initialValues = new ContentValues();
			initialValues.put("post", post);

			// A new record starts with zero upload attempts.
			initialValues.put("max_upload_num", 0);

			db.insert("starttable", null, initialValues);
			ret = true;
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (initialValues != null) {
				initialValues.clear();
			}

			if (db != null) {
				db.close();
			}
		}

		return ret;
	}

	/**
	 * An item_nid of -1 deletes the row with the largest _id. Any other value deletes that exact
	 * id, and an id that isn't present deletes nothing.
	 */
	public synchronized void remove(int item_nid) {
		SQLiteDatabase db = null;
		try {
			db = this.db_helper_.getWritableDatabase();
			String statement = "";
			if (item_nid == -1) {
				statement = "Delete From starttable where _id";
				statement += "=(select max(_id) from starttable)";
			} else {
				statement = "Delete From starttable where _id";
				statement += "=" + item_nid;
			}
			db.execSQL(statement);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Adds one to the chosen row's counter (-1 picks the largest _id). It then deletes every row,
	 * not only that one, whose counter has reached ParamPref.maxCrashAnnalNum; with a limit of 3,
	 * a row at 2 goes to 3 and is removed.
	 */
	public synchronized void incrUpdloadNumOf(int item_nid) {
		SQLiteDatabase db = null;
		try {
			db = this.db_helper_.getReadableDatabase();
			String statement = "";
			if (item_nid == -1) {
				statement = "update starttable set max_upload_num=max_upload_num+1 where _id";
				statement += "=(select max(_id) from starttable)";
			} else {
				statement = "update starttable set max_upload_num=max_upload_num+1 where _id=" + item_nid;
			}
			db.execSQL(statement);
			statement = "Delete From starttable where max_upload_num>=" + ParamPref.maxCrashAnnalNum(context_);
			db.execSQL(statement);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Builds a submit from the cursor's last row, with the post text in column 1, and leaves the
	 * row in place. Returns null when the table is empty or a step threw.
	 */
	public synchronized HttpSubmit getLastToSubmit() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		HttpSubmit result = null;

		try {
			db = this.db_helper_.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			if (cursor.getCount() > 0) {
				cursor.moveToLast();
				result = new HttpSubmit();
				result.setAction("register");
				result.setPostData(cursor.getString(1));
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}

		return result;
	}

	/**
	 * get all startup records from database as submits.
	 *
	 * @return the submits, one per stored record
	 */
	public synchronized List<HttpSubmit> getAllToSubmit() {
		// Holds one submit per row in cursor order, and stays empty when there are no rows or the
		// query threw.
		List<HttpSubmit> submits = new ArrayList<>();
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			db = this.db_helper_.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM starttable", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				HttpSubmit hpost = null;
				do {
					hpost = new HttpSubmit();
					hpost.setAction("register");
					hpost.setPostData(cursor.getString(1));
					submits.add(hpost);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}

		return submits;
	}

	/**
	 * Deleting the rows leaves the AUTOINCREMENT counter as it was, so the sqlite_sequence update
	 * makes the next inserted _id start again at 1.
	 */
	public synchronized void clearAndReset() {
		SQLiteDatabase db = null;
		try {
			db = this.db_helper_.getReadableDatabase();
			db.execSQL("delete from starttable;");
			db.execSQL("update sqlite_sequence set seq=0 where name='starttable';");
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Adds one to every row's counter, then deletes the rows at or above ParamPref.maxUploadNum,
	 * which is a different limit from the one incrUpdloadNumOf uses.
	 */
	public synchronized void incrUpdloaNumOfAllRecords() {
		SQLiteDatabase db = null;
		try {
			db = this.db_helper_.getReadableDatabase();
			String statement = "update starttable set max_upload_num=max_upload_num+1";
			db.execSQL(statement);
			statement = "delete From starttable where max_upload_num>=" + ParamPref.maxUploadNum(context_);
			db.execSQL(statement);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

}
