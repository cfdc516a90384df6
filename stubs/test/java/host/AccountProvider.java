/*
 * Stand-in for the account provider (content://com.zenravio.s80.provider_data) of another app:
 * key/value rows in SQLite, columns _id, key, value.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AccountProvider extends ContentProvider {
	private SQLiteOpenHelper db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), "accounts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("create table account (_id integer primary key autoincrement, key text, value text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.getReadableDatabase().query("account", new String[] { "_id", "key", "value" }, selection, args, null, null, "_id");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.getWritableDatabase().insert("account", null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.getWritableDatabase().update("account", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.getWritableDatabase().delete("account", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
