/*
 * Creates and migrates the local SQLite file mpod.db at schema version 6 through SQLiteOpenHelper.
 * onCreate builds seven tables with create-if-not-exists. onUpgrade rebuilds chosen tables in
 * steps: copy each into a backup named after the table plus the old version, drop the table,
 * recreate it, copy the rows back, then drop the backup. commonColumns lets two of those copies
 * carry over only the columns that both tables share.
 */
package com.huawei.it.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.it.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * SQLite数据库助手类
 * 
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {
	public static final String TAG = "SQLiteDBHelper";


	public SQLiteDBHelper(Context context) {
		// SQLiteOpenHelper compares 6 with the version stored in the file: it calls onCreate for a
		// new file and onUpgrade when the stored version is lower, so raising this number is what
		// starts a migration.
		super(context, "mpod.db", null, 6);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.d(TAG, "onCreate......................" + db.getVersion());

		// The padding after column names only aligns the text; SQLite ignores the extra
		// whitespace.
		db.execSQL("create table if not exists filename_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement," + "subcontractor_no       "
				+ "Text," + "warehouse_no           " + "Text,"
				+ "date                   " + "Text,"
				+ "createby               " + "Text,"
				+ "creation_date          " + "Text,"
				+ "last_update_by         " + "Text,"
				+ "last_update_date       " + "Text)");
		db.execSQL("create table if not exists subcon_count_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement," + "contract_no            "
				+ "Text," + "box_name               " + "Text,"
				+ "c_l                    " + "Text,"
				+ "box_no                 " + "Text,"
				+ "sn                     " + "Text,"
				+ "item                   " + "Text,"
				+ "qty                    " + "Text,"
				+ "dn                     " + "Text,"
				+ "filename               " + "Text)");
		/**
		 * ces_site_id:ces站点号， physical_site_id：物理站点号, physical_site_code：物理站点代码,
		 * site_status：站点状态
		 * 
		 **/
		db.execSQL("create table if not exists site_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement," + "ces_site_id            "
				+ "Text," + "site_name              " + "Text,"
				+ "site_id                " + "Text,"
				+ "site_status            " + "Integer,"
				+ "project_name           " + "Text,"
				+ "project_code           " + "Text,"
				+ "contract_no            " + "Text,"
				+ "physical_site_code     " + "Text,"
				+ "physical_site_id       " + "Text,"
				+ "address                " + "Text,"
				+ "download_time          " + "Text,"
				+ "is_create              " + "Integer,"
				+ "createby               " + "Text,"
				+ "creation_date          " + "Text,"
				+ "last_update_by         " + "Text,"
				+ "last_update_date       " + "Text)");

		// site_id is declared NOT NULL, so inserts without it are rejected; the upgrade path below
		// keeps this same definition.
		db.execSQL("create table if not exists site_count_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement ," + "site_detail_t_id       "
				+ "Integer," + "sn                     " + "Text,"
				+ "item                   " + "Text,"
				+ "qty                    " + "Text,"
				+ "model_name             " + "Text," + "unit                   "
				+ "Text," + "memo                   " + "Text,"
				+ "site_id                " + "Text not null,"
				+ "countTime              " + "Text,"
				+ "description            " + "Text)");
		// Quantities are stored as Text here and in the count tables, so readers parse them to
		// numbers themselves.
		db.execSQL("create table if not exists system_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement," + "project_name           "
				+ "Text," + "project_code           " + "Text,"
				+ "contract_no            " + "Text," + "site_id                "
				+ "Text," + "download_time          " + "Text,"
				+ "item                   " + "Text," + "qty                    "
				+ "Text," + "sn                     " + "Text,"
				+ "ces_site_id            " + "Text," + "flag              "
				+ "Integer)");

		db.execSQL("create table if not exists item_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement ," + "item                   "
				+ "Text," + "model_name             " + "Text,"
				+ "unit                   " + "Text,"
				+ "description            " + "Text)");

		/**
		 * id:id,header_id:订单表id ,project_name：项目名称,project_code：项目代码
		 * ,contract_no：合同代码, site_id：total站点号，ces_site_id：ces站点号
		 * ,dn_no：出货单号,rad：预计到达现场时间 ,inventory_code：物流中心代码 ,flag：标识 1：登陆的是项目经理或技术经理, 其他则为采购经理登陆
		 */
		db.execSQL("create table if not exists down_dn_t ("
				+ "id                      " + "Integer "
				+ "primary key autoincrement ," + "project_name            "
				+ "Text," + "project_code            " + "Text,"
				+ "contract_no             " + "Text," + "site_id                 "
				+ "Text," + "ces_site_id             " + "Text,"
				+ "dn_no                   " + "Text," + "rad                     "
				+ "Text," + "header_id               " + "Text,"
				+ "inventory_code          " + "Text," + "flag                    "
				+ "Integer," + "queryFlag               " + "Integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The timing is only logged.
		long startTime = System.currentTimeMillis();
		LogUtil.d(TAG, "onUpgrade.........START............." + oldVersion
				+ "<new>" + newVersion);
		// Versions below 5 rebuild subcon_count_detail_t and site_count_detail_t; versions up to 5
		// rebuild down_dn_t. Each branch depends on oldVersion alone.
		if (oldVersion < 5) {
			// Worked cases: upgrading from 3 to 6 runs all three rebuilds in this order, while
			// upgrading from 5 to 6 rebuilds only down_dn_t.
			onUpgradeForFileName(db, oldVersion, newVersion);
			updateSiteCountDetail(db, oldVersion, newVersion);
		}
		if (oldVersion <= 5) {
			updateSiteSign(db, oldVersion, newVersion);
		}
		long endTime = System.currentTimeMillis();
		LogUtil.d(TAG, "onUpgrade.........END.............耗时： "
				+ (endTime - startTime));
	}

	/**
	 * 重建subcon_count_detail_t表并迁移原有数据
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	void onUpgradeForFileName(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping a leftover backup first matters because the create-if-not-exists below would
		// otherwise keep an existing backup and copy its old rows back.
		db.execSQL("DROP TABLE IF EXISTS " + "subcon_count_detail_t"
				+ oldVersion); // 删除old表
		// 创建old表，并将旧数据导入该表
		db.execSQL("create table if not exists " + "subcon_count_detail_t"
				+ oldVersion + " as select * from " + "subcon_count_detail_t");
		db.execSQL("DROP TABLE IF EXISTS " + "subcon_count_detail_t");
		// 创建新表,将old表数据导入新表
		db.execSQL("create table if not exists subcon_count_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement," + "contract_no            "
				+ "Text," + "box_name               " + "Text,"
				+ "c_l                    " + "Text,"
				+ "box_no                 " + "Text,"
				+ "sn                     " + "Text,"
				+ "item                   " + "Text,"
				+ "qty                    " + "Text,"
				+ "dn                     " + "Text,"
				+ "filename               " + "Text)");
		// Only columns present in both the backup and the new table are copied; columns the
		// backup lacks stay NULL.
		String subconCols = commonColumns(db, "subcon_count_detail_t" + oldVersion,
				"subcon_count_detail_t");
		// id is among the shared columns, so row ids stay the same after the rebuild.
		db.execSQL("insert into subcon_count_detail_t (" + subconCols + ") select "
				+ subconCols + " from " + "subcon_count_detail_t" + oldVersion);

		// 删除old表
		db.execSQL("DROP TABLE IF EXISTS " + "subcon_count_detail_t"
				+ oldVersion);
	}

	/**
	 * 更新盘点时间，且修改site_id字段为not null
	 * 
	 * @param db
	 * @param oldV
	 * @param newV
	 */
	private void updateSiteCountDetail(SQLiteDatabase db, int oldV, int newV) {
		LogUtil.d("cc", "oldVersion=" + oldV);
		// 删除old表
		db.execSQL("DROP TABLE IF EXISTS " + "site_count_detail_t"
				+ oldV);
		// The same backup, drop, recreate and copy-back sequence as for subcon_count_detail_t,
		// applied to the count table.
		db.execSQL("create table if not exists "
				+ "site_count_detail_t" + oldV + " as select * from "
				+ "site_count_detail_t");
		// 删除原表

		db.execSQL("DROP TABLE IF EXISTS " + "site_count_detail_t");
		db.execSQL("create table if not exists site_count_detail_t ("
				+ "id                     " + "Integer "
				+ "primary key autoincrement ," + "site_detail_t_id       "
				+ "Integer," + "sn                     " + "Text,"
				+ "item                   " + "Text,"
				+ "qty                    " + "Text,"
				+ "model_name             " + "Text," + "unit                   "
				+ "Text," + "memo                   " + "Text,"
				+ "site_id                " + "Text not null,"
				+ "countTime              " + "Text,"
				+ "description            " + "Text)");
		// 将old表数据导入新表

		String siteCols = commonColumns(db, "site_count_detail_t" + oldV,
				"site_count_detail_t");
		// insert or ignore skips any old row that breaks a rule of the new table, such as a NULL
		// site_id against the NOT NULL column, so such rows are dropped and the upgrade goes on.
		db.execSQL("insert or ignore into " + "site_count_detail_t" + " (" + siteCols
				+ ") select " + siteCols + " from " + "site_count_detail_t" + oldV);

		db.execSQL("DROP TABLE IF EXISTS " + "site_count_detail_t"
				+ oldV);

	}

	private static String commonColumns(SQLiteDatabase db, String from, String to) {
		Set<String> target = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + to + ")", null);
		try {
			while (c.moveToNext()) {
				target.add(c.getString(1).toLowerCase());
			}
		} finally {
			c.close();
		}
		StringBuilder cols = new StringBuilder();
		c = db.rawQuery("PRAGMA table_info(" + from + ")", null);
		try {
			while (c.moveToNext()) {
				String name = c.getString(1);
				if (target.contains(name.toLowerCase())) {
					if (cols.length() > 0) {
						cols.append(',');
					}
					cols.append(name);
				}
			}
		} finally {
			c.close();
		}
		return cols.toString();
	}

	/**
	 * 更新表中的字段信息
	 * 
	 * @param db
	 * @param oldV
	 * @param newV
	 */
	private void updateSiteSign(SQLiteDatabase db, int oldV, int newV) {
		// 删除old表
		db.execSQL("DROP TABLE IF EXISTS " + "down_dn_t" + oldV);
		// Unlike the other rebuilds, rows are copied back with a fixed list of eleven columns.
		// queryFlag is left out and stays NULL, and the backup must hold every listed column for
		// the insert to succeed inside the helper's upgrade transaction.
		db.execSQL("create table if not exists " + "down_dn_t"
				+ oldV + " as select * from " + "down_dn_t");
		// 删除原表

		db.execSQL("DROP TABLE IF EXISTS " + "down_dn_t");
		/**
		 * id:id,header_id:订单表id ,project_name：项目名称,project_code：项目代码
		 * ,contract_no：合同代码, site_id：total站点号，ces_site_id：ces站点号
		 * ,dn_no：出货单号,rad：预计到达现场时间 ,inventory_code：物流中心代码 ,flag：标识 1：登陆的是项目经理或技术经理, 其他则为采购经理登陆
		 */
		db.execSQL("create table if not exists down_dn_t ("
				+ "id                      " + "Integer "
				+ "primary key autoincrement ," + "project_name            "
				+ "Text," + "project_code            " + "Text,"
				+ "contract_no             " + "Text," + "site_id                 "
				+ "Text," + "ces_site_id             " + "Text,"
				+ "dn_no                   " + "Text," + "rad                     "
				+ "Text," + "header_id               " + "Text,"
				+ "inventory_code          " + "Text," + "flag                    "
				+ "Integer," + "queryFlag               " + "Integer)");
		// 创建新表,将old表数据导入新表
		db.execSQL("insert into down_dn_t (id,project_name,project_code,contract_no,site_id,ces_site_id,dn_no,rad,header_id,inventory_code,flag) "
				+ " select id,project_name,project_code,contract_no,site_id,ces_site_id,dn_no,rad,header_id,inventory_code,flag from down_dn_t" + oldV);

		// The backup is dropped only after the copy back, so a failed insert leaves it in place
		// for the transaction to roll back.
		db.execSQL("DROP TABLE IF EXISTS " + "down_dn_t" + oldV);

	}
}
