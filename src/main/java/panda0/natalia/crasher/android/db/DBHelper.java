package panda0.natalia.crasher.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import panda0.natalia.crasher.android.CrashExceptionHandler;

/**
 * Opens the crash reporter's SQLite file and creates its crash and startup tables.
 */
public class DBHelper extends SQLiteOpenHelper {
	public DBHelper(Context context, String db_name, int db_version) {
		super(context, db_name, null, db_version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			//crash annal
			db.execSQL("CREATE TABLE IF NOT EXISTS crashtable (" +
					"_id integer primary key autoincrement, " +
					"type varchar(4), " + //crash type
					"time varchar(64), " + //crash time
					"tag varchar(32), " + //crash tag
					"dei text, " + //device info
					"pro varchar(32), " + //process info
					"mach text, " + //machine info
					"oti text, " + //other tag info
					"msg text, " + //exception message
					"nwt varchar(64), " + //network type
					"act varchar(64), " + //last activity
					"et text, " + //last actions
					"log text, " + //last logs
					"csc text, " + //call stack
					"cpun varchar(32), " + //cpu info
					"uuid varchar(128), " + //the crash's unique uid
					"crashed_num integer, " + //crash num
					"max_upload_num integer, " + //upload counter
					"ct integer);");
			//startup annal
			db.execSQL("CREATE TABLE IF NOT EXISTS starttable (" +
					"_id integer primary key autoincrement, " +
					"post text, " + //the startup annal
					"max_upload_num integer);"); //upload counter
		} catch (SQLException e) {
			// A failed create is only reported. The helper still returns a database, and later
			// queries on the missing table fail in their own catch blocks.
			CrashExceptionHandler.reportException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP TABLE IF EXISTS crashtable");
			db.execSQL("DROP TABLE IF EXISTS starttable");
			onCreate(db);
		} catch (SQLException e) {
			CrashExceptionHandler.reportException(e);
		}
	}
}
