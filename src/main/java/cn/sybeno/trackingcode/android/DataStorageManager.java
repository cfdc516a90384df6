/*
 * Keeps unsent records in one SQLite table. Each method is synchronized on the helper, so calls
 * from different threads run one at a time.
 */
package cn.sybeno.trackingcode.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue of records not yet sent, in SQLite: column 0 the id, column 1 the record.
 */
class DataStorageManager extends SQLiteOpenHelper {
	DataStorageManager(Context context) {
		super(context, "sybeno_tracking.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table message (_id integer primary key autoincrement, msg text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	synchronized void insertDatabase(String msg) {
		getWritableDatabase().execSQL("insert into message (msg) values (?)", new Object[] { msg });
	}

	synchronized void deleteDatabase(String msg) {
		// Deletes by text, not by id, so every row holding the same record goes at once.
		getWritableDatabase().execSQL("delete from message where msg = ?", new Object[] { msg });
	}

	/** Every record, oldest first. */
	synchronized Cursor queryDatabase() {
		// The cursor is still open after the lock is released; the caller must close it.
		return getReadableDatabase().rawQuery("select _id, msg from message order by _id", null);
	}
}
