package com.huawei.it.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.it.model.DownLoadDN;
import com.huawei.it.model.FileName;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SubconCountDetail;
import com.huawei.it.model.SystemItemDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLiteDBManipulator {
	public static SQLiteDBManipulator sQLiteDBManipulator = null;
	
	/**
	 * Database for the call in progress. Each method reassigns it from the helper and closes it
	 * before returning, so it holds no open connection between calls, and a nested call replaces
	 * the outer call's value.
	 */
	public SQLiteDatabase db = null;
	private SQLiteDBHelper sqliteDBDbHelper = null;
	/**
	 * Shared result cursor. Query methods store their cursor here so that getSiteDetail can read
	 * the current row; a later call overwrites it.
	 */
	private Cursor cursor = null;
	
	
	public static final String TAG = "SQLiteDBManipulator";
		
	/**
	 * Only builds the open helper; the database itself is opened lazily by getReadableDatabase or
	 * getWritableDatabase inside each method.
	 */
	public SQLiteDBManipulator(Context context) {
		sqliteDBDbHelper = new SQLiteDBHelper(context);
	}
	
	
	/**
	 * Counts filename_t rows that share subcontractor, warehouse and date with the argument and
	 * reports whether at least one exists.
	 */
	public boolean isFileNameExist(FileName fileName){
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			int count = 0;
			// count(1) always yields exactly one row, so moveToFirst succeeds and a missing file
			// gives count 0 rather than an empty cursor.
			String sql = "select count(1) from filename_t where subcontractor_no = ? and warehouse_no = ? and date = ?";
			cursor = db.rawQuery(sql, new String[]{fileName.getSubContractor(),fileName.getWareHouse(),fileName.getDate()});
			if(cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
			cursor.close();
			return count >=1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only after an exception was caught, so a failed lookup reads the same as "not
		// present".
		return false;
	}
	
	/**
	 * Inserts one filename_t row from the model's seven fields. SQLiteDatabase.insert returns -1
	 * on a constraint failure instead of throwing, so true here means no SQLException escaped, not
	 * that a row was confirmed written.
	 */
	public boolean saveFileName(FileName fileName) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("subcontractor_no", fileName.getSubContractor());
			contentValues.put("warehouse_no", fileName.getWareHouse());
			contentValues.put("date", fileName.getDate());
			contentValues.put("createby", fileName.getCreateBy());
			contentValues.put("creation_date", fileName.getCreationDate());
			contentValues.put("last_update_by", fileName.getLastUpdateBy());
			contentValues.put("last_update_date", fileName.getLastUpdateDate());
			db.insert("filename_t", null, contentValues);
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Touches only the last-update columns of the rows matching subcontractor, warehouse and date;
	 * the other fields of the argument are used as the key or ignored. A key that matches no row
	 * still returns true, because update then returns 0 without throwing.
	 */
	public boolean updateFileName(FileName fileName){
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("last_update_by",fileName.getLastUpdateBy());
			contentValues.put("last_update_date", fileName.getLastUpdateDate());
			   
			db.update("filename_t",contentValues,"subcontractor_no = ? and warehouse_no = ? and date = ?",
					new String[]{fileName.getSubContractor(),fileName.getWareHouse(),fileName.getDate()});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Removes every filename_t row with this subcontractor, warehouse and date; zero matches still
	 * returns true. Subcontractor count rows are not touched here; deleteSubconCount removes those
	 * by file name.
	 */
	public boolean deleteFileName(String subContractor,String wareHouse,String date){
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			db.delete("filename_t","subcontractor_no = ? and warehouse_no = ? and date = ?",new String[]{subContractor,wareHouse,date});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Returns all file rows with the most recently updated first. Only id, subcontractor,
	 * warehouse and date are copied into each object, so the create and update fields of the
	 * results stay unset.
	 */
	public List<FileName> queryFileNameList(){
		List<FileName> fileNameList = new ArrayList<FileName>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			cursor = db.query("filename_t", null, null, null, null, null, "last_update_date desc");
			if(cursor.moveToFirst()){
				do{
					FileName fileName = new FileName();
					int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					String subContractor = cursor.getString(cursor.getColumnIndexOrThrow("subcontractor_no"));
					String wareHouse = cursor.getString(cursor.getColumnIndexOrThrow("warehouse_no"));
					String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
					
					fileName.setId(id);
					fileName.setSubContractor(subContractor);
					fileName.setWareHouse(wareHouse);
					fileName.setDate(date);
					fileNameList.add(fileName);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}		
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileNameList;
	}
	
	
	/**
	 * Deletes every subcontractor count row stored under this file name, across all dn values.
	 */
	public boolean deleteSubconCount(String fileName){
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			db.delete("subcon_count_detail_t", "filename = ?",new String[]{fileName});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public boolean deleteSubconCountByDN(String dn, String fileName){
		// Removes the rows with this dn in the given file.
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			db.delete("subcon_count_detail_t", "dn = ? and filename = ?",new String[]{dn,fileName});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Only the id of the argument is used; its other fields play no part in choosing the row.
	 */
	public boolean deleteSubconCountByAll(SubconCountDetail subconCountDetail){
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			db.delete("subcon_count_detail_t", "id = ?",new String[]{String.valueOf(subconCountDetail.getId())});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Inserts one count row. The filename and dn written here are the two values that the query,
	 * dn-list and delete methods later match on.
	 */
	public boolean saveSubconCountDetail(SubconCountDetail subconCountDetail) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("contract_no", subconCountDetail.getContractNo());
			contentValues.put("box_name", subconCountDetail.getBoxName());
			contentValues.put("c_l", subconCountDetail.getCl());
			contentValues.put("box_no", subconCountDetail.getBoxNo());
			contentValues.put("sn", subconCountDetail.getSn());
			contentValues.put("item", subconCountDetail.getItem());
			contentValues.put("qty", subconCountDetail.getQty());
			contentValues.put("dn", subconCountDetail.getDn());
			contentValues.put("filename", subconCountDetail.getFileName());
			db.insert("subcon_count_detail_t", null, contentValues);
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public List<SubconCountDetail> querySubconCountDetailList(String fileName,String dn){
		List<SubconCountDetail> subconList = new ArrayList<SubconCountDetail>();
		// A null file name or dn returns the empty list without opening the database.
		if(fileName == null || dn == null) return subconList;
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			String sql = "select * from subcon_count_detail_t where filename = ? and dn = ?";
			cursor = db.rawQuery(sql, new String[]{fileName,dn});
			if(cursor.moveToFirst()){
				do{
					int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					String contractNo = cursor.getString(cursor.getColumnIndexOrThrow("contract_no"));
					String boxName = cursor.getString(cursor.getColumnIndexOrThrow("box_name"));
					String cl = cursor.getString(cursor.getColumnIndexOrThrow("c_l"));
					String boxNo = cursor.getString(cursor.getColumnIndexOrThrow("box_no"));
					String sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
					String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
					String qty = cursor.getString(cursor.getColumnIndexOrThrow("qty"));
					
					SubconCountDetail subconCountDetail = new SubconCountDetail();
					subconCountDetail.setId(id);
					subconCountDetail.setContractNo(contractNo);
					subconCountDetail.setBoxName(boxName);
					subconCountDetail.setCl(cl);
					subconCountDetail.setBoxNo(boxNo);
					subconCountDetail.setSn(sn);
					subconCountDetail.setItem(item);
					subconCountDetail.setQty(qty);
					// dn and file name are set from the arguments, which equal the row's values
					// because the where clause matched on them.
					subconCountDetail.setDn(dn);
					subconCountDetail.setFileName(fileName);
					subconList.add(subconCountDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return subconList;
	}
	
	/**
	 * Groups count rows by dn for one file. A dn with no rows gets no key at all, so for dnList
	 * [A, B] where only A has rows the map holds just A. A dn listed twice is queried twice and
	 * the second put replaces the first under the same key.
	 */
	public HashMap<String,List<SubconCountDetail>> querySubconCountDetailList(String fileName,List<String> dnList){
		HashMap<String,List<SubconCountDetail>> main_childSouce = new HashMap<String, List<SubconCountDetail>>();
		if(fileName == null || dnList == null) return main_childSouce;
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			// One statement text is reused for every dn; only the bound values change per loop
			// turn.
			String sql = "select * from subcon_count_detail_t where filename = ? and dn = ?";
			
			for(String dn : dnList){
				cursor = db.rawQuery(sql, new String[]{fileName,dn});
				if(cursor.moveToFirst()){
					List<SubconCountDetail> subconList = new ArrayList<SubconCountDetail>();
					
					do{
						int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
						String contractNo = cursor.getString(cursor.getColumnIndexOrThrow("contract_no"));
						String boxName = cursor.getString(cursor.getColumnIndexOrThrow("box_name"));
						String cl = cursor.getString(cursor.getColumnIndexOrThrow("c_l"));
						String boxNo = cursor.getString(cursor.getColumnIndexOrThrow("box_no"));
						String sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
						String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
						String qty = cursor.getString(cursor.getColumnIndexOrThrow("qty"));
						
						SubconCountDetail subconCountDetail = new SubconCountDetail();
						subconCountDetail.setId(id);
						subconCountDetail.setContractNo(contractNo);
						subconCountDetail.setBoxName(boxName);
						subconCountDetail.setCl(cl);
						subconCountDetail.setBoxNo(boxNo);
						subconCountDetail.setSn(sn);
						subconCountDetail.setItem(item);
						subconCountDetail.setQty(qty);
						subconCountDetail.setDn(dn);
						subconCountDetail.setFileName(fileName);
						subconList.add(subconCountDetail);
					}while (cursor.moveToNext());
					main_childSouce.put(dn, subconList);
				}	
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return main_childSouce;
	}
	
	/**
	 * Collects the distinct dn values of one file in order of first appearance, so rows A, B, A
	 * give [A, B]. The contains check scans the list each time, so cost grows with the square of
	 * the row count.
	 */
	public List<String> queryDNList(String fileName){
		List<String> dnList = new ArrayList<String>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			String sql = "select dn from subcon_count_detail_t where filename = ?";
			cursor = db.rawQuery(sql, new String[]{fileName});
			if(cursor.moveToFirst()){
				do{
				
					String dn = cursor.getString(cursor.getColumnIndexOrThrow("dn"));
					if(!dnList.contains(dn)){
						dnList.add(dn);
					}
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dnList;
	}
	
	/*检查 box_name 或 sn 是否已存在：box_name 重复返回 1，sn 重复返回 3，否则返回 0*/
	public int checkSubconCountDetailFormat(String boxName,String sn,String filename,String dn){
		int type = 0;
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			int count = 0;
			// Both checks are scoped to the same file and dn; a null boxName or sn skips that
			// check entirely.
			if(boxName != null){
				String sql = "select count(1) from subcon_count_detail_t where box_name = ? and filename = ? and dn = ?";
				cursor = db.rawQuery(sql, new String[] { boxName, filename, dn });
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
				if(count >= 1){
					type = 1;
				}
			}
			// The sn check runs second and overwrites the result, so when both the box name and
			// the sn are duplicates the method returns 3; only a box duplicate gives 1.
			if(sn != null){
				String sql = "select count(1) from subcon_count_detail_t where sn = ? and filename = ? and dn = ?";
				cursor = db.rawQuery(sql, new String[]{sn,filename,dn});
				// Reset so the box-name count cannot carry over into the sn decision when the sn
				// query returns no row.
				count = 0;
				if(cursor.moveToFirst()){
					count = cursor.getInt(0);
				}
				cursor.close();
				if(count >= 1){
					type = 3;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return type;
	}
	
	/**
	 * The existing-site lookup uses site_id, project_code, contract_no and physical_site_id
	 * together. QuerySite opens and closes the database itself, which is why it runs before this
	 * method opens the writable database.
	 */
	public boolean saveSite(SiteDetail siteDetail) {
		/*已存在相同站点时直接返回 true*/
		if(QuerySite(siteDetail.getSiteId(), siteDetail.getProjectCode(), siteDetail.getContractNo(), siteDetail.getPhysicalSiteId()) != null){
			return true;
		}
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put("project_name", siteDetail.getProjectName());
			contentValues.put("project_code", siteDetail.getProjectCode());
			contentValues.put("contract_no", siteDetail.getContractNo());
			contentValues.put("site_id", siteDetail.getSiteId());
			contentValues.put("site_name", siteDetail.getSiteName());
			contentValues.put("physical_site_code", siteDetail.getPhysicalSiteCode());
			contentValues.put("physical_site_id", siteDetail.getPhysicalSiteId());
			contentValues.put("address", siteDetail.getAddress());
			contentValues.put("site_status", siteDetail.getSiteStatus());
			contentValues.put("download_time", siteDetail.getDownloadTime());
			contentValues.put("ces_site_id", siteDetail.getCesSiteId());
			contentValues.put("is_create", siteDetail.getIsCreated());
			contentValues.put("createby", siteDetail.getCreateBy());
			contentValues.put("creation_date", siteDetail.getCreationDate());
			contentValues.put("last_update_by", siteDetail.getLastUpdateBy());
			contentValues.put("last_update_date", siteDetail.getLastUpdateDate());
			db.insert("site_detail_t", null, contentValues);
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Writes only site_status, choosing the row by the id carried inside the argument.
	 */
	public void updateSiteDetailById(SiteDetail siteDetail){
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("site_status", siteDetail.getSiteStatus());
			db.update("site_detail_t", contentValues, "id = ?", new String[]{String.valueOf(siteDetail.getId())});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Overwrites every stored column of the row with the given id; the id inside siteDetail is not
	 * used, so the explicit id decides which row changes.
	 */
	public void updateSiteDetailById(int id,SiteDetail siteDetail){
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("project_name", siteDetail.getProjectName());
				contentValues.put("project_code", siteDetail.getProjectCode());
				contentValues.put("contract_no", siteDetail.getContractNo());
				contentValues.put("site_id", siteDetail.getSiteId());
				contentValues.put("site_name", siteDetail.getSiteName());
				contentValues.put("physical_site_code", siteDetail.getPhysicalSiteCode());
				contentValues.put("physical_site_id", siteDetail.getPhysicalSiteId());
				contentValues.put("address", siteDetail.getAddress());
				contentValues.put("site_status", siteDetail.getSiteStatus());
				contentValues.put("download_time", siteDetail.getDownloadTime());
				contentValues.put("ces_site_id", siteDetail.getCesSiteId());
				contentValues.put("is_create", siteDetail.getIsCreated());
				contentValues.put("createby", siteDetail.getCreateBy());
				contentValues.put("creation_date", siteDetail.getCreationDate());
				contentValues.put("last_update_by", siteDetail.getLastUpdateBy());
				contentValues.put("last_update_date", siteDetail.getLastUpdateDate());
			
			db.update("site_detail_t", contentValues, "id = ?", new String[]{String.valueOf(id)});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true when the counted set of site rows is non-empty and false when it is empty or
	 * when any exception is caught.
	 */
	public boolean isHasSite(boolean isCreate){
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			int count = 0;
			String sql = "select count(1) from site_detail_t";
			if(isCreate){
				sql += " where is_create = ?";
				cursor = db.rawQuery(sql, new String[]{isCreate?"0":"0"});
			}else{
				// Without the flag the count covers every row in site_detail_t.
				cursor = db.rawQuery(sql, null);
			}
			if(cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
			cursor.close();
			return count != 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/*所有站点的 site_status 均为 3 时返回 true*/
	public boolean isSubmitOver(){
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			int count = 0;
			// An empty table gives count 0 and therefore true. Rows whose site_status is NULL are
			// not counted, because a != comparison with NULL is never true in SQL.
			String sql = "select count(1) from site_detail_t where site_status != ?";
			cursor = db.rawQuery(sql, new String[]{"3"});
			if(cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
			cursor.close();
			return count == 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when an exception was caught, so a failed check answers "not finished".
		return false;
	}
	
	/**
	 * Matches on four columns and maps only the first matching row; returns null when nothing
	 * matches or when a SQLException is caught.
	 */
	public SiteDetail QuerySite(String site_id,String project_code,String contractNo,String physicalSiteId){
		SiteDetail siteDetail = null;
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			
			String sql = "select * from site_detail_t where site_id = ? and project_code = ? and contract_no = ? and physical_site_id = ? ";
			cursor = db.rawQuery(sql, new String[]{site_id,project_code,contractNo,physicalSiteId});
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				String projectName = cursor.getString(cursor.getColumnIndexOrThrow("project_name"));
				String projectCode = cursor.getString(cursor.getColumnIndexOrThrow("project_code"));
				String contractNo1 = cursor.getString(cursor.getColumnIndexOrThrow("contract_no"));
				String siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
				String siteName = cursor.getString(cursor.getColumnIndexOrThrow("site_name"));
				String physicalSiteCode = cursor.getString(cursor.getColumnIndexOrThrow("physical_site_code"));
				String physicalSiteId1 = cursor.getString(cursor.getColumnIndexOrThrow("physical_site_id"));
				
				String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
				int siteStatus = cursor.getInt(cursor.getColumnIndexOrThrow("site_status"));
				String downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("download_time"));
				String cesSiteId = cursor.getString(cursor.getColumnIndexOrThrow("ces_site_id"));
				int isCreated = cursor.getInt(cursor.getColumnIndexOrThrow("is_create"));
				String createBy = cursor.getString(cursor.getColumnIndexOrThrow("createby"));
				String createDate = cursor.getString(cursor.getColumnIndexOrThrow("creation_date"));
				String lastUpdateBy = cursor.getString(cursor.getColumnIndexOrThrow("last_update_by"));
				String lastUpdateDate = cursor.getString(cursor.getColumnIndexOrThrow("last_update_date"));
				
				siteDetail = new SiteDetail();
				siteDetail.setId(id);
				siteDetail.setProjectName(projectName);
				siteDetail.setProjectCode(projectCode);
				siteDetail.setContractNo(contractNo1);
				siteDetail.setSiteId(siteId);
				siteDetail.setSiteName(siteName);
				siteDetail.setPhysicalSiteCode(physicalSiteCode);
				siteDetail.setPhysicalSiteId(physicalSiteId1);
				siteDetail.setAddress(address);
				siteDetail.setSiteStatus(siteStatus);
				siteDetail.setDownloadTime(downloadTime);
				siteDetail.setCesSiteId(cesSiteId);
				siteDetail.setIsCreated(isCreated);
				siteDetail.setCreateBy(createBy);
				siteDetail.setCreationDate(createDate);
				siteDetail.setLastUpdateBy(lastUpdateBy);
				siteDetail.setLastUpdateDate(lastUpdateDate);
				
			}else{
				
				if(cursor != null){
					cursor.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetail;
	}
	
	/**
	 * With a null site_id every site is returned, newest download_time first; otherwise only sites
	 * whose site_id contains the text.
	 */
	public List<SiteDetail> querySiteList(String site_id){
		List<SiteDetail> siteDetailList = new ArrayList<SiteDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			if(site_id == null){
				String sql = "select * from site_detail_t order by download_time desc";
				cursor = db.rawQuery(sql, null);
			}else{
				String sql = "select * from site_detail_t where site_id like ? ";
				sql += " order by download_time desc";
				// Wrapping in % makes a substring match, so "12" finds "A123". SQLite's LIKE
				// ignores case for ASCII letters, and any % or _ inside the input also act as
				// wildcards.
				site_id = "%" + site_id + "%";
				cursor = db.rawQuery(sql, new String[]{String.valueOf(site_id)});
			}
			
			if(cursor.moveToFirst()){
				do{
					SiteDetail siteDetail = getSiteDetail();
					siteDetailList.add(siteDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetailList;
	}
	
	/**
	 * Same search as the one-argument version, further restricted to sites whose is_create equals
	 * the flag.
	 */
	public List<SiteDetail> querySiteList(String site_id,boolean isCreate){
		List<SiteDetail> siteDetailList = new ArrayList<SiteDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			if(site_id == null){
				String sql = "select * from site_detail_t where is_create = ? order by download_time desc";
				// The boolean is bound as "1" for true and "0" for false, the same encoding
				// querySiteByCreated uses for created sites.
				cursor = db.rawQuery(sql, new String[]{isCreate?"1":"0"});
			}else{
				String sql = "select * from site_detail_t where site_id like ? and is_create = ? order by download_time desc";
				site_id = "%" + site_id + "%";
				cursor = db.rawQuery(sql, new String[]{String.valueOf(site_id),isCreate?"1":"0"});
			}
			
			if(cursor.moveToFirst()){
				do{
					SiteDetail siteDetail = getSiteDetail();
					siteDetailList.add(siteDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetailList;
	}
	
	/**
	 * Returns the sites with exactly this status, newest download_time first; the int is bound as
	 * text.
	 */
	public List<SiteDetail> querySiteList(int status){
		List<SiteDetail> siteDetailList = new ArrayList<SiteDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			String sql = "select * from site_detail_t where site_status=? order by download_time desc";
		
			cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});
			
			if(cursor.moveToFirst()){
				do{
					SiteDetail siteDetail = getSiteDetail();
					siteDetailList.add(siteDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetailList;
	}
	
	/**
	 * One page of the sites whose site_id contains the text, with no sort order applied.
	 */
	public List<SiteDetail> querySiteListByPage(String site_id,int startIndexw,int pageSize){
		List<SiteDetail> siteDetailList = new ArrayList<SiteDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			
			// SQLite reads LIMIT a,b as offset a and count b, so startIndexw 20 with pageSize 10
			// returns the 21st to 30th matching rows.
			String sql = "select * from (select * from site_detail_t st where st.site_id like ? ) limit ?,? ;";
			site_id = "%" + site_id + "%";
			cursor = db.rawQuery(sql, new String[]{site_id,String.valueOf(startIndexw),String.valueOf(pageSize)});
			
			if(cursor.moveToFirst()){
				do{
					SiteDetail siteDetail = getSiteDetail();
					siteDetailList.add(siteDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetailList;
	}
	
	/*分页查询未创建且没有盈点记录的站点*/
	public List<SiteDetail> querySiteListByPageAndFilter(String site_id,int startIndexw,int pageSize){
		List<SiteDetail> siteDetailList = new ArrayList<SiteDetail>();
		
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			
			// Keeps only sites with is_create 0 whose site_id never occurs in site_count_detail_t
			// and contains the search text. If any count row has a NULL site_id, the NOT IN test
			// can never be true and every page comes back empty.
			String sql = "select * from (select * from site_detail_t st where st.site_id not in (select site_id from site_count_detail_t ) and st.is_create = 0 and st.site_id like ? ) Limit ?,?";
			site_id = "%" + site_id + "%";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(site_id),String.valueOf(startIndexw),String.valueOf(pageSize)});
			
			if(cursor.moveToFirst()){
				do{
					SiteDetail siteDetail = getSiteDetail();
					siteDetailList.add(siteDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetailList;
	}
	
	public List<SiteDetail> querySiteByCreated(String site_id,String project_code){
		List<SiteDetail> siteDetailList = new ArrayList<SiteDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			
			String sql = "select * from site_detail_t where site_id = ? and project_code = ? and is_create = ?";
			// A null project code is bound as the empty string, so it finds only sites stored with
			// an empty project code; is_create must be 1.
			cursor = db.rawQuery(sql, new String[]{site_id,project_code == null ? "":project_code,"1"});
			
			if(cursor.moveToFirst()){
				do{
					SiteDetail siteDetail = getSiteDetail();
					siteDetailList.add(siteDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetailList;
	}
	
	/**
	 * Matches five columns; the loop maps every matching row and keeps the last one, and returns
	 * null when none match. The database is opened before the try, so a failure to open it
	 * propagates to the caller.
	 */
	public SiteDetail querySiteDetial(SiteDetail site){
		SiteDetail siteDetail = null;
		String sql = "select * from site_detail_t where site_id = ? and project_code = ? and contract_no = ?  and physical_site_code=? and ces_site_id=?";
		db = sqliteDBDbHelper.getReadableDatabase();
		try {
			cursor = db.rawQuery(sql, new String[]{site.getSiteId(),site.getProjectCode(),site.getContractNo(),site.getPhysicalSiteCode(),site.getCesSiteId()});
			while (cursor.moveToNext()) {
				siteDetail = getSiteDetail();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if(db != null){
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteDetail;
	}
	
	/**
	 * Maps the row the shared cursor currently points at into a SiteDetail. The caller must have
	 * positioned the cursor on a site_detail_t row; a missing column makes getColumnIndexOrThrow
	 * throw IllegalArgumentException.
	 */
	private SiteDetail getSiteDetail() {
		int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		String projectName = cursor.getString(cursor.getColumnIndexOrThrow("project_name"));
		String projectCode = cursor.getString(cursor.getColumnIndexOrThrow("project_code"));
		String contractNo = cursor.getString(cursor.getColumnIndexOrThrow("contract_no"));
		String siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
		String siteName = cursor.getString(cursor.getColumnIndexOrThrow("site_name"));
		String physicalSiteCode = cursor.getString(cursor.getColumnIndexOrThrow("physical_site_code"));
		String physicalSiteId = cursor.getString(cursor.getColumnIndexOrThrow("physical_site_id"));
		
		String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
		int siteStatus = cursor.getInt(cursor.getColumnIndexOrThrow("site_status"));
		String downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("download_time"));
		String cesSiteId = cursor.getString(cursor.getColumnIndexOrThrow("ces_site_id"));
		int isCreated = cursor.getInt(cursor.getColumnIndexOrThrow("is_create"));
		String createBy = cursor.getString(cursor.getColumnIndexOrThrow("createby"));
		String createDate = cursor.getString(cursor.getColumnIndexOrThrow("creation_date"));
		String lastUpdateBy = cursor.getString(cursor.getColumnIndexOrThrow("last_update_by"));
		String lastUpdateDate = cursor.getString(cursor.getColumnIndexOrThrow("last_update_date"));
		SiteDetail siteDetail = new SiteDetail();
		siteDetail.setId(id);
		siteDetail.setProjectName(projectName);
		siteDetail.setProjectCode(projectCode);
		siteDetail.setContractNo(contractNo);
		siteDetail.setSiteId(siteId);
		siteDetail.setSiteName(siteName);
		siteDetail.setPhysicalSiteCode(physicalSiteCode);
		siteDetail.setPhysicalSiteId(physicalSiteId);
		siteDetail.setAddress(address);
		siteDetail.setSiteStatus(siteStatus);
		siteDetail.setDownloadTime(downloadTime);
		siteDetail.setCesSiteId(cesSiteId);
		siteDetail.setIsCreated(isCreated);
		siteDetail.setCreateBy(createBy);
		siteDetail.setCreationDate(createDate);
		siteDetail.setLastUpdateBy(lastUpdateBy);
		siteDetail.setLastUpdateDate(lastUpdateDate);
		return siteDetail;
	}

	/**
	 * Inserts one system item row for a site. The flag written here is what the flag queries and
	 * updateSystemItemDetailFlag overloads later read and change.
	 */
	public boolean saveSystemItemDetail(SystemItemDetail systemItemDetail) {
		boolean isSuc = false;
		try {
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("project_name", systemItemDetail.getProjectName());
			contentValues.put("project_code", systemItemDetail.getProjectCode());
			contentValues.put("contract_no", systemItemDetail.getContractNo());
			contentValues.put("site_id", systemItemDetail.getSiteId());
			contentValues.put("download_time", systemItemDetail.getDownloadTime());
			contentValues.put("item", systemItemDetail.getItem());
			contentValues.put("qty", systemItemDetail.getQty());
			contentValues.put("sn", systemItemDetail.getSerialNo());
			contentValues.put("ces_site_id", systemItemDetail.getCesSiteId());
			contentValues.put("flag", systemItemDetail.getFlag());
			db = sqliteDBDbHelper.getWritableDatabase();
			// The lock serialises only callers that hold the same database object, and the isOpen
			// check reopens it in case another call closed it between opening and taking the lock.
			synchronized (db) {
				if(!db.isOpen()){
					db = sqliteDBDbHelper.getWritableDatabase();
				}
				db.insert("system_detail_t", null, contentValues);
				isSuc = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}

	/**
	 * isSuc becomes true after the first insert, so an empty list returns false. The inserts are
	 * not in a transaction, so a SQLException partway leaves the earlier rows stored and returns
	 * whatever isSuc held.
	 */
	public boolean saveSystemItemDetail(List<SystemItemDetail> systemItemDetailList) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			synchronized (db) {
				for(SystemItemDetail systemItemDetail : systemItemDetailList){
					ContentValues contentValues = new ContentValues();
					
					contentValues.put("project_name", systemItemDetail.getProjectName());
					contentValues.put("project_code", systemItemDetail.getProjectCode());
					contentValues.put("contract_no", systemItemDetail.getContractNo());
					contentValues.put("site_id", systemItemDetail.getSiteId());
					contentValues.put("download_time", systemItemDetail.getDownloadTime());
					contentValues.put("item", systemItemDetail.getItem());
					contentValues.put("qty", systemItemDetail.getQty());
					contentValues.put("sn", systemItemDetail.getSerialNo());
					contentValues.put("ces_site_id", systemItemDetail.getCesSiteId());
					contentValues.put("flag", systemItemDetail.getFlag());
					db.insert("system_detail_t", null, contentValues);
					isSuc = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}

	/*
	 * 分页查询某站点系统内全部物料明细
	 * */
	public List<SystemItemDetail> querySystemItemDetailList(String ces_site_id,int start,int rowCount) {
		List<SystemItemDetail> systemItemDetailList = new ArrayList<SystemItemDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			// Rows are sorted by flag and then item before paging, so start 0 with rowCount 20
			// gives the first twenty in that order.
			String QUERY_ALL_SYSTEM_DETAIL_LIST = "select * from system_detail_t where ces_site_id = ? order by flag asc,item asc Limit ?,?";
			cursor = db.rawQuery(QUERY_ALL_SYSTEM_DETAIL_LIST, new String[] { ces_site_id, String.valueOf(start), String.valueOf(rowCount) });
			if(cursor.moveToFirst()){
				do{
					String projectName = cursor.getString(cursor.getColumnIndexOrThrow("project_name"));
					String projectCode = cursor.getString(cursor.getColumnIndexOrThrow("project_code"));
					String contractNo = cursor.getString(cursor.getColumnIndexOrThrow("contract_no"));
					String siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
					String downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("download_time"));
					String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
					String qty = cursor.getString(cursor.getColumnIndexOrThrow("qty"));
					String sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
					String cesSiteId = cursor.getString(cursor.getColumnIndexOrThrow("ces_site_id"));
					Integer flag = cursor.getInt(cursor.getColumnIndexOrThrow("flag"));
					
					SystemItemDetail systemItemDetail = new SystemItemDetail();
					systemItemDetail.setProjectName(projectName);
					systemItemDetail.setProjectCode(projectCode);
					systemItemDetail.setContractNo(contractNo);
					systemItemDetail.setSiteId(siteId);
					systemItemDetail.setDownloadTime(downloadTime);
					systemItemDetail.setItem(item);
					systemItemDetail.setQty(qty);
					systemItemDetail.setSerialNo(sn);
					systemItemDetail.setCesSiteId(cesSiteId);
					systemItemDetail.setFlag(flag);
					systemItemDetailList.add(systemItemDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return systemItemDetailList;
	}
	
	/*
	 * 分页查询某站点系统内指定 flag 的物料明细
	 * isMatchingByQty 为 true 时，按盈点入库数量计算结余
	 * */
	public List<SystemItemDetail> querySystemItemDetailList(String ces_site_id,int start,int rowCount,int type,boolean isMatchingByQty) {
		List<SystemItemDetail> systemItemDetailList = new ArrayList<SystemItemDetail>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			// Same paging and order as the method above, restricted to rows whose flag equals
			// type.
			String QUERY_SYSTEM_DETAIL_LIST_BY_MATCHING = "select * from system_detail_t where ces_site_id = ? and flag = ? order by flag asc,item asc Limit ?,?";
			cursor = db.rawQuery(QUERY_SYSTEM_DETAIL_LIST_BY_MATCHING, new String[] { ces_site_id, String.valueOf(type), String.valueOf(start), String.valueOf(rowCount) });
			if(cursor.moveToFirst()){
				do{
					String projectName = cursor.getString(cursor.getColumnIndexOrThrow("project_name"));
					String projectCode = cursor.getString(cursor.getColumnIndexOrThrow("project_code"));
					String contractNo = cursor.getString(cursor.getColumnIndexOrThrow("contract_no"));
					String siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
					String downloadTime = cursor.getString(cursor.getColumnIndexOrThrow("download_time"));
					String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
					String qty = cursor.getString(cursor.getColumnIndexOrThrow("qty"));
					String sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
					String cesSiteId = cursor.getString(cursor.getColumnIndexOrThrow("ces_site_id"));
					Integer flag = cursor.getInt(cursor.getColumnIndexOrThrow("flag"));
					
					SystemItemDetail systemItemDetail = new SystemItemDetail();
					systemItemDetail.setProjectName(projectName);
					systemItemDetail.setProjectCode(projectCode);
					systemItemDetail.setContractNo(contractNo);
					systemItemDetail.setSiteId(siteId);
					systemItemDetail.setDownloadTime(downloadTime);
					systemItemDetail.setItem(item);
					systemItemDetail.setQty(qty);
					systemItemDetail.setSerialNo(sn);
					systemItemDetail.setCesSiteId(cesSiteId);
					systemItemDetail.setFlag(flag);
					
					// The default difference is the negated system quantity, so qty "5" gives
					// -5.0. A null or non-numeric qty makes parseDouble throw, which is not a
					// SQLException and so leaves the method after the finally closes the database.
					systemItemDetail.setDifference(-Double.parseDouble(qty));
					
					// When matching by quantity, the difference is recomputed from the site's
					// count records while this cursor is still being iterated on the same open
					// database.
					if (isMatchingByQty) {
						systemItemDetail.setDifference(getDifference(db,ces_site_id, item));
					}
					
					systemItemDetailList.add(systemItemDetail);
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return systemItemDetailList;
	}
	
	/**
	 * 根据 Item 计算 系统 模板 与 盈点入库 之差
	 * */
	public double getDifference(SQLiteDatabase db,String cesId, String item) {
		// Stays 0.0 when any step throws; for example, no system row leaves invQty null,
		// parseDouble throws, and the catch keeps the result at 0.0.
		Double result = 0.0;
		//from systemclass
		String qtySQL = "select qty from system_detail_t where ces_site_id = ? and item = ?";
		//from inv
		Double qtyIn;
		// Count rows are linked to the site through site_detail_t ids that carry this ces id, so
		// counts recorded under any such site row are added together.
		String qtyInSQL = "select qty from site_count_detail_t where site_detail_t_id  in (select id from site_detail_t where ces_site_id = ?) and item = ?";
		
		try {
			if (db == null || !db.isOpen()) {
				sqliteDBDbHelper.getReadableDatabase();
			}
			// 查询始终走成员变量 db
			Cursor qtycursor = this.db.rawQuery(qtySQL, new String[] { cesId, item });
			String invQty = null;
			if(qtycursor.moveToFirst()){
				// If several system rows share the ces id and item, only the first row's quantity
				// is used.
				invQty = qtycursor.getString(0);
			}
			qtycursor.close();
			
			qtycursor = this.db.rawQuery(qtyInSQL, new String[] { cesId,item });
			qtyIn = 0.0;
			if(qtycursor.moveToFirst()){
				do{
					// Each count quantity is parsed and added, so rows "3" and "4" give 7.0; a
					// non-numeric value throws and ends in the catch.
					qtyIn += Double.parseDouble(qtycursor.getString(0));
				}while (qtycursor.moveToNext());
			}
			qtycursor.close();
			
			if(qtyIn == 0){//盈点入库没有盈点数据，结余为系统数量取负
				result = -Double.parseDouble(invQty);
			}else {
				// With a system quantity of 10, counted 7.0 gives -3.0 and counted 12.0 gives 2.0.
				result = qtyIn - Double.parseDouble(invQty);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Runs the same calculation using the shared db, opening it when it is null or closed. The
	 * finally closes that shared database, so this overload must not be called while another
	 * method of this class is still reading through db.
	 */
	public double getDifference(String cesId, String item) {
		Double result = 0.0;
		//from systemclass
		String qtySQL = "select qty from system_detail_t where ces_site_id = ? and item = ?";
		//from inv
		Double qtyIn;
		String qtyInSQL = "select qty from site_count_detail_t where site_detail_t_id  in (select id from site_detail_t where ces_site_id = ?) and item = ?";
		
		try {
			if (db == null || !db.isOpen()) {
				db = sqliteDBDbHelper.getReadableDatabase();
			}
			Cursor qtycursor = db.rawQuery(qtySQL, new String[] { cesId, item });
			String invQty = null;
			if(qtycursor.moveToFirst()){
				invQty = qtycursor.getString(0);
			}
			qtycursor.close();
			
			qtycursor = db.rawQuery(qtyInSQL, new String[] { cesId,item });
			qtyIn = 0.0;
			if(qtycursor.moveToFirst()){
				do{
					qtyIn += Double.parseDouble(qtycursor.getString(0));
				}while (qtycursor.moveToNext());
			}
			qtycursor.close();
			
			if(qtyIn == 0){//盈点入库没有盈点数据，结余为系统数量取负
				result = -Double.parseDouble(invQty);
			}else {
				result = qtyIn - Double.parseDouble(invQty);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Closes the shared database only if it is open, so repeated calls do nothing further.
	 */
	public void closeDB() {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 查询盈点入库明细，返回某一物料的序列号列表
	 * */
	public List<String> querySiteCountSNList(int site_detail_t_id,String item,String sn) {
		List<String> snList = new ArrayList<String>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			String QUERY_SN_LIST = "select sn from site_count_detail_t where site_detail_t_id = ? and item = ?";
			cursor = db.rawQuery(QUERY_SN_LIST, new String[] { String.valueOf(site_detail_t_id), item });
			if(cursor.moveToFirst()){
				do{
					String sn1 = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
					// Null serial numbers are skipped and blank ones are shown as "--", so rows
					// "A1", "  " and null give ["A1", "--"].
					if(sn1 != null){
						if(sn1.trim().equals("")){
							sn1 = "--";
						}
						snList.add(sn1);
					}
				}while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return snList;
	}
	
	/*查询某站点的 System 物料中是否有指定 flag 的记录
	 * */
	public boolean queryNotSystemCount(String ces_site_id, int flag) {
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			String sql = "select * from system_detail_t where ces_site_id = ? and flag= ?";
			cursor = db.rawQuery(sql, new String[] { ces_site_id, String.valueOf(flag) });
			// Finding a single row is enough to answer true; the finally still closes the
			// database.
			if (cursor.moveToNext()) {
				return true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/*
	 * 查询某站点的 System 物料中是否有某一物料
	 * */
	public boolean queryNotSystemCount(String ces_site_id, String item) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			String sql = "select * from system_detail_t where ces_site_id = ? and item=?";
			cursor = db.rawQuery(sql, new String[] { ces_site_id, item });
			// One row with this item is enough; the result stays false when the cursor is empty or
			// the query fails.
			if (cursor.moveToNext()) {
				isSuc = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/*更新 System下载的物料 状态
	 * */
	public boolean updateSystemItemDetailFlag(SystemItemDetail systemItemDetail) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("flag", systemItemDetail.getFlag());
			db.update("system_detail_t", contentValues, "site_id = ? and item = ? ",
					new String[] { systemItemDetail.getSiteId(), systemItemDetail.getItem() });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/*删除某站点对应的 System 物料清单
	 * */
	public boolean deleteSystemItemDetailByCesId(String ces_id) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			// Removes every system item row of the site; zero matches still returns true.
			db.delete("system_detail_t", "ces_site_id = ? ",new String[] {ces_id});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/*
	 * 将某站点某一 System 物料的 flag 更新为 1
	 * */
	public boolean updateSystemItemDetailFlag(String cesId, String item) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("flag", 1);
			db.update("system_detail_t", contentValues, "ces_site_id = ? and item = ? ", new String[] { cesId, item });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/*
	 * 更新 System 物料所有 flag 为0
	 * */
	public boolean updateSystemItemDetailFlag(String cesId) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("flag", 0);
			db.update("system_detail_t", contentValues, "ces_site_id = ?", new String[] { cesId });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public boolean updateSystemItemDetailFlag(SystemItemDetail systemItemDetail, int flag) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("flag", flag);
			// Every system row of the object's ces_site_id gets the given flag; the object's item
			// is not part of the match.
			db.update("system_detail_t", contentValues, "ces_site_id = ? ", new String[] { systemItemDetail.getCesSiteId() });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/*site_count_detail 盈点入库一条记录,如果已经存在相同sn，则累加数量并更新
	 * */
	public boolean saveSiteCountDetail(SiteCountDetail siteCountDetail) {
		// Existing rows are looked up by site_detail_t_id and the upper-cased item, as a new row
		// stores sn and item upper-cased. The sn comparison ignores case. On a match the two
		// quantities are added as floats and written back as text: stored "2" plus new "3" gives
		// "5.0". The method then returns the update's result without inserting. A null sn or a qty
		// that does not parse as a number throws out of this method, because only SQLException is
		// caught.
		boolean isSuc = false;
		try {
			// querySiteCountDetail opens and closes the database on its own, so this lookup
			// finishes before the writable database is opened.
			List<SiteCountDetail> scl = querySiteCountDetail(siteCountDetail.getSite_detail_t_id(), siteCountDetail.getItem().toUpperCase());
			String newSn = siteCountDetail.getSn().toUpperCase();
			//遍历 scl , 判断是否存在相同sn
			for (int i = 0; i < scl.size(); i++) {
				SiteCountDetail temp = scl.get(i);
				String oldSN = temp.getSn().toUpperCase();
				if (oldSN.equals(newSn)) {
					float qry = Float.parseFloat(temp.getQty()) + Float.parseFloat(siteCountDetail.getQty());
					String str = String.valueOf(qry);
					temp.setQty(str);
					// The update finds the row by site_detail_t_id and the stored item and sn of
					// temp, which match exactly because inserts from this method store them
					// upper-cased. The early return still runs the finally below.
					isSuc = this.updateSiteCountDetailBySiteIDAndItem(temp);
					return isSuc;
				}
			}
			
			// Reached only when no stored row has the same sn; a new row is then inserted with a
			// millisecond count time.
			db = sqliteDBDbHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("site_detail_t_id", siteCountDetail.getSite_detail_t_id());
			contentValues.put("sn", siteCountDetail.getSn().toUpperCase());
			contentValues.put("item", siteCountDetail.getItem().toUpperCase());
			contentValues.put("qty", siteCountDetail.getQty());
			contentValues.put("model_name", siteCountDetail.getModelName());
			contentValues.put("unit", siteCountDetail.getUnit());
			contentValues.put("memo", siteCountDetail.getMemo());
			contentValues.put("site_id", siteCountDetail.getSite_id());
			contentValues.put("description", siteCountDetail.getDescription());
			//简单添加时间字段，取毫秒数
			contentValues.put("countTime", System.currentTimeMillis()+"");
			db.insert("site_count_detail_t", null, contentValues);
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Unlike the single-record version, sn and item are stored exactly as given and no duplicate
	 * sn is merged, so mixed-case items saved here are not found by the single version's
	 * upper-cased item lookup. There is no transaction, so rows written before a SQLException
	 * remain.
	 */
	public boolean saveSiteCountDetail(List<SiteCountDetail> siteCountDetailList) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			for(SiteCountDetail siteCountDetail : siteCountDetailList){
				ContentValues contentValues = new ContentValues();
				contentValues.put("site_detail_t_id", siteCountDetail.getSite_detail_t_id());
				contentValues.put("sn", siteCountDetail.getSn());
				contentValues.put("item", siteCountDetail.getItem());
				contentValues.put("qty", siteCountDetail.getQty());
				contentValues.put("model_name", siteCountDetail.getModelName());
				contentValues.put("unit", siteCountDetail.getUnit());
				contentValues.put("memo", siteCountDetail.getMemo());
				contentValues.put("site_id", siteCountDetail.getSite_id());
				contentValues.put("description", siteCountDetail.getDescription());
				contentValues.put("countTime", System.currentTimeMillis()+"");
				db.insert("site_count_detail_t", null, contentValues);
			}
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/*查询盈点明细*/
	public List<SiteCountDetail> querySiteCountDetailList(int site_id){
		List<SiteCountDetail> siteCountDetailList = new ArrayList<SiteCountDetail>();
		try {
			String[] arg = new String[] { String.valueOf(site_id) };
			db = sqliteDBDbHelper.getReadableDatabase();
			
			synchronized (db) {
				// The lock covers only the query call. Rows come back with the latest countTime
				// first and, unlike querySiteCountDetail, include the id column.
				cursor = db.rawQuery("select * from site_count_detail_t where site_detail_t_id = ? order by countTime desc", arg);
			}
			
			if(cursor.moveToFirst()){
				do{
					int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
					String sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
					String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
					String qty = cursor.getString(cursor.getColumnIndexOrThrow("qty"));
					String modelName = cursor.getString(cursor.getColumnIndexOrThrow("model_name"));
					String unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
					String memo = cursor.getString(cursor.getColumnIndexOrThrow("memo"));
					String siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
					String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
					int site_detail_t_id = cursor.getInt(cursor.getColumnIndexOrThrow("site_detail_t_id"));
					String countTime = cursor.getString(cursor.getColumnIndexOrThrow("countTime"));
					
					SiteCountDetail siteCountDetail = new SiteCountDetail();
					siteCountDetail.setId(id);
					siteCountDetail.setSn(sn);
					siteCountDetail.setItem(item);
					siteCountDetail.setQty(qty);
					siteCountDetail.setModelName(modelName);
					siteCountDetail.setUnit(unit);
					siteCountDetail.setMemo(memo);
					siteCountDetail.setSite_id(siteId);
					siteCountDetail.setDescription(description);
					siteCountDetail.setSite_detail_t_id(site_detail_t_id);
					siteCountDetail.setCountTime(countTime);
					siteCountDetailList.add(siteCountDetail);
				}while (cursor.moveToNext());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteCountDetailList;
	}
	
	/*按 site_detail_t_id 统计盈点记录数*/
	public int querySiteCountDetailCount(int site_id){
		// The database is opened before the try, so a failure to open it propagates; when no rows
		// match, count stays 0.
		db = sqliteDBDbHelper.getReadableDatabase();
		int count = 0;
		try {
			String sql = "select count() from site_count_detail_t where site_detail_t_id=?";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(site_id)});
			
			if(cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	/**
	 * 返回表site_count_detail_t里指定站点、指定item的记录
	 * */
	public List<SiteCountDetail> querySiteCountDetail(int site_id,String items) {
		List<SiteCountDetail> siteCountDetails = new ArrayList<SiteCountDetail>();
		try {
			String[] arg = new String[] { String.valueOf(site_id),items };
			
			db = sqliteDBDbHelper.getReadableDatabase();
			
			synchronized (db) {
				if(!db.isOpen()){
					db = sqliteDBDbHelper.getReadableDatabase();
				}
				// The item must equal the argument exactly, which is why saveSiteCountDetail
				// passes it upper-cased.
				cursor = db.rawQuery("select * from site_count_detail_t where site_detail_t_id = ? and item=?", arg);
			}
				
			while (cursor.moveToNext()) {
				SiteCountDetail scd = new SiteCountDetail();
				String sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
				String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
				String qty = cursor.getString(cursor.getColumnIndexOrThrow("qty"));
				String modelName = cursor.getString(cursor.getColumnIndexOrThrow("model_name"));
				String unit = cursor.getString(cursor.getColumnIndexOrThrow("unit"));
				String memo = cursor.getString(cursor.getColumnIndexOrThrow("memo"));
				String siteId = cursor.getString(cursor.getColumnIndexOrThrow("site_id"));
				String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
				int site_detail_t_id = cursor.getInt(cursor.getColumnIndexOrThrow("site_detail_t_id"));
				String countTime = cursor.getString(cursor.getColumnIndexOrThrow("countTime"));
				
				// The id column is not read, so the returned objects are identified only by
				// site_detail_t_id, item and sn, the key that the update below uses.
				SiteCountDetail siteCountDetail = new SiteCountDetail();
				siteCountDetail.setSn(sn);
				siteCountDetail.setItem(item);
				siteCountDetail.setQty(qty);
				siteCountDetail.setModelName(modelName);
				siteCountDetail.setUnit(unit);
				siteCountDetail.setMemo(memo);
				siteCountDetail.setSite_id(siteId);
				siteCountDetail.setDescription(description);
				siteCountDetail.setSite_detail_t_id(site_detail_t_id);
				siteCountDetail.setCountTime(countTime);
				siteCountDetails.add(siteCountDetail);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return siteCountDetails;
	}
	
	/**
	 * The row key is site_detail_t_id, item and sn together; sn is written back to its own value,
	 * and every row matching that key receives the new qty and text fields.
	 */
	public boolean updateSiteCountDetailBySiteIDAndItem(SiteCountDetail siteCountDetail){
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("sn", siteCountDetail.getSn());
			contentValues.put("qty", siteCountDetail.getQty());
			contentValues.put("model_name", siteCountDetail.getModelName());
			contentValues.put("unit", siteCountDetail.getUnit());
			contentValues.put("memo", siteCountDetail.getMemo());
			contentValues.put("description", siteCountDetail.getDescription());
			
			db.update("site_count_detail_t", contentValues,
					"site_detail_t_id = ? and item = ? and sn=?",
					new String[] { String.valueOf(siteCountDetail.getSite_detail_t_id()),
					siteCountDetail.getItem(),siteCountDetail.getSn() });
			
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public boolean replaceSiteCountDetailBySiteID(List<SiteCountDetail> siteCountDetailList, SiteDetail newSite) {
		// For each detail, every row of that detail's site is moved to newSite's site_id and id,
		// so all count rows of the old site follow the new one. Details of the same site repeat
		// the same update. An empty list returns false.
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			for(SiteCountDetail siteCountDetail : siteCountDetailList){
				ContentValues contentValues = new ContentValues();
				contentValues.put("site_id", newSite.getSiteId());
				contentValues.put("site_detail_t_id", newSite.getId());
				db.update("site_count_detail_t", contentValues, "site_detail_t_id = ?",
						new String[] { String.valueOf(siteCountDetail.getSite_detail_t_id()) });
				isSuc = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public boolean deleteSiteCountDetailBySiteIDAndItem(int site_id, String item, String sn) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			// Only rows matching all three values exactly are removed; zero matches still returns
			// true.
			db.delete("site_count_detail_t", "site_detail_t_id = ? and item = ? and sn = ? ",
					new String[] { String.valueOf(site_id), item, sn });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public boolean deleteSiteCountDetailBySiteID(int _id) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			// Removes every count row of the site row with this id, whatever its item or sn.
			db.delete("site_count_detail_t", "site_detail_t_id = ? ",
					new String[] { String.valueOf(_id) });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * 删除指定站点
	 * */
	public boolean deleteSiteBySiteID(int _id) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			// Removes only the site_detail_t row; count rows keyed by this id are removed
			// separately through deleteSiteCountDetailBySiteID.
			db.delete("site_detail_t", "id = ? ",
					new String[] { String.valueOf(_id) });
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	/**
	 * Returns 0 when every insert ran without a SQLException and 1 when one was caught. Rows
	 * inserted before the failure stay, and no check for existing items is made.
	 */
	public int saveItemDetail(List<ItemDetails> itemDetails) {
		int type = 1;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			for(ItemDetails itemDetail : itemDetails){
				ContentValues contentValues = new ContentValues();
				contentValues.put("item", itemDetail.getItem());
				contentValues.put("model_name", itemDetail.getModelName());
				contentValues.put("unit", itemDetail.getUnit());
				contentValues.put("description", itemDetail.getDescription());
				// Each insert takes the lock and reopens the database if another call closed the
				// shared object in the meantime.
				synchronized (db) {
					if(!db.isOpen()){
						db = sqliteDBDbHelper.getWritableDatabase();
					}
					db.insert("item_detail_t", null, contentValues);
				}
			}
			type = 0;
		} catch (SQLException e) {
			e.printStackTrace();
			type = 1;
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return type;
	}
	
	public List<ItemDetails> queryAllItemDetails() {
		List<ItemDetails> list = new ArrayList<ItemDetails>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			// Returns every item row in whatever order SQLite yields them.
			cursor = db.rawQuery("select * from item_detail_t", null);
			while (cursor.moveToNext()) {
				ItemDetails itemDetails = new ItemDetails();
				itemDetails.setItem(cursor.getString(cursor.getColumnIndex("item")));
				itemDetails.setModelName(cursor.getString(cursor.getColumnIndex("model_name")));
				itemDetails.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
				itemDetails.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				
				list.add(itemDetails);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	public ItemDetails queryItemDetailsByItem(String item) {
		ItemDetails itemDetails = null;
		try {
			String[] arg = new String[] { item };
			db = sqliteDBDbHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from item_detail_t where item = ? ", arg);
			while (cursor.moveToNext()) {
				itemDetails = new ItemDetails();
				itemDetails.setItem(cursor.getString(cursor.getColumnIndex("item")));
				itemDetails.setModelName(cursor.getString(cursor.getColumnIndex("model_name")));
				itemDetails.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
				itemDetails.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				
				// Stops at the first match, so duplicate items yield only the first stored row;
				// null comes back when none match.
				break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return itemDetails;
	}
	
	public List<ItemDetails> queryItemDetailsLikeItem(String item) {
		// A null or blank search returns the full list; otherwise the untrimmed text becomes a
		// substring pattern, so a leading space stays part of the match.
		if(item == null || "".equals(item.trim())){
			return queryAllItemDetails();
		}else{
			List<ItemDetails> list = new ArrayList<ItemDetails>();
			try {
				String[] arg = new String[] { "%"+item+"%" };
				db = sqliteDBDbHelper.getReadableDatabase();
				cursor = db.rawQuery("select * from item_detail_t where item like ? ", arg);
				while (cursor.moveToNext()) {
					ItemDetails itemDetails = new ItemDetails();
					itemDetails.setItem(cursor.getString(cursor.getColumnIndex("item")));
					itemDetails.setModelName(cursor.getString(cursor.getColumnIndex("model_name")));
					itemDetails.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
					itemDetails.setDescription(cursor.getString(cursor.getColumnIndex("description")));
					list.add(itemDetails);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (db != null) {
						db.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}
	}
	
	public boolean deleteAllItemDetail() {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			// A null where clause deletes every row of the table.
			db.delete("item_detail_t", null, null);
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public boolean saveDownLoadDN(List<DownLoadDN> downLoadDNList) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			for(DownLoadDN downLoadDN : downLoadDNList){
				ContentValues contentValues = new ContentValues();
				contentValues.put("project_name", downLoadDN.getProjectName());
				contentValues.put("project_code", downLoadDN.getProjectCode());
				contentValues.put("contract_no", downLoadDN.getContractNo());
				contentValues.put("site_id", downLoadDN.getSiteId());
				contentValues.put("ces_site_id", downLoadDN.getCesSiteId());
				contentValues.put("dn_no", downLoadDN.getDnNo());
				
				contentValues.put("rad", downLoadDN.getRad());
				contentValues.put("header_id", downLoadDN.getHeaderId());
				contentValues.put("inventory_code", downLoadDN.getInventoryCode());
				// The model's flag is stored in the queryFlag column, which queryDownLoadDNList
				// reads back into the flag field.
				contentValues.put("queryFlag", downLoadDN.getFlag());
				db.insert("down_dn_t", null, contentValues);
			}
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				// This method opens no cursor, so this closes whatever cursor the shared field
				// still holds from an earlier call.
				if(cursor != null){
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuc;
	}
	
	public List<DownLoadDN> queryDownLoadDNList(String project_code,String ces_site_id) {
		List<DownLoadDN> downLoadDNList = new ArrayList<DownLoadDN>();
		try {
			db = sqliteDBDbHelper.getReadableDatabase();
			// Both values must match exactly; rows are returned in table order.
			cursor = db.rawQuery("select * from down_dn_t where project_code = ? and ces_site_id = ? ",
							new String[] { project_code, ces_site_id });
			while (cursor.moveToNext()) {
				
				DownLoadDN downLoadDN = new DownLoadDN();
				downLoadDN.setProjectName(cursor.getString(cursor.getColumnIndex("project_name")));
				downLoadDN.setProjectCode(cursor.getString(cursor.getColumnIndex("project_code")));
				downLoadDN.setContractNo(cursor.getString(cursor.getColumnIndex("contract_no")));
				downLoadDN.setSiteId(cursor.getString(cursor.getColumnIndex("site_id")));
				downLoadDN.setCesSiteId(cursor.getString(cursor.getColumnIndex("ces_site_id")));
				downLoadDN.setDnNo(cursor.getString(cursor.getColumnIndex("dn_no")));
				
				downLoadDN.setRad(cursor.getString(cursor.getColumnIndex("rad")));
				downLoadDN.setHeaderId(cursor.getString(cursor.getColumnIndex("header_id")));
				downLoadDN.setInventoryCode(cursor.getString(cursor.getColumnIndex("inventory_code")));
				downLoadDN.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow("queryFlag")));
				downLoadDNList.add(downLoadDN);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return downLoadDNList;
	}

	

	public boolean deleteDownDN(String project_code,String ces_site_id) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			// Removes every DN row of this project and site pair; zero matches still returns true.
			db.delete("down_dn_t","project_code = ? and ces_site_id = ? ",new String[]{project_code,ces_site_id});
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return isSuc;
	}
	
	public boolean deleteDownDN(List<DownLoadDN> downLoadDNList) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			for(DownLoadDN downLoadDN : downLoadDNList){
				// Each listed DN is removed by project code, ces site id and dn_no together. A
				// SQLException partway leaves the earlier deletions in place and returns false.
				db.delete("down_dn_t","project_code = ? and ces_site_id = ? and dn_no = ? ",new String[]{downLoadDN.getProjectCode(),downLoadDN.getCesSiteId(),downLoadDN.getDnNo()});
			}
			
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return isSuc;
	}
	
	public boolean updateDownDNFlag(List<DownLoadDN> downLoadDNList) {
		boolean isSuc = false;
		try {
			db = sqliteDBDbHelper.getWritableDatabase();
			for(DownLoadDN downLoadDN : downLoadDNList){
				ContentValues contentValues = new ContentValues();
				contentValues.put("flag", 1);
				// Each listed DN is matched by the same three keys as in deleteDownDN. The loop
				// has no transaction, so a failure partway keeps the earlier updates and returns
				// false.
				db.update("down_dn_t", contentValues, "project_code = ? and ces_site_id = ? and dn_no = ? ", 
						new String[] { downLoadDN.getProjectCode(), downLoadDN.getCesSiteId(),downLoadDN.getDnNo() });
			}
			isSuc = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			try {
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return isSuc;
	}
}
