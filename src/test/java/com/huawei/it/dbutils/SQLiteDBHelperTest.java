/*
 * Checks that SQLiteDBHelper upgrades an existing version-4 database in place. The test writes
 * mpod.db by hand, with three tables in their older column layouts and a few rows. It marks the
 * file as version 4, closes it, then opens it through the helper. Plain SQL counts then show that
 * the data survived, that the new columns exist and start empty, and that the version is now 6.
 */
package com.huawei.it.dbutils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDBHelperTest {

	/**
	 * Returns the first column of the first row as an int, which suits single count(*) queries.
	 * The cursor is closed in finally even if reading fails.
	 */
	private static int count(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	@Test
	public void aVersion4DatabaseKeepsItsRowsAndGainsTheNewColumns() {
		Context context = RuntimeEnvironment.getApplication();
		// The file is created under the app's database path with the name mpod.db, so the helper
		// is expected to open this same file.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mpod.db"), null);
		old.execSQL("create table subcon_count_detail_t (id Integer primary key autoincrement, contract_no Text,"
				+ " box_name Text, c_l Text, box_no Text, sn Text, item Text, qty Text)");
		old.execSQL("insert into subcon_count_detail_t (box_no, item, qty) values ('B1', '02310ABC', '2')");
		old.execSQL("create table site_count_detail_t (id Integer primary key autoincrement, site_detail_t_id Integer,"
				+ " sn Text, item Text, qty Text, model_name Text, unit Text, memo Text, site_id Text, description Text)");
		old.execSQL("insert into site_count_detail_t (site_detail_t_id, item, qty, site_id) values (1, '04150101', '2.0', 'IST-LTE-0001')");
		old.execSQL("insert into site_count_detail_t (site_detail_t_id, item, qty) values (1, '04150102', '1.0')");
		old.execSQL("create table down_dn_t (id Integer primary key autoincrement, project_name Text, project_code Text,"
				+ " contract_no Text, site_id Text, ces_site_id Text, dn_no Text, rad Text, header_id Text,"
				+ " inventory_code Text, flag Integer)");
		old.execSQL("insert into down_dn_t (project_code, ces_site_id, dn_no, flag) values ('P1', 'C1', 'DN1', 0)");
		// Version 4 is stored in the file so that opening it through the helper starts from that
		// version; the test ends by expecting 6.
		old.setVersion(4);
		old.close();

		SQLiteDatabase db = new SQLiteDBHelper(context).getWritableDatabase();
		// Each query checks that a row survived and also names a column the old schema lacked, so
		// it errors out if that column was not added.
		assertEquals(1, count(db, "select count(*) from subcon_count_detail_t where box_no = 'B1' and filename is null"));
		// Of the two site-count rows inserted above, exactly one is expected to come through with
		// countTime null.
		assertEquals(1, count(db, "select count(*) from site_count_detail_t where countTime is null"));
		assertEquals(1, count(db, "select count(*) from down_dn_t where dn_no = 'DN1' and queryFlag is null"));
		assertEquals(6, db.getVersion());
		db.close();
	}
}
