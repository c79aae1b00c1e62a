/*
 * Opens the SQLite database "mjet_bktransmission" at schema version 1 and defines its one table,
 * download_info. Each row holds a thread's byte range, its completed size, the url, the save path
 * and a status value. onUpgrade drops the table and builds it again with the same layout, so a
 * version change discards every saved row.
 */
package com.huawei.mjet.request.bktransmission;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DownloadDatabaseHelper extends SQLiteOpenHelper {

	protected DownloadDatabaseHelper(Context context) {
		super(context, "mjet_bktransmission", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// This column list must match the create statement in onUpgrade and the column order
		// DownloadInfoStore uses in its selects and inserts.
		db.execSQL(new StringBuffer("create table download_info").append("(").append("_id").append(" integer")
		.append(" PRIMARY KEY AUTOINCREMENT, ").append("thread_id").append(" integer, ")
		.append("start_pos").append(" integer, ").append("end_pos").append(" integer, ").append("complete_size").append(" integer,").append("url").append(" TEXT,")
		.append("save_path").append(" TEXT,").append("download_status").append(" integer").append(")").toString());
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first means no old row survives the upgrade; the statement below rebuilds an
		// empty table.
		db.execSQL("DROP TABLE IF EXISTS download_info");
		db.execSQL(new StringBuffer("create table download_info").append("(").append("_id").append(" integer")
		.append(" PRIMARY KEY AUTOINCREMENT, ").append("thread_id").append(" integer, ")
		.append("start_pos").append(" integer, ").append("end_pos").append(" integer, ").append("complete_size").append(" integer,").append("url").append(" TEXT,")
		.append("save_path").append(" TEXT,").append("download_status").append(" integer").append(")").toString());
	}
}
