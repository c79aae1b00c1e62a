/*
 * Maps DownloadInfo objects to rows of the download_info table and back, through one shared
 * instance. Callers check isNewUrl before inserting the per-thread rows with saveDownloadInfos.
 * They read rows back with queryByUrl or queryAll, change columns with updateDownloadInfo and
 * remove a url's rows with deleteByUrl. Every data method is synchronized on the single instance,
 * so calls from several download threads run one after another.
 */
package com.huawei.mjet.request.bktransmission;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

final class DownloadInfoStore {
	private DownloadDatabaseHelper dbHelper;
	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static DownloadInfoStore instance;

	private DownloadInfoStore(Context context) {
		dbHelper = new DownloadDatabaseHelper(context);
	}

	/**
	 * The first call's context is the one that builds the helper; later calls get the same store
	 * whatever context they pass.
	 */
	protected static DownloadInfoStore getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadInfoStore(context);
		}
		return instance;
	}

	/**
	 * Returns true when no download record exists yet for the given url.
	 */
	protected synchronized final boolean isNewUrl(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*)  from download_info where url=?", new String[] { url });
		// count(*) always returns exactly one row, so the cursor has a first row even when no
		// record matches.
		cursor.moveToFirst();
		boolean result = cursor.getInt(0) == 0;
		cursor.close();
		return result;
	}

	protected synchronized final void saveDownloadInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (DownloadInfo info : infos) {
			// One insert per DownloadInfo; the values array follows the column list in order, and
			// an empty list writes nothing.
			db.execSQL("insert into download_info(thread_id,start_pos, end_pos,complete_size,url,save_path,download_status) values (?,?,?,?,?,?,?)",
					new Object[] {info.getThreadId(), info.getStartPos(), info.getEndPos(),info.getCompeleteSize(),
							info.getUrl(), info.getSavePath(),info.getDownload_status() });
		}
	}

	protected synchronized final List<DownloadInfo> queryByUrl(String url) {
		List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select thread_id, start_pos, end_pos,complete_size,url,save_path,download_status from download_info where url=?",
				new String[] { url });
		while (cursor.moveToNext()) {
			// Indexes follow the select list, 0 thread_id through 6 download_status, in the order
			// DownloadInfo's constructor takes them; no match gives an empty list.
			downloadInfoList.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4), cursor.getString(5),cursor.getInt(6)));
		}
		cursor.close();
		return downloadInfoList;
	}

	protected synchronized final List<DownloadInfo> queryAll() {
		List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select thread_id, start_pos, end_pos,complete_size,url,save_path,download_status from download_info",
				null);
		while (cursor.moveToNext()) {
			// Same index order as queryByUrl; this reads every row, whatever its url.
			DownloadInfo downloadInfo = new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4), cursor.getString(5),cursor.getInt(6));
			downloadInfoList.add(downloadInfo);
		}
		cursor.close();
		return downloadInfoList;
	}

	/**
	 * Updates the given columns; nothing is written when keys and values differ in length.
	 */
	protected synchronized final void updateDownloadInfo(String whereClause, String[] whereArgs, String[] key, Object[] value) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// key and value are parallel arrays, e.g. key {"complete_size", "download_status"} with
		// value {512, 1} sets those two columns on the matching rows.
		int len = key.length;
		if (len == value.length) {
			for (int i = 0; i < len; i++) {
				// Only Integer, String, Boolean and Long values are copied; a null or a value of
				// another type leaves its column out of the update.
				if (value[i] instanceof Integer) {
					values.put(key[i], (Integer) value[i]);
				} else if (value[i] instanceof String) {
					values.put(key[i], (String) value[i]);
				} else if (value[i] instanceof Boolean) {
					values.put(key[i], (Boolean) value[i]);
				} else if (value[i] instanceof Long) {
					values.put(key[i], (Long) value[i]);
				}
			}
			// whereClause and whereArgs go to update unchanged, so a null whereClause updates
			// every row.
			db.update("download_info", values, whereClause, whereArgs);
		}
	}

	protected synchronized final void deleteByUrl(String url) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes all rows stored for the url, i.e. every thread range of that download.
		db.delete("download_info", "url=?", new String[] { url });
	}
}
