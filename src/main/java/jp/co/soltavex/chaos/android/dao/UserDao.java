/*
 * Reads the newest uuid from the user table through a DBHelper opened read-only for this one call,
 * and closes the cursor and helper in every case.
 */
package jp.co.soltavex.chaos.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import jp.co.soltavex.chaos.android.helper.DBHelper;

/**
 * Access to the user table.
 */
public class UserDao {
	public static final String TABLE_NAME = "user";
	private static final String TAG = UserDao.class.getSimpleName();

	/**
	 * Returns the stored uuid, or null when none is stored.
	 */
	public String getUuid(Context ctx) {
		String uuid = null;
		DBHelper mDbHelper = null;
		Cursor c = null;
		try {
			mDbHelper = new DBHelper(ctx, false);
			// Ordering by _id descending with a limit of 1 returns the last inserted row when
			// several exist.
			c = mDbHelper.db.query(TABLE_NAME, new String[] {"uuid"}, null, null, null, null, "_id desc", "1");
			if (c.moveToFirst()) {
				uuid = c.getString(0);
			}
		} catch (Exception e) {
			// Any failure, including opening the database, is logged and leaves null as the
			// result.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (c != null) c.close();
			if (mDbHelper != null) mDbHelper.cleanup();
		}
		return uuid;
	}
}
