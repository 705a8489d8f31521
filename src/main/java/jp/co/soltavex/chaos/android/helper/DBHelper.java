/*
 * Opens chaos.db as soon as it is constructed, readable or writable per the flag, and exposes the
 * handle in the public db field. The first open of a new database runs onCreate, which creates the
 * orders and user tables. cleanup closes both the handle and the helper, so each DAO call pairs
 * one constructor with one cleanup.
 */
package jp.co.soltavex.chaos.android.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database for one DAO call. Call cleanup() when done.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "chaos.db";
	private static final int DB_VERSION = 1;

	public SQLiteDatabase db;

	public DBHelper(Context context, boolean writable) {
		super(context, DB_NAME, null, DB_VERSION);
		db = writable ? getWritableDatabase() : getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table orders (_id integer primary key autoincrement, order_id text, product_id text, completion_flg integer default 0)");
		db.execSQL("create table user (_id integer primary key autoincrement, uuid text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void cleanup() {
		if (db != null) {
			db.close();
			// Nulling db means a second cleanup skips closing the handle again.
			db = null;
		}
		close();
	}
}
