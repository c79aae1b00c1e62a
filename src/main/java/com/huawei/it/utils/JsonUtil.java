/*
 * Builds the JSON request strings the app sends to its server, and turns the server's JSON replies
 * into model objects, result strings or stored rows. Each request builder sets a "method" name and
 * mostly takes "userID" from MPUtility.getCurrentUser. submitDN and submitReport also take
 * location fields from the App argument and the phone number from MPUtility. Every method catches
 * its own JSON errors and returns what was built or parsed up to that point, so callers get a
 * string, a possibly shorter list or a default instead of an exception. The exceptions are
 * submitReport and getSystemCountURL, which can return null. Only parserSystemItemDetail writes to
 * the database.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.util.Log;

import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.DownLoadDN;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.mjet.utility.MPUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json工具类，目前主要生成服务器需要的Json格式
 */
public class JsonUtil
{



	/**
	 * @Title: submitDN
	 * @param
	 * @memo: 提交大 Json 格式 子 Json DN_List type:Array：
	 * @params @return (设定文件)
	 * @return_type: String
	 * @throws
	 */
	public static String submitDN(App App,List<DownLoadDN> datas,Context mContext)
	{
		// Sign_Date is the device's local time in the default time zone, formatted with dashes and
		// a 24-hour clock.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		String time = sdf.format(new Date());
		
		// The same user name fills both Sign_By and the top-level userID. String.format in
		// Sign_Memo writes "null" for any null latitude, longitude, phone number or address.
		String userName =  MPUtility.getCurrentUser(mContext);
		
		//Sign_Memo 格式 纬度(String)，经度(String)，电话号码(String)，地址(String)
		String signMemo = String.format("%1$s,%2$s,%3$s,%4$s",App.Latitude,App.Longitude,MPUtility.getPhoneNumber(mContext),App.addrStr);

		JSONArray upJsonArray = new JSONArray();

		// There is one DN_List entry per DownLoadDN, in list order, and an empty list sends an
		// empty DN_List. A failing put is caught inside the loop, so that entry is left out and
		// the rest are still sent.
		for (DownLoadDN downLoadDN : datas)
		{
			JSONObject updn = new JSONObject();
			try
			{
				updn.put("DN_No", downLoadDN.getDnNo());
				// A queryFlag of 0 makes Sign_No repeat the DN number. Any other value sends the
				// inventory code instead: queryFlag 1 with inventory code "X1" gives Sign_No "X1".
				if(downLoadDN.getQueryFlag() == 0){
					updn.put("Sign_No", downLoadDN.getDnNo());
				}else{
					updn.put("Sign_No", downLoadDN.getInventoryCode());
				}
				
				// Sent as text, so 0 goes out as "0".
				updn.put("queryFlag", downLoadDN.getQueryFlag()+"");
				upJsonArray.put(updn);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		/*
		Json 格式如下
		{
			  "method": "signedDnUpload",
			  "signedDnList": {
			    "Sign_By": "...",
			    "Sign_Memo": "23.The client MSISDN,22.addressStr",
			    "Sign_Date": "2012/07/25 21:17:57",
			    "DN_List": [
			      {
			        "DN_No": "the DN No of down load",
			        "Sign_No": "the DN No of down load"
			      },
			      {
			        "DN_No": "the DN No of down load",
			        "Sign_No": "The code of scan 物料条码"
			      },
			      {
			        "DN_No": "the DN No of down load",
			        "Sign_No": "the DN No of down load"
			      }
			    ]
			  },
			  "userID": "..."
			}
		 */
		JSONObject object = new JSONObject();

		// 子 Json
		JSONObject DNobject = new JSONObject();
		// The inner object is attached only after its own puts. If a put here fails, the output
		// keeps only the keys set before the failure, and can be "{}".
		try
		{
			DNobject.put("Sign_By", userName);
			DNobject.put("Sign_Memo", signMemo);
			DNobject.put("Sign_Date", time);
			
			DNobject.put("DN_List", upJsonArray);
			
			object.put("method", "signedDnUpload");
			object.put("signedDnList", DNobject);
			object.put("userID", userName);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return object.toString();

	}
	


	/**
	 * @Title: parserSiteDetails
	 * @param
	 * @memo: 将服务器反馈的Json 转换为 List<SiteDetail>
	 * @params @param result
	 * @params @return (设定文件)
	 * @return_type: List<SiteDetail>
	 * @throws
	 */
	public static List<SiteDetail> parserSiteDetails(String result, SQLiteDBManipulator db)
	{
		String projectName = "",
				siteId = "",
				contractNo = "",
				physicalSiteCode = "",
				cesSiteId = "",
				address = "",
				physicalSiteId = "",
				siteName = "";

		// Missing fields become "" through optString. Every site also gets isCreated 0 and the
		// parse time in epoch milliseconds as text.
		List<SiteDetail> siteDetails = new ArrayList<SiteDetail>();

		try
		{
			// Malformed text or a missing "Sites" array throws, and the catch returns the list
			// built so far, which is empty in those cases.
			JSONObject jsonObject = new JSONObject(result);
			/*
			 { 
			 " Sites ":[ 
				 { 
					 "Project_Name":"Project of BSRTWBTS-GZ-T02", 
					 "Project_Code": "TWNFGBMO140401743457614", 
					 "Site_ID": "BPS12LOKWAG215001B0", 
					 "Contract_No": "98-601TW00124341914634001", 
					 "Physical_Site_Code":"81113011A1930", 
					 "CES_Site_ID": "111160YYWYYG1", 
					 "RAD_Code": "NULL", 
					 "Physical_Site_ID": "1111349YYWYN8", 
					 "Address": "Address", 
					 "Site_Name": "Site_Name" 
					 } ] 
			 }
			 */

			JSONArray jsonArray_Sites = jsonObject.getJSONArray("Sites");

			for (int i = 0; i < jsonArray_Sites.length(); i++)
			{
				// A Sites element that is not an object throws here, so it and every later element
				// are dropped.
				JSONObject json_Sites = jsonArray_Sites.getJSONObject(i);
				
				String sid = json_Sites.optString("Site_ID","");
				String project_code = json_Sites.optString("Project_Code","");

				projectName = json_Sites.optString("Project_Name","");
				siteId = sid;
				contractNo = json_Sites.optString("Contract_No","");
				physicalSiteCode = json_Sites.optString("Physical_Site_Code","");
				cesSiteId = json_Sites.optString("CES_Site_ID","");
				address = json_Sites.optString("Address","");
				physicalSiteId = json_Sites.optString("Physical_Site_ID","");
				siteName = json_Sites.optString("Site_Name","");

				SiteDetail siteDetail = new SiteDetail();
				siteDetail.setProjectName(projectName);
				siteDetail.setProjectCode(project_code);
				siteDetail.setSiteId(siteId);
				siteDetail.setContractNo(contractNo);
				siteDetail.setPhysicalSiteCode(physicalSiteCode);
				siteDetail.setCesSiteId(cesSiteId);
				siteDetail.setIsCreated(0);
				siteDetail.setPhysicalSiteId(physicalSiteId);
				siteDetail.setAddress(address);
				siteDetail.setSiteName(siteName);
				siteDetail.setDownloadTime(System.currentTimeMillis() + "");
				
				siteDetails.add(siteDetail);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Callers get a list, never null, even on failure.
		return siteDetails;

	}
	
	/**
	 * @Title: getDownlodSiteDetailsCount
	 * @param
	 * @memo: 获取服务器反馈的站点数量，解析失败时返回 0
	 * @params @param result
	 * @params @return (设定文件)
	 * @return_type: int
	 * @throws
	 */
	public static int getDownlodSiteDetailsCount(String result)
	{
		// Any failure, including null or malformed text or a missing Sites key, gives 0. Otherwise
		// the result is the length of the Sites array.
		int count = 0;
		try
		{
			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray_Sites = jsonObject.getJSONArray("Sites");
			count = jsonArray_Sites.length();
			
		} catch (Exception e)
		{
			count = 0;
		}

		return count;

	}
	

	/**
	 * @memo: 获取Json 数据的返回信息
	 * @params @param result
	 * @params @return (设定文件)
	 */
	public static String getResult(String result)
	{
		
		// 从json 里面取出返回值和错误值
		String return_num = "";
		// Checks run in priority order. An errorInfo containing "(1000)" gives "errorInfo", and
		// any other non-empty errorInfo is returned as is. After that, Return "success" gives
		// "true", "need_confirm" passes through, and anything else gives ErrorMsg, or "error" when
		// ErrorMsg is absent.
		String error_msg = "";
		String interfaceEorror = "";
		
		try
		{
			// If the text is not a JSON object, the catch leaves result holding the raw input, so
			// callers can get the server text itself back.
			JSONObject jsonObject = new JSONObject(result);
			
			return_num = jsonObject.optString("Return","");
			error_msg = jsonObject.optString("ErrorMsg","error");
			interfaceEorror = jsonObject.optString("errorInfo","");
			if(interfaceEorror.contains("(1000)")){        //接口出错
				result = "errorInfo";
			}else if(!"".equals(interfaceEorror)){         //接口出错
				result = interfaceEorror;
			}else{
				// Example: {"Return":"fail"} with no ErrorMsg returns "error".
				if(return_num.equals("success")){          //上传成功
					result = "true";
				}else if("need_confirm".equals(return_num)){//需要确认
					result = return_num;
				}else{                                     //上传失败
					result = error_msg;
				}
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;

	}
	
	/**
	 * Maps a report upload reply to a string. errorInfo containing "(1000)" gives "errorInfo", and
	 * containing "(2030)" gives "dbError". Otherwise Return "0" gives "0", and Return "1" gives
	 * ErrorMsg or "error". Any other or missing Return, and text that is not a JSON object, leave
	 * the raw input as the result, so {"Return":"2"} comes back unchanged.
	 */
	public static String getSubmitReportResult(String result)
	{
		String return_num = "";
		String error_msg = "";
		String interfaceEorror = "";
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			interfaceEorror = jsonObject.optString("errorInfo","");
			// errorInfo is checked before Return, so an errorInfo marker wins even when Return is
			// "0".
			if(interfaceEorror.contains("(1000)")){//接口出错
				result = "errorInfo";
			}else if(interfaceEorror.contains("(2030)")){//服务器错误
				result = "dbError";
			}else{
				return_num = jsonObject.optString("Return","");
				if("0".equals(return_num)){//上传成功
					result = return_num;
				}else if("1".equals(return_num)){//上传失败
					error_msg = jsonObject.optString("ErrorMsg","error");
					result = error_msg;
				}
			}
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;

	}

	/**
	 * @Title: parserSiteDN
	 * @param
	 * @memo: 将服务器反馈的 DN Json 转换为 List<DownLoadDN>
	 * @params @param result
	 * @params @return (设定文件)
	 * @return_type: List<DownLoadDN>
	 * @throws
	 */
	public static List<DownLoadDN> parserSiteDN(String result)
	{
		// Returns the DNs parsed before any failure. Malformed text or a missing Details array
		// gives an empty list.
		List<DownLoadDN> downLoadDNs = new ArrayList<DownLoadDN>();

		try
		{
			JSONObject jsonObject = new JSONObject(result);

			// CES_Site_ID and Project_Code come from the top level and are copied into every DN,
			// while the other fields come from each Details entry.
			String ces_id = jsonObject.optString("CES_Site_ID","");
			String project_code = jsonObject.optString("Project_Code","");
			JSONArray jsonArray_Details = jsonObject.getJSONArray("Details");

			for (int i = 0; i < jsonArray_Details.length(); i++)
			{
				JSONObject json_Details = jsonArray_Details.getJSONObject(i);

				DownLoadDN downLoadDN = new DownLoadDN();
				downLoadDN.setProjectName(json_Details.optString("Project_Name",""));
				downLoadDN.setProjectCode(project_code);
				downLoadDN.setSiteId(json_Details.optString("Site_ID",""));
				downLoadDN.setContractNo(json_Details.optString("Contract_No",""));
				// The reply key is "Dn_No", which differs in case from the "DN_No" key that
				// submitDN sends.
				downLoadDN.setDnNo(json_Details.optString("Dn_No",""));
				downLoadDN.setCesSiteId(ces_id);
				downLoadDN.setRad(json_Details.optString("RAD",""));
				downLoadDN.setHeaderId(json_Details.optString("Header_ID",""));
				downLoadDN.setInventoryCode(json_Details.optString("Inventory_Code",""));
				// optInt gives 0 when queryFlag is missing or not numeric, and submitDN then sends
				// the DN number as Sign_No.
				downLoadDN.setQueryFlag(json_Details.optInt("queryFlag"));
				// Every downloaded DN starts with flag 0.
				downLoadDN.setFlag(0);

				downLoadDNs.add(downLoadDN);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return downLoadDNs;
	}

	/**
	 * @Title: getDownloadDN
	 * @param
	 * @memo: 获取服务器需要的Json 格式
	 *        {"method":"unsigedDnDownload","projectCode":"TWNFCSWC140401743457745"
	 *        ,"userID": "..." }
	 * @params @param site_detail
	 * @params @return (设定文件)
	 * @return_type: String
	 * @throws
	 */
	public static String getDownloadDN(Context c, SiteDetail site_detail)
	{
		JSONObject object = new JSONObject();
		try
		{
			/*
			 * {"method":"unsigedDnDownload","projectCode"
			 * :"TWNFCSWC140401743457745", "cesSiteId" :"181117D1D1D76",
			 * "userID": "...",
             * "queryFlag": "1"}
			 */
			object.put("method", "unsigedDnDownload");
			// Android's JSONObject.put removes the key when the value is null, so a null project
			// code or CES site id is left out rather than sent.
			object.put("projectCode", site_detail.getProjectCode());
			object.put("cesSiteId", site_detail.getCesSiteId());
			object.put("userID", MPUtility.getCurrentUser(c));
			// Here queryFlag is the string "1", not a number.
			object.put("queryFlag", "1");
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		return object.toString();
	}

	
	/**
	 * @Title: postUploadDN
	 * @param
	 * @memo: 生成上传已签收 DN 的 Json
	 * @params @param c
	 * @params @param uploadData
	 * @params @return (设定文件)
	 * @return_type: String
	 * @throws
	 */
	public static String postUploadDN(Context c, String uploadData)
	{
		
		JSONObject object = new JSONObject();
		try
		{
			
			object.put("method", "signedDnUpload");
			// uploadData is put as a string value, so signedDnList arrives as an escaped JSON
			// string. submitDN instead nests a JSON object under the same key.
			object.put("signedDnList", uploadData);
			object.put("userID", MPUtility.getCurrentUser(c));

		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		return object.toString();
	}

	/**
	 * Builds {"method":"login","userID":user} from the user passed in, not from MPUtility's
	 * current user.
	 */
	public static String getLoginInfo(Context c, String user)
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put("method", "login");
			json.put("userID", user);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json.toString();
	}


	/**
	 * @Title: getSystemCountURL
	 * @param
	 * @memo: 计算所需信息
	 * @params @param c
	 * @params @param site_detail
	 * @params @return (设定文件)
	 * @return_type: String
	 * @throws
	 */
	public static String getSystemCountURL(Context c, SiteDetail site_detail)
	{

		// url stays null unless all four puts succeed, so callers get null rather than a partial
		// request.
		String url = null;
		JSONObject object = new JSONObject();

		/*
		 * {"method":
		 * "siteInventoryDownload"，"projectCode":"TWNFCSWC140401743457745",
		 * "cesSiteId":"181107000STRG1", "userID":"..."}
		 */
		try
		{
			object.put("method", "siteInventoryDownload");
			object.put("projectCode", site_detail.getProjectCode());
			object.put("cesSiteId", site_detail.getCesSiteId());
			object.put("userID", MPUtility.getCurrentUser(c));
			url = object.toString();

		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}

		return url;
	}

	/**
	 * Parses a Details reply and saves each item through db as it goes. It returns true when
	 * nothing was saved, which happens with empty Details, missing Details or unparseable text. A
	 * JSON failure partway through leaves the earlier rows saved and returns false.
	 */
	public static boolean parserSystemItemDetail(String result,SQLiteDBManipulator db)
	{
		boolean isNull = true;
		
		String projectName = "",
				contractNo = "",
				siteId = "",
				item = "",
				qty = "",
				serialNo = "";
		
		try
		{
			JSONObject jsonObject = new JSONObject(result);

			// Project_Code and CES_Site_ID are read once from the top level and copied into every
			// saved item.
			String project_code = jsonObject.optString("Project_Code","");
			String cessiteId = jsonObject.optString("CES_Site_ID","");
			JSONArray jsonArray_Sites = jsonObject.getJSONArray("Details");
			
			for (int i = 0; i < jsonArray_Sites.length(); i++)
			{
				JSONObject json_Sites = jsonArray_Sites.getJSONObject(i);

				projectName = json_Sites.optString("Project_Name","");
				contractNo = json_Sites.optString("Contract_No","");
				siteId = json_Sites.optString("Site_ID","");
				item = json_Sites.optString("Item_Code","");
				qty = json_Sites.optString("Site_Qty","");
				serialNo = json_Sites.optString("Serial_No","");
				
				SystemItemDetail systemItemDetail = new SystemItemDetail();
				systemItemDetail.setProjectCode(project_code);
				systemItemDetail.setCesSiteId(cessiteId);
				systemItemDetail.setProjectName(projectName);
				systemItemDetail.setContractNo(contractNo);
				systemItemDetail.setSiteId(siteId);
				systemItemDetail.setItem(item);
				systemItemDetail.setDownloadTime(System.currentTimeMillis()+"");
				// An exception from setQty is only printed, so the item is still saved.
				try {
					systemItemDetail.setQty(qty);
				}catch (Exception e)
				{
					e.printStackTrace();
				}
				systemItemDetail.setSerialNo(serialNo);
				systemItemDetail.setFlag(0);
				
				 // Items are saved one at a time, so rows written before a later JSON failure stay
				 // in the database.
				 db.saveSystemItemDetail(systemItemDetail);
				 
				isNull = false;
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return isNull;

	}

	/**
	 * transform the site count details to the json format of "siteCountReportUpload",
	 * returns null if building the json fails
	 */
	public static String submitReport(App App,List<SiteCountDetail> site_item_detail, SiteDetail site_detail, Context c)
	{
		// The result holds a single site under "Sites", built from site_detail. Each
		// SiteCountDetail becomes one Item_List entry, in list order.
		JSONObject json = new JSONObject();

		try
		{
			JSONObject object_site = new JSONObject();
			JSONArray array_total = new JSONArray();
			JSONArray array = new JSONArray();
			for (SiteCountDetail bean : site_item_detail)
			{
				JSONObject object = new JSONObject();
				if(bean.getItem() == null){
					object.put("Item_Code", "");
				}else{
					object.put("Item_Code", bean.getItem());
				}
				
				// A quantity of "0" is sent as an empty Count_Qty: qty "0" gives "" and qty "3"
				// gives "3".
				if("0".equals(bean.getQty())){
					object.put("Count_Qty", "");
				}else{
					object.put("Count_Qty", bean.getQty());
				}
				
				if(bean.getSn() == null){
					object.put("Serial_No", "");
				}else{
					object.put("Serial_No", bean.getSn());
				}
				array.put(object);
			}
			JSONObject object = new JSONObject();
			// Each null site or device field is sent as "", so the key is always present. Non-null
			// values are sent unchanged.
			if(site_detail.getProjectCode() == null){
				object.put("Project_Code", "");
			}else{
				object.put("Project_Code", site_detail.getProjectCode());
			}
			
			if(site_detail.getProjectName() == null){
				object.put("Project_Name", "");
			}else{
				object.put("Project_Name", site_detail.getProjectName());
			}
			
			if(site_detail.getContractNo() == null){
				object.put("Contract_No", "");
			}else{
				object.put("Contract_No", site_detail.getContractNo());
			}
			
			if(site_detail.getSiteId() == null){
				object.put("Site_ID", "");
			}else{
				object.put("Site_ID", site_detail.getSiteId());
			}
			
			if(site_detail.getCesSiteId() == null){
				object.put("CES_Site_ID", "");
			}else{
				object.put("CES_Site_ID", site_detail.getCesSiteId());
			}
			
			// The current user and the phone number are each fetched once for the null check and
			// again for the value.
			if(MPUtility.getCurrentUser(c) == null){
				object.put("Count_By", "");
			}else{
				object.put("Count_By",  MPUtility.getCurrentUser(c));
			}
			
			if(App.Longitude == null){
				object.put("Longitude", "");
			}else{
				object.put("Longitude", App.Longitude);
			}
			
			if(App.Latitude == null){
				object.put("Latitude", "");
			}else{
				object.put("Latitude", App.Latitude);
			}
			
			if(MPUtility.getPhoneNumber(c) == null){
				object.put("SIM_Card_No", "");
			}else{
				object.put("SIM_Card_No", MPUtility.getPhoneNumber(c));
			}
			
			object.put("Item_List", array);
			
			array_total.put(object);
			object_site.put("Sites", array_total);
			
			json.put("method", "siteCountReportUpload");
			json.put("siteCountReport", object_site);
			// Unlike Count_By, userID is put without a null check, so a null user removes the key.
			json.put("userID", MPUtility.getCurrentUser(c));
			Log.d("cc", json.toString());
		} catch (Exception e)
		{
			// Any exception, including one from a null site_detail, ends here and returns null
			// instead of a partial string.
			e.printStackTrace();
			return null;
		}

		return json.toString();
	}

	/**
	 * @Title: getSiteInfo
	 * @param
	 * @memo: get site detail
	 * @params @param c
	 * @params @param projectCode
	 * @params @param siteId
	 * @params @param cesSiteId
	 * @params @return (设定文件)
	 * @return_type: String
	 * @throws
	 */
	public static String getSiteInfo(Context c, String projectCode, String siteId, String cesSiteId)
	{
		JSONObject json = new JSONObject();
		try
		{

			// A null cesSiteId becomes "", so the cesSiteId key is always sent. A null projectCode
			// or siteId would instead be removed by put.
			if(cesSiteId == null){
				cesSiteId = "";
			}
			json.put("method", "siteDownload");
			json.put("userID", MPUtility.getCurrentUser(c));
			// queryFlag is the string "1", as in getDownloadDN.
			json.put("queryFlag", "1");
			json.put("projectCode", projectCode);
			json.put("siteID", siteId);
        	json.put("cesSiteId", cesSiteId);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json.toString();
	}
}
