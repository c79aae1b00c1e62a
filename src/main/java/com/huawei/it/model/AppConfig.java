/*
 * Application-wide constants: server and storage paths, message and result codes, and SQLite table
 * names with their create, select, count and update statements. The statements use ? placeholders
 * that callers bind in the order they appear. Three static lists are shared mutable state for the
 * whole process.
 */
package com.huawei.it.model;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {
	public static final String SERVEICE_URL = "http://service.example/m/portal/service/SOAPServlet";
	/**
	 * Evaluated once when the class loads, from the external storage directory at that moment;
	 * ITEM_IAMG and REPORTPATH build on it.
	 */
	public static final String FILEPATH = Environment.getExternalStorageDirectory() + "/SiGMA";
	public static final String ITEM_IAMG = FILEPATH + "/itemImage";
	public static final String REPORTPATH = FILEPATH + "/report";
	public static final String ITEMLIST = "itemlist.txt";
	public static final int SETTING_BACK_LOGIN = 274;
	public static final int SETTING_BACK_MAIN = 273;
	public static final String SITELIST_BROADCAST_ACTION = "com.huawei.sitelist.updateview";
	public static final int MSG_SITYLISTACTIVITY_RESULTCODE = 1;
	public static final int MSG_SITEDOWNLODFRAGMENT_RESULTCODE = 2;
	public static final int MSG_SITYLISTACTIVITY_UPDATEITEM_RESULTCODE = 3;
	public static final int MSG_POST_DN = 5;
	/**
	 * Sent as the Message.what to App's handler both when a raw fix arrives and when an address is
	 * resolved.
	 */
	public static final int LOCATION_RESULT = 833;
	/**
	 * A tab, used as a field separator.
	 */
	public static final String SPLIT_CODE = "\t";

	public static final String DBNAME = "mpod.db";
	public static final int VERSION = 6;
	public static final String Table_ITEM_DETAIL = "item_detail_t";
	public static final String TABLE_SITE_DETAIL = "site_detail_t";
	public static final String TABLE_SYSTEM_DETAIL = "system_detail_t";
	public static final String TABLE_SUBCON_COUNT_DETAIL = "subcon_count_detail_t";
	public static final String TABLE_FILENAME = "filename_t";
	public static final String TABLE_SITE_COUNT_DETAIL = "site_count_detail_t";
	public static final String Table_DOWN_DN = "down_dn_t";
	/**
	 * Not final and never assigned here, so it is null until some caller sets it.
	 */
	public static List<ItemDetails> itemDetails;
	/**
	 * The final modifier fixes only the reference; the contents are shared and mutable from any
	 * thread of the process.
	 */
	public static final List<String> systemItemDownloading = new ArrayList<String>();
	public static final List<SiteCountDetail> historys = new ArrayList<SiteCountDetail>();

	// * 0->下载成功
	// * 1->下载失败
	// * 2->正在下载
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = 1;
	public static final int RESULT_DOWNLOADING = 2;
	public static final int RESULT_TIMEOUT = 3;
	public static final int RESULT_BAD_NETWORK = 4;
	public static final int RESULT_DOWNLOADING_BY_CAMERA = 200;
	public static final int MAX_SIZE = 2000;

	/**
	 * "if not exists" makes a repeated run harmless, but it also leaves an older table's columns
	 * unchanged.
	 */
	public static final String CREATE_TABLE_ITEM = "create table if not exists " + Table_ITEM_DETAIL + " (" + "id                     Integer primary key autoincrement ,"
			+ "item                   Text," + "model_name             Text," + "unit                   Text,"
			+ "description            Text)";

	public static final String CREATE_TABLE_SITE_DETAIL = "create table if not exists "
			+ TABLE_SITE_DETAIL
			+ " ("
			+ "id                     Integer primary key autoincrement,"
			+ "ces_site_id            Text,"
			+ "site_name              Text,"
			+ "site_id                Text,"
			+ "site_status            Integer,"
			+ "project_name           Text,"
			+ "project_code           Text,"
			+ "contract_no            Text,"
			+ "physical_site_code     Text,"
			+ "physical_site_id       Text,"
			+ "address                Text,"
			+ "download_time          Text,"
			+ "is_create              Integer,"
			+ "createby               Text,"
			+ "creation_date          Text,"
			+ "last_update_by         Text,"
			+ "last_update_date       Text)";

	/**
	 * flag and queryFlag are integer columns; this class gives no meaning to their values.
	 */
	public static final String CREATE_TABLE_DOWN_DN = "create table if not exists "
			+ Table_DOWN_DN
			+ " ("
			+ "id                      Integer primary key autoincrement ,"
			+ "project_name            Text,"
			+ "project_code            Text,"
			+ "contract_no             Text,"
			+ "site_id                 Text,"
			+ "ces_site_id             Text,"
			+ "dn_no                   Text,"
			+ "rad                     Text,"
			+ "header_id               Text,"
			+ "inventory_code          Text,"
			+ "flag                    Integer,"
			+ "queryFlag               Integer)";

	public static final String CREATE_TABLE_FILENAME = "create table if not exists " + TABLE_FILENAME
			+ " (id                     Integer primary key autoincrement,"
			+ "subcontractor_no       Text,"
			+ "warehouse_no           Text,"
			+ "date                   Text,"
			+ "createby               Text,"
			+ "creation_date          Text,"
			+ "last_update_by         Text,"
			+ "last_update_date       Text)";

	/**
	 * site_id is the only not-null column, so an insert without it fails; site_detail_t_id links a
	 * row to site_detail_t.id.
	 */
	public static final String CREATE_TABLE_SITE_COUNT_DETAIL = "create table if not exists " + TABLE_SITE_COUNT_DETAIL
			+ " (id                     Integer primary key autoincrement ,"
			+ "site_detail_t_id       Integer,"
			+ "sn                     Text,"
			+ "item                   Text,"
			+ "qty                    Text,"
			+ "model_name             Text,"
			+ "unit                   Text,"
			+ "memo                   Text,"
			+ "site_id                Text not null,"
			+ "countTime              Text," + "description            Text)";

	public static final String CREATE_TABLE_SYSTEM_DETAIL = "create table if not exists " + TABLE_SYSTEM_DETAIL
			+ " (id                     Integer primary key autoincrement,"
			+ "project_name           Text,"
			+ "project_code           Text,"
			+ "contract_no            Text,"
			+ "site_id                Text,"
			+ "download_time          Text,"
			+ "item                   Text,"
			+ "qty                    Text,"
			+ "sn                     Text,"
			+ "ces_site_id            Text,"
			+ "flag              Integer)";

	public static final String CREATE_TABLE_SUBCON_COUNT_DETAIL = "create table if not exists " + TABLE_SUBCON_COUNT_DETAIL
			+ " (id                     Integer primary key autoincrement,"
			+ "contract_no            Text,"
			+ "box_name               Text,"
			+ "c_l                    Text,"
			+ "box_no                 Text,"
			+ "sn                     Text,"
			+ "item                   Text,"
			+ "qty                    Text," + "dn                     Text," + "filename               Text)";

	public static final String QUERY_ITEM_DETAIL_LIST = "select * from " + Table_ITEM_DETAIL;

	/**
	 * Matches item exactly, unlike the next query, which takes a LIKE pattern that the caller must
	 * wrap in % to match substrings.
	 */
	public static final String QUERY_ITEM_DETAIL_LIST_BY_ITEM = "select * from " + Table_ITEM_DETAIL + " where item = ? ";

	public static final String QUERY_ITEM_DETAIL_LIST_LIKE_ITEM = "select * from " + Table_ITEM_DETAIL + " where item like ? ";

	/**
	 * Binds site_id, project_code and is_create, in that order.
	 */
	public static final String QUERY_SITE_DETAIL_BY_CREATE = "select * from " + TABLE_SITE_DETAIL + " where site_id = ? and project_code = ? and is_create = ?";
	/**
	 * SQLite "limit ?,?" takes offset then count, so binding "%A%", 20, 10 returns the 21st to
	 * 30th matching sites.
	 */
	public static final String QUERY_SITE_DETAIL_BY_SITEID_PAGE = "select * from (select * from " + TABLE_SITE_DETAIL + " st where st.site_id like ? ) limit ?,? ;";
	/**
	 * download_time is stored as Text, so "desc" sorts by string comparison; that matches time
	 * order only if every value uses the same fixed-width format.
	 */
	public static final String QUERY_SITE_DETAIL_LIST = "select * from " + TABLE_SITE_DETAIL + " order by download_time desc";

	public static final String QUERY_SITE_DETAIL_LIST_BY_ISCREATE = "select * from " + TABLE_SITE_DETAIL + " where is_create = ? order by download_time desc";

	public static final String QUERY_SITE_DETAIL_BY_SITEID = "select * from " + TABLE_SITE_DETAIL + " where site_id like ?  order by download_time desc";

	public static final String QUERY_SITE_DETAIL_BY_SITEID_AND_ISCREATE = "select * from " + TABLE_SITE_DETAIL
			+ " where site_id like ? and is_create = ? order by download_time desc";

	public static final String QUERY_SITE_DETAIL_BY_SITESTATUS = "select * from " + TABLE_SITE_DETAIL
			+ " where site_status=? order by download_time desc";

	public static final String QUERY_SYSTEM_DETAIL = "select * from " + TABLE_SYSTEM_DETAIL + " where ces_site_id = ? and flag= ?";

	public static final String QUERY_SYSTEM_DETAIL_BY_ITEM = "select * from " + TABLE_SYSTEM_DETAIL + " where ces_site_id = ? and item=?";

	/**
	 * Sorts by flag, then item, and then pages with offset and count bound after ces_site_id.
	 */
	public static final String QUERY_SYSTEM_DETAIL_LIST = "select * from " + TABLE_SYSTEM_DETAIL + " where ces_site_id = ? order by flag asc,item asc Limit ?,?";

	/**
	 * Returns only sites that have no rows in site_count_detail_t and have is_create = 0, paged
	 * like the query above.
	 */
	public static final String QUERY_SITE_DETAIL_BY_SITEID_PAGE_FILTER = "select * from (select * from " + TABLE_SITE_DETAIL
			+ " st where st.site_id not in " + "(select site_id from " + TABLE_SITE_COUNT_DETAIL
			+ " ) and st.is_create = 0 " + "and st.site_id like ? ) Limit ?,?";

	public static final String QUERY_SYSTEM_DETAIL_LIST_BY_MATCHING = "select * from " + TABLE_SYSTEM_DETAIL + " where ces_site_id = ? and item=? order by flag asc,item asc Limit ?,?";

	/**
	 * All four identifiers must match exactly; there are no LIKE patterns here.
	 */
	public static final String QUERY_SITE = "select * from " + TABLE_SITE_DETAIL
			+ " where site_id = ? and project_code = ? and contract_no = ? and physical_site_id = ? ";

	public static final String QUERY_DOWN_DN = "select * from " + Table_DOWN_DN + " where project_code = ? and ces_site_id = ? ";

	public static final String QUERY_SITE_COUNT_DETAIL = "select * from " + TABLE_SITE_COUNT_DETAIL + " where site_detail_t_id = ? and item=?";
	public static final String QUERY_SITE_COUNT_DETAIL_LIST = "select * from " + TABLE_SITE_COUNT_DETAIL + " where site_detail_t_id = ? order by countTime desc";
	/**
	 * Can return the same dn many times, once per stored row for that filename.
	 */
	public static final String QUERY_DN_LIST = "select dn from " + AppConfig.TABLE_SUBCON_COUNT_DETAIL + " where filename = ?";
	public static final String QUERY_SUBCON_COUNT_DETAIL_LIST = "select * from " + AppConfig.TABLE_SUBCON_COUNT_DETAIL + " where filename = ? and dn = ?";

	/**
	 * Returns one row holding a count, which is 0 when no box with that name exists yet for the
	 * filename and dn.
	 */
	public static final String CHECK_SUBCON_COUNT_DETAIL_1 = "select count(1) from " + AppConfig.TABLE_SUBCON_COUNT_DETAIL + " where box_name = ? and filename = ? and dn = ?";

	public static final String CHECK_SUBCON_COUNT_DETAIL_3 = "select count(1) from " + AppConfig.TABLE_SUBCON_COUNT_DETAIL + " where sn = ? and filename = ? and dn = ?";
	/**
	 * Returns one row with the number of filename rows for that subcontractor, warehouse and date.
	 */
	public static final String IS_FILENAME_EXIST = "select count(1) from " + AppConfig.TABLE_FILENAME + " where subcontractor_no = ? and warehouse_no = ? and date = ?";

	/**
	 * Binds last_update_by, last_update_date, then id.
	 */
	public static final String UPDATE_FILENAME = "update " + AppConfig.TABLE_FILENAME + " set last_update_by = ? ," + "last_update_date = ? where id = ?";

}
