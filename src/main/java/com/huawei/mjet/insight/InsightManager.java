/*
 * Keeps a local SQLite queue of insight strings for later upload. A single shared instance opens
 * the database once, and adding, deleting, batch reads and counting all go through the MPDatabase
 * helper against the one table. Callers obtain it through getInstance, which creates it with the
 * first context passed in.
 */
package com.huawei.mjet.insight;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.mjet.datastorage.MPDatabase;

import java.util.ArrayList;

public class InsightManager extends SQLiteOpenHelper{

	private static InsightManager instance = null;
	public static String DATABASE_NAME = "huawei_mjet_db";
	public final String INSIGHT_TABLE_NAME = "mjet_tb_insight_datas";
	private SQLiteDatabase database;
	private MPDatabase mpDatabase;

	/**
	 * Version 1 is passed to the helper. If opening the database or getting MPDatabase fails, the
	 * error is only printed and the fields stay null.
	 */
	private InsightManager(Context context) {
		super(context, DATABASE_NAME, null, 1);	
		try {
			database = getReadableDatabase();
			mpDatabase = MPDatabase.getInstance();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static InsightManager getInstance(Context context) {
		if (instance == null) {
			instance = new InsightManager(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS "
			+ INSIGHT_TABLE_NAME
			+ " (c_id INTEGER primary key autoincrement,"
			+ "content TEXT"
			+");";

		db.execSQL(sql);		
	}
	/**
	 * Any version change drops the table, so queued rows are discarded rather than migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + INSIGHT_TABLE_NAME);
        onCreate(db);		
	}
	
	public void addItem(String content) {
		InsightItem item = new InsightItem(content);
	    try {
			mpDatabase.insert(database, item, INSIGHT_TABLE_NAME, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The id is turned into a string for the c_id placeholder, so a null id becomes the text
	 * "null".
	 */
	public void deleteItem(Integer itemId) {
		mpDatabase.delete_fav(database, INSIGHT_TABLE_NAME, "c_id=?", new String[]{itemId + ""});
	}
	/**
	 * Returns an empty list when the select throws, so callers can iterate without a null check.
	 */
	public ArrayList selectPatchItems(int items){
		ArrayList<InsightItem> ret = new ArrayList<InsightItem>();
		try {
			ret = mpDatabase.select(database, INSIGHT_TABLE_NAME, InsightItem.class, null, 0, items);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public long countForItems() {
		return mpDatabase.counts(database, INSIGHT_TABLE_NAME, null, null);
	}
}
