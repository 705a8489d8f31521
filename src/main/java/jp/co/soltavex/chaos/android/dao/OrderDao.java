/*
 * Reads and writes the local orders table through DBHelper, opening a fresh helper for each call
 * and cleaning it up in finally. insertOrder stores completion_flg 0 and either
 * updateOrderComplete overload sets it to 1, so getUncompletedOrder returns the orders still
 * pending. The read methods return null rather than an empty list when no rows match. The write
 * methods run in a transaction and return false on any exception, in which case the change is
 * rolled back.
 */
package jp.co.soltavex.chaos.android.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import jp.co.soltavex.chaos.android.OrderDto;
import jp.co.soltavex.chaos.android.helper.DBHelper;
import jp.co.soltavex.chaos.util.Logger;

public class OrderDao {
	public static final String TABLE_NAME = "orders";
	/**
	 * Column order fixes the cursor indexes 0 to 3 read below, and COLUMNS[3] is the completion
	 * flag used in the where clause.
	 */
	public static String[] COLUMNS = new String[] {
		"_id",
		"order_id",
		"product_id",
		"completion_flg"
	};

	private static final String TAG = UserDao.class.getSimpleName();

	/**
	 * 未完了フラグのORDERを返す
	 */
	public ArrayList<OrderDto> getUncompletedOrder(Context ctx){
		ArrayList<OrderDto> list = null;
		DBHelper mDbHelper = null;
		Cursor c = null;
		try {
			mDbHelper = new DBHelper(ctx, false);
			// Selects rows with completion_flg 0, the value insertOrder writes.
			c = mDbHelper.db.query(
					TABLE_NAME,
					COLUMNS,		//	select
					COLUMNS[3] + " = ? ",	//	where
					new String[] {"0"},			//	?
					null,	//	group by
					null,			//	having
					null			//	order by
					);
			// When no row matches, list stays null, so callers get null and never an empty list.
			if (c != null && c.getCount() > 0) {
				list = new ArrayList<OrderDto>();
				c.moveToFirst();
			    // Walks the rows by count after moveToFirst, advancing once per row.
			    for (int i = 0; i < c.getCount(); i++) {
					OrderDto order = new OrderDto();
		    		// Indexes follow COLUMNS; signedData and signature are not among the selected
		    		// columns and stay null.
		    		order.id = c.getInt(0);
		    		order.orderId = c.getString(1);
		    		order.productId = c.getString(2);
		    		order.completionFlg = c.getInt(3);

		    		list.add(order);
		    		c.moveToNext();
				}
			}
		} catch(Exception e){
			// Exceptions are logged and swallowed, and any rows read before the failure are still
			// returned in list.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(c != null)c.close();
			if (mDbHelper != null) mDbHelper.cleanup();
		}
		return list;
	}

	/**
	 * ORDER一覧取得
	 */
	public ArrayList<OrderDto> getOrderAll(Context ctx) {
		Logger.d("---------- getOrderAll -------", "getOrderAll");
		ArrayList<OrderDto> list = null;
		DBHelper mDbHelper = null;
		Cursor c = null;
		try {
			mDbHelper = new DBHelper(ctx, false);
			c = mDbHelper.db.query(
					TABLE_NAME,
					COLUMNS,		//	select
					null,	//	where
					null,			//	?
					null,	//	group by
					null,			//	having
					null			//	order by
					);
			if (c != null && c.getCount() > 0) {
				list = new ArrayList<OrderDto>();
				c.moveToFirst();
			    for (int i = 0; i < c.getCount(); i++) {
					OrderDto order = new OrderDto();
		    		order.id = c.getInt(0);
		    		order.orderId = c.getString(1);
		    		order.productId = c.getString(2);
		    		order.completionFlg = c.getInt(3);
		    		list.add(order);
					c.moveToNext();
					// Logs each row's fields at debug level after it is added.
					Logger.d("------------- all data !!! ---------", "id:" + order.id + ",orderId:" +
		    				order.orderId + ", productId:" +
					order.productId + ", completionFlg:" + order.completionFlg);
				}
			}
		} catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(c != null)c.close();
			if (mDbHelper != null) mDbHelper.cleanup();
		}
		return list;
	}

	public boolean insertOrder(Context ctx, OrderDto dto){
		DBHelper mDbHelper = null;
		try {
			mDbHelper = new DBHelper(ctx, true);
			// The insert is committed only if setTransactionSuccessful is reached; endTransaction
			// in finally then commits it or rolls it back.
			mDbHelper.db.beginTransaction();
			SQLiteStatement stmt = mDbHelper.db.compileStatement(
					"insert into orders(order_id, product_id, completion_flg) values (?, ?, ?)"
			);
			// bindString throws IllegalArgumentException on a null orderId or productId, which
			// lands in the catch and returns false.
			stmt.bindString(1, dto.orderId);
			stmt.bindString(2, dto.productId);
			// New orders always start uncompleted with flag 0; _id is not supplied here.
			stmt.bindLong(3, 0);
			stmt.executeInsert();

			mDbHelper.db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			// The error is logged and false is returned. Because setTransactionSuccessful was not
			// reached, the insert is rolled back in finally.
			if (e != null) Log.e(this.getClass().getName(), e.getMessage());
			return false;

		} finally {
			// Runs only when the helper was created; if the DBHelper constructor throws, there is
			// nothing to end or clean up.
			if (mDbHelper != null) {
				mDbHelper.db.endTransaction();
				mDbHelper.cleanup();
			}
		}
	}

	/**
	 * ORDERの処理完了を更新
	 */
	public boolean updateOrderComplete(Context ctx, int _id){
		// Marks the row with this primary key complete; an id that matches no row still returns
		// true, because execute reports no row count.
		DBHelper mDbHelper = null;
		try {
			mDbHelper = new DBHelper(ctx, true);
			mDbHelper.db.beginTransaction();
			SQLiteStatement stmt = mDbHelper.db.compileStatement(
					"update orders set completion_flg = ? where _id = ?"
			);
			stmt.bindLong(1, 1);
			stmt.bindLong(2, _id);
			stmt.execute();

			mDbHelper.db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			if (e != null) {
				Log.e(this.getClass().getName(), e.getMessage());
				e.printStackTrace();
			}
			return false;

		} finally {
			if (mDbHelper != null) {
				mDbHelper.db.endTransaction();
				mDbHelper.cleanup();
			}
		}
	}

	/**
	 * Same update keyed by order_id: every row sharing that order id is marked, and a null orderId
	 * makes bindString throw, so false is returned.
	 */
	public boolean updateOrderComplete(Context ctx, String orderId){
		DBHelper mDbHelper = null;
		try {
			mDbHelper = new DBHelper(ctx, true);
			mDbHelper.db.beginTransaction();
			SQLiteStatement stmt = mDbHelper.db.compileStatement(
					"update orders set completion_flg = ? where order_id = ?"
			);
			stmt.bindLong(1, 1);
			stmt.bindString(2, orderId);
			stmt.execute();

			mDbHelper.db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			if (e != null) {
				Log.e(this.getClass().getName(), e.getMessage());
				e.printStackTrace();
			}
			return false;

		} finally {
			if (mDbHelper != null) {
				mDbHelper.db.endTransaction();
				mDbHelper.cleanup();
			}
		}
	}
}
