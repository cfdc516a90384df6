package panda0.natalia.crasher.android.record;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of {@link KeyValueDB}: its two tables, each with _id, key and value in that order.
 */
public class KVDBHelper extends SQLiteOpenHelper {
	public KVDBHelper(Context context) {
		super(context, "KeyValue.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : new String[] { KeyValueDB.Table_KeyValue, KeyValueDB.Table_pay }) {
			db.execSQL("create table " + table + " (_id integer primary key autoincrement, key text, value text)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
