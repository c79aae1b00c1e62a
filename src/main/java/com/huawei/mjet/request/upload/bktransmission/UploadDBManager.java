/*
 * Keeps a local SQLite table of upload records so that a file can be uploaded in byte ranges and
 * resumed later. A single shared instance opens the database once in its constructor and passes
 * every read and write to an MPDatabase helper. Queries, updates and deletes match rows by file
 * path, service URL, file size and the current user. Updates for a single range also match its
 * start and end positions. getInstance has to run before the record methods, which all use the
 * handle opened there.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.mjet.datastorage.MPDatabase;
import com.huawei.mjet.utility.MPUtility;

import java.util.ArrayList;
import java.util.List;

public final class UploadDBManager extends SQLiteOpenHelper {
	 
	private SQLiteDatabase db;
	private MPDatabase mpDB;
	private Context context;
	
	/*单例模式*/
	public static UploadDBManager uploadDBManager;
	
	/**
	 * Creates the shared instance lazily on the first call; later calls return that instance and
	 * ignore the context they pass.
	 */
	protected static UploadDBManager getInstance(Context context) {
		if (uploadDBManager == null) {
			uploadDBManager = new UploadDBManager(context);
		}
		return uploadDBManager;
	}

	public static final String UPLOADDATA = "mjet_tb_upload_datas";//表名

	private static final String DATABASE_NAME = "huawei_mjet_upload_db"; // 数据库名称
	private static final int DATABASE_VERSION = 1; 				  // 数据库版本
	
	/**创建数据库的SQL语句*/
	private static final String DATABASE_CREATE_UPLOAD_DATA = "create table if not exists "
			+ UPLOADDATA
			+ "(_id integer primary key autoincrement ," 
			+ "filepath TEXT, "//文件路径
			+ "serviceurl TEXT, "//服务地址
			+ "startposition NUMBER, "//起始位置
			+ "endposition NUMBER,"//结束位置
			+ "havereadpoint NUMBER, "//已读位置
			+ "methodname TEXT, "//接口类型
			+ "hw_user_id TEXT, "//用户名
			+ "hw_business_key TEXT,"//业务操作
			+ "hw_system_name TEXT,"//系统名称
			+ "hw_server_name TEXT,"//服务名称
			+ "hw_doc_path TEXT, "
			+ "hw_doc_size TEXT," //文件大小
			+ "hw_doc_name TEXT, "
			+ "hw_doc_type TEXT, "
			+ "upload_status NUMBER,"//文件的上传状态
			+ "hw_doc_id TEXT)";//文件的id

	
	/**
	 * Private, so instances come only from getInstance. If opening the database throws, the
	 * exception is printed and db or mpDB can stay null.
	 */
	private UploadDBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		try{
			this.context = context;
			// Opening the database is what makes SQLiteOpenHelper run onCreate the first time the
			// database file is created.
			db = this.getReadableDatabase();
			this.mpDB = MPDatabase.getInstance();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	 
	/**数据库第一次创建时创建上传记录表*/
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_UPLOAD_DATA);
		
	}
	/**数据库版本升级时，删除原表并新建表*/
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change throws away all saved upload progress, and the table is then
		// recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + UPLOADDATA);
		db.execSQL(DATABASE_CREATE_UPLOAD_DATA);
	}

	/**将文件上传记录添加到本地数据库*/
	public final void addUploadRecord(DocVO doc) {
		try {
			// A null doc is ignored, and insert failures are printed instead of being thrown to
			// the caller.
			if(doc == null) return;
			mpDB.insert(db, doc, UPLOADDATA, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**根据文件路径、服务地址、文件大小和当前用户在数据库表中查询对应的文件上传记录*/
	public final List<DocVO> getUploadRecordList(String file_path, String server_url, String file_size) {
		List<DocVO> result_doc_list = new ArrayList<DocVO>();
		// 自身处理判断
		if (file_path.equals("") || server_url.equals("")) {
			return result_doc_list;
		}
		try {
			// The four placeholders are bound in order to path, URL, size and current user. If the
			// query throws, the empty list created above is returned.
			result_doc_list = mpDB.select(db, UPLOADDATA, DocVO.class,
					"filepath=? and serviceurl=? and hw_doc_size=?" + " and hw_user_id=?",
					new String[] { file_path, server_url, file_size, MPUtility.getCurrentUser(this.context) });
			
			return result_doc_list;
		} catch (Exception e) {
			e.printStackTrace();
			return result_doc_list;
		}
	
	}
	
	/**更新一行数据的上传状态*/
	public final void updateThreadStatus(DocVO doc) {
		if(doc == null) return;
		// Matches one range row by its start and end positions as well as by file and user, and
		// writes only upload_status as text, for example 1 becomes "1".
		mpDB.update(db, 
				UPLOADDATA, 
				"filepath=? and serviceurl=? and startposition=? and endposition=? and hw_doc_size=? and hw_user_id=?",
				new String[] { doc.getFilePath(),
			doc.getServiceURL(),"" + doc.getStartPosition(),"" + doc.getEndPosition(),
					doc.getHw_doc_size(),
					MPUtility.getCurrentUser(this.context) }, 
					new String[]{"upload_status"}, 
					new String[]{doc.getUpload_status() + ""});  
	}
	
	/**更新一行上传记录的某一个值*/
	public final void updateThreadRecord(DocVO doc, String[] keys , String[] values) {
		if(doc == null) return;
		// Matches the same range row as updateThreadStatus, with the arguments in a different
		// order. keys are column names paired by index with values.
		mpDB.update(db, 
				UPLOADDATA, 
				"filepath=? and serviceurl=? and hw_doc_size=? and hw_user_id=? and startposition=? and endposition=?",
				new String[] { doc.getFilePath(),
			doc.getServiceURL(), doc.getHw_doc_size(), MPUtility.getCurrentUser(this.context), "" + doc.getStartPosition(), "" + doc.getEndPosition()}, 
					keys , 
					values);  
	}

	/**
	 * Has no position terms, so the given columns change in every range row of this file for the
	 * current user at once.
	 */
	public final void updateFileRecord(DocVO doc, String[] keys , String[] values) {
		if(doc == null) return;
		mpDB.update(db, 
				UPLOADDATA, 
				"filepath=? and serviceurl=? and hw_doc_size=? and hw_user_id=?",
				new String[] { doc.getFilePath(),
						doc.getServiceURL(), doc.getHw_doc_size(), MPUtility.getCurrentUser(this.context) }, 
					keys , 
					values);  
	}
	/**根据文件路径、服务地址、文件大小和当前用户在数据库表中删除对应的文件上传记录*/
	public final void deleteRecord(String file_path, String server_url, String file_size) {
		// Removes every range row of the file for the current user.
		mpDB.delete_fav(db, UPLOADDATA, 
				"filepath=? and serviceurl=? and hw_doc_size=? and hw_user_id=?",
				new String[] { file_path, server_url, file_size, MPUtility.getCurrentUser(this.context) });
	}

	/**
	 * Package-private count of rows in the upload table that match a where clause supplied by the
	 * caller.
	 */
	final long count(String where, String[] whereArgs) {
		return mpDB.counts(db, UPLOADDATA, where, whereArgs);
	}
}
