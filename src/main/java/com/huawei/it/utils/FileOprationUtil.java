/*
 * Loads a tab-separated item catalogue into the local SQLite store and writes per-site count
 * reports as tab-separated text files. getAllItems reads itemlist.txt under AppConfig.FILEPATH,
 * replaces every stored item detail, passes batches to an ItemListActivity and stores the file's
 * modification time in the "updateFile" preferences; isNewItemList compares that stored time with
 * the file's current one. export and export_Hw write a report under AppConfig.REPORTPATH named by
 * getReportName. They build each row through getItemStr or getItemStr_HW, which look up the loaded
 * item details for description, unit and model, and fall back to an empty ItemDetails for items
 * not in the store.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.it.sitecount.ItemListActivity;
import com.huawei.mjet.utility.MPUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件处理类
 * 
 */
public class FileOprationUtil {
	/**
	 * 获取所有的Item数据 并存入数据库
	 * 
	 * @return 成功返回true ，文件不存在或读取出错则返回false
	 */
	public static boolean getAllItems(Context context) {
		// Rows are buffered and written in batches of 50. Whatever remains after the loop is saved
		// after the finally block. If reading stops on an exception, false is returned instead.
		List<ItemDetails> itemList = new ArrayList<ItemDetails>();
		
		SQLiteDBManipulator db = new SQLiteDBManipulator(context);
		
		String filePath = AppConfig.FILEPATH + File.separator + "itemlist.txt";
		File file = new File(filePath);
		// Returning here leaves the previously stored item records untouched, because the delete
		// happens only after this check.
		if (!file.exists()) {
			return false;
		}
		
		// 删除之前的记录
		db.deleteAllItemDetail();
		
		BufferedReader bufferedReader = null;

		// By this point the old records are already deleted, so a failure below leaves the table
		// holding only the batches saved before it and returns false.
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
					"UTF-8"));

			String string = "";
			String[] temp;

			// On an empty file this returns null, the loop never runs, an empty list is saved and
			// the time is still recorded, so the method returns true.
			bufferedReader.readLine(); // 跳过文件中的第一行title

			while ((string = bufferedReader.readLine()) != null) {
				// String.split drops trailing empty fields and yields length 0 for a line made
				// only of tabs, e.g. "A1\tM2\t\t" gives two fields.
				temp = string.split("\t");
				// A line whose first field is blank after trimming, e.g. " \tM2", has no item code
				// and is skipped.
				if (temp.length == 0 || "".equals(temp[0].trim())) {
					continue;
				}

				ItemDetails details = new ItemDetails();

				// Fields map in order to item, model name, unit and description; a shorter row
				// leaves the later fields unset, e.g. "A1\tM2" sets only item A1 and model M2.
				switch (temp.length) {
					case 1:
						details.setItem(temp[0]);
						break;
					case 2:
						details.setItem(temp[0]);
						details.setModelName(temp[1]);
						break;
					case 3:
						details.setItem(temp[0]);
						details.setModelName(temp[1]);
						details.setUnit(temp[2]);
						break;
					case 4:
						details.setItem(temp[0]);
						details.setModelName(temp[1]);
						details.setUnit(temp[2]);
						details.setDescription(temp[3]);
						break;
				}

				// The batch below casts the context to ItemListActivity; any other context makes
				// the cast throw, which the generic catch turns into false after the table was
				// cleared.
				itemList.add(details);
				
				// 50条记录插入一次
				if(itemList.size() >= 50){
					((ItemListActivity)context).addData(itemList);
					db.saveItemDetail(itemList);
					// Clearing restarts the count, so each batch save holds at most 50 rows.
					itemList.clear();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		db.saveItemDetail(itemList);
		// 记录本次导数据时的同步时间
		SharedPreferences prefs = context.getSharedPreferences("updateFile", Context.MODE_PRIVATE);  
		// The file's own modification time is stored rather than the current time, so
		// isNewItemList can compare it for exact equality.
		long lastTime = file.lastModified();	
		prefs.edit().putLong("updateTime", lastTime).commit();

		return true;
	}

	/**
	 * 判断是新的itemlist
	 */
	public static boolean isNewItemList(Context context) {
		String filePath = AppConfig.FILEPATH + File.separator + "itemlist.txt";
		File file = new File(filePath);

		// A missing file is never reported as new.
		if (itemListExist()) {
			
			SharedPreferences prefs = context.getSharedPreferences("updateFile", Context.MODE_PRIVATE);  
			// With nothing stored the default 0 is used, so any existing file with a nonzero
			// modification time counts as new until getAllItems has run once.
			long lastTime = prefs.getLong("updateTime", 0); 	
			long currentTime = file.lastModified();
			if(lastTime != currentTime){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}

	/**
	 * itemlist是否存在
	 */
	public static boolean itemListExist() {
		String filePath = AppConfig.FILEPATH + File.separator + "itemlist.txt";
		File file = new File(filePath);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * 导出BOM的结果文件
	 * 
	 * 
	 * @param loss 缺失
	 * @param surplus 多余
	 * @param same 相同
	 * @param site 站点
	 * @return 文件路径，失败返回null
	 */
	public static String export_Hw(App app, List<SystemItemDetail> loss, List<SystemItemDetail> surplus, List<SystemItemDetail> same,SiteDetail site, Context context) {
		String reportName = getReportName(site);		
		String filePath = AppConfig.REPORTPATH + File.separator
								+ reportName;

		File reportFile = new File(filePath);
		// A failure to create the file is only logged; the FileOutputStream below creates or
		// truncates the file itself and falls into the catch that returns null if it cannot.
		if (!reportFile.exists()) {
			try {
				reportFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The header names 17 columns in the order getItemStr_HW appends them.
		String title = "ProjectCode\tProjectName\tContractNo\tSiteCode\tSiteName\tItem\tModel\tDescription\tUnit\tSN\tCount qty\tINV qty\tDifference\tStatus\tphysicalSiteCode\tPhone\tuser\t";

		BufferedWriter bufferedWriter = null;
		try {
			// No charset is given, so the platform default encoding is used, unlike the UTF-8
			// reader in getAllItems.
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(reportFile)));

			bufferedWriter.write(title);
			bufferedWriter.write("\r\n");
			
			// Each section starts with a label carrying its row count, e.g. three missing items
			// give "LOSS(3)" followed by three rows.
			String lossTitle = "LOSS("+loss.size()+")";
			bufferedWriter.write(lossTitle);
			bufferedWriter.write("\r\n");
			for (int i = 0; i < loss.size(); i++) {
				String result = getItemStr_HW(loss.get(i), site, context, app,"loss",false);
				bufferedWriter.write(result);
				bufferedWriter.write("\r\n");
			}
			String surplusTitle = "Surplus("+surplus.size()+")";
			bufferedWriter.write(surplusTitle);
			bufferedWriter.write("\r\n");
			for (int i = 0; i < surplus.size(); i++) {
				// Surplus entries whose flag is 4 are written with the raw quantity as count and 0
				// as inventory.
				String result = getItemStr_HW(surplus.get(i), site, context, app,"surplus",surplus.get(i).getFlag() == 4);
				bufferedWriter.write(result);
				bufferedWriter.write("\r\n");
			}
			
			String sameTitle = "Same("+same.size()+")";
			bufferedWriter.write(sameTitle);
			bufferedWriter.write("\r\n");
			for (int i = 0; i < same.size(); i++) {
				String result = getItemStr_HW(same.get(i), site, context, app,"same",false);
				bufferedWriter.write(result);
				bufferedWriter.write("\r\n");
			}
			
			bufferedWriter.flush();
			// The finally block closes the writer again, which has no effect once it is closed.
			bufferedWriter.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}finally {
			if(bufferedWriter != null){
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return filePath;

	}

	
	/**
	 * 导出数量统计结果文件
	 * 
	 * 
	 * @param app app
	 * @param siteCountDetails 盘点数据
	 * @param site 站点
	 * @return 文件路径
	 */
	public static String export(App app, List<SiteCountDetail> siteCountDetails, SiteDetail site, Context context) {

		String reportName = getReportName(site);
		
		String filePath = AppConfig.REPORTPATH + File.separator
								+ reportName;

		File reportFile = new File(filePath);
		if (!reportFile.exists()) {
			try {
				reportFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The 17 header columns match the order in which getItemStr appends its fields.
		String title = "ProjectCode\tProjectName\tContractNo\tSiteCode\tSiteName\tItem\tDescription\tInstalledQty\tUnit\tSN\tphysicalSiteCode\tPhone\tuser\tcountTime\tLatitude\tLongitude\tMemo";

		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(reportFile)));

			bufferedWriter.write(title);
			bufferedWriter.write("\r\n");
			for (int i = 0; i < siteCountDetails.size(); i++) {
				String result = getItemStr(siteCountDetails.get(i), site,
						context, app);
				bufferedWriter.write(result);
				bufferedWriter.write("\r\n");
			}
			bufferedWriter.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e){
			// Unlike export_Hw, a non-IO exception here does not return null, so the method goes
			// on to return the path of a file that may hold only the rows written before it.
			e.printStackTrace();
			//不用抛出异常,让他继续运行
		}finally {
			if(bufferedWriter != null){
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return filePath;

	}
	
	/***
	 * 获取报告文件名
	 * @param site 
	 * @return 文件名
	 */
	public static String getReportName(SiteDetail site) {
		String siteId = site.getSiteId();
		String physicalSiteId = site.getPhysicalSiteCode();
		String contractNo = site.getContractNo();
		
		StringBuffer fileName = new StringBuffer();
		if(siteId != null && !"".equals(siteId.trim())){
			fileName.append(siteId);
			fileName.append("_");
		}
		
		if(physicalSiteId != null && !"".equals(physicalSiteId.trim())){
			fileName.append(physicalSiteId);
			fileName.append("_");
		}		
		
		if(contractNo != null && !"".equals(contractNo.trim())){
			fileName.append(contractNo);
		}	
		
		String fileStr = fileName.toString();
		// A trailing separator is left when the contract number is blank, e.g. "S1", "P2", ""
		// gives "S1_P2_", trimmed to "S1_P2.txt"; with all three blank the name is just ".txt".
		if(fileStr.endsWith("_")){
			fileStr = fileStr.substring(0, fileStr.length() - 1);
		}
		return fileStr + ".txt";
	}

	private static String getItemStr(SiteCountDetail siteCountDetail, SiteDetail site,
			Context context, App app) {
		
		// A new database helper and an item lookup are made for every row written.
		SQLiteDBManipulator db = new SQLiteDBManipulator(context);	
		ItemDetails itemDetails = db.queryItemDetailsByItem(siteCountDetail.getItem());
		
		if(itemDetails == null){
			itemDetails = new ItemDetails();
		}
		
		String countTime = siteCountDetail.getCountTime();
		// countTime is read as epoch milliseconds and formatted in the device time zone with
		// hyphens in the time part, e.g. "2024-01-05 13-07-09"; a value that does not parse
		// becomes an empty string.
		if(countTime != null){
			try{
				long time = Long.parseLong(countTime);
				//计算盘点时间				 
				SimpleDateFormat sf  = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");	
				Date d = new Date(time);
				countTime = sf.format(d);
			}catch(Exception e){
				countTime = "";
			}
		}
		String Latitude=app.Latitude;
		String Longitude=app.Longitude;
		if(Latitude==null)Latitude="";
		if(Longitude==null)Longitude="";
		String memo=Latitude+"@"+Longitude+"@"+MPUtility.getPhoneNumber(context) + "@"+ app.addrStr;

		StringBuffer itemStrBuf = new StringBuffer();
		itemStrBuf.append(site.getProjectCode()).append("\t"); // projectCode
		itemStrBuf.append(site.getProjectName()).append("\t"); // projectName
		itemStrBuf.append(site.getContractNo()).append("\t"); // ContractNo
		itemStrBuf.append(site.getSiteId()).append("\t"); // siteCode
		itemStrBuf.append(site.getSiteName()).append("\t"); // siteName
		itemStrBuf.append(siteCountDetail.getItem()).append("\t"); // item
		itemStrBuf.append(itemDetails.getDescription()).append("\t"); // Description
		itemStrBuf.append(siteCountDetail.getQty()).append("\t"); // Count qty
		itemStrBuf.append(itemDetails.getUnit()).append("\t"); //Unit 
		itemStrBuf.append(siteCountDetail.getSn()).append("\t"); // SN
		itemStrBuf.append(site.getPhysicalSiteCode()).append("\t"); // physicalSiteCode
		itemStrBuf.append(MPUtility.getPhoneNumber(context)).append("\t"); // PhoneNumber
		itemStrBuf.append(MPUtility.getCurrentUser(context)).append("\t"); // user
		itemStrBuf.append(countTime).append("\t"); // countTime
		itemStrBuf.append(Latitude).append("\t"); // Latitude
		itemStrBuf.append(Longitude).append("\t"); // Longitude
		itemStrBuf.append(memo); // memo

		return itemStrBuf.toString();
	}
	
	private static String getItemStr_HW(SystemItemDetail systemItemDetail, SiteDetail site,
			Context context, App app,String status,boolean flag) {
		
		SQLiteDBManipulator db = new SQLiteDBManipulator(context);	
		ItemDetails itemDetails = db.queryItemDetailsByItem(systemItemDetail.getItem());
		
		if(itemDetails == null){
			itemDetails = new ItemDetails();
		}
		
		float countQty = 0;
		float INVqty = 0;
		try{
			// If the quantity does not parse, the inventory quantity stays 0 and only the stack
			// trace is printed.
			INVqty = Float.parseFloat(systemItemDetail.getQty());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The count is inventory plus difference, e.g. qty "5" with difference -2 gives count 3.0
		// and inventory 5.0. This parse is not guarded, so a bad quantity throws out to export_Hw,
		// which then returns null.
		countQty = (float) systemItemDetail.getDifference() + Float.parseFloat(systemItemDetail.getQty());
		// When flag is set, the count is the raw qty and INVqty is forced to 0. export_Hw sets it
		// for counted items the stock lacks (flag 4), whose difference already is their qty.
		if(flag){
			try{
				countQty = Float.parseFloat(systemItemDetail.getQty());
			}catch(Exception e){
				e.printStackTrace();
			}
			INVqty = 0;
		}
	
		StringBuffer snBuffer = new StringBuffer(systemItemDetail.getSerialNo());
		// Serial numbers separated by CRLF are joined with "/" so each report row stays on one
		// line, e.g. "A\r\nB" becomes "A/B".
		snBuffer = new StringBuffer((snBuffer.toString().replace("\r\n", "/")));
		
		// The difference is written as a double, so -2 appears as "-2.0", and the quantities as
		// floats such as "3.0".
		double difference = systemItemDetail.getDifference();

		StringBuffer itemStrBuf = new StringBuffer();
		itemStrBuf.append(site.getProjectCode()).append("\t"); // projectCode
		itemStrBuf.append(site.getProjectName()).append("\t"); // projectName
		itemStrBuf.append(site.getContractNo()).append("\t"); // ContractNo
		itemStrBuf.append(site.getSiteId()).append("\t"); // siteCode
		itemStrBuf.append(site.getSiteName()).append("\t"); // siteName
		itemStrBuf.append(systemItemDetail.getItem()).append("\t"); // item
		itemStrBuf.append(itemDetails.getModelName()).append("\t"); // model
		itemStrBuf.append(itemDetails.getDescription()).append("\t"); // Description
		itemStrBuf.append(itemDetails.getUnit()).append("\t");//Unit 
		itemStrBuf.append(snBuffer).append("\t"); // SN
		itemStrBuf.append(countQty).append("\t"); // Count qty
		itemStrBuf.append(INVqty).append("\t"); // INVqty
		itemStrBuf.append(difference).append("\t"); // difference
		itemStrBuf.append(status).append("\t"); // status
		itemStrBuf.append(site.getPhysicalSiteCode()).append("\t"); // physicalSiteCode
		itemStrBuf.append(MPUtility.getPhoneNumber(context)).append("\t"); // PhoneNumber
		// The 17th and last field carries no trailing tab, while the export_Hw header line ends
		// with one.
		itemStrBuf.append(MPUtility.getCurrentUser(context)); // user
		

		return itemStrBuf.toString();
	}
}
