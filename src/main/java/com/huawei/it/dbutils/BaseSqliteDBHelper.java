/*
 * Wraps an SQLiteDBHelper and caches one SQLiteDatabase that both getters hand out and reuse while
 * it stays open. All three methods lock the same instance, and once closeSQLiteDatabase closes the
 * cached handle, the next getter call opens a new one.
 */
package com.huawei.it.dbutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * sqlite辅助类
 * 注意：数据库连接不再需要时必须关闭，以便其他调用者可以重新打开。
 */
public abstract class BaseSqliteDBHelper {

	private SQLiteDBHelper sqliteDBDbHelper;

	private SQLiteDatabase db = null;

	public BaseSqliteDBHelper(Context context) {
		sqliteDBDbHelper = new SQLiteDBHelper(context);
	}

	/**
	 * 返回只读的数据库连接对象{@link SQLiteDatabase}对象。
	 * 
	 * @return {@link SQLiteDatabase}
	 */
	public synchronized SQLiteDatabase getReadableSQLiteDatabase() {
		if (db == null || !db.isOpen()) {
			db = sqliteDBDbHelper.getReadableDatabase();
		}
		return db;
	}

	/**
	 * 返回可写的数据库连接对象
	 * 
	 * @return {@link SQLiteDatabase}
	 */
	public synchronized SQLiteDatabase getWritableSQLiteDatabase() {

		// A cached read-only handle is swapped for a writable one here, while the read getter
		// returns any open handle, writable or not.
		if (db == null || !db.isOpen() || db.isReadOnly()) {
			db =  sqliteDBDbHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void closeSQLiteDatabase() {
		try {
			if (db != null) {
				db.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
