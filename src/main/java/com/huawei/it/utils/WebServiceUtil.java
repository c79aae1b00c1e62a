/*
 * Runs the app's calls to one remote web service: system-item download, report submission,
 * site-info download, DN download and upload, and a login permission lookup. Each asynchronous
 * method first checks the network and builds a request string with JsonUtil. It then posts the
 * request with MPHttpRequest on a new thread, sending the service name and that string. The
 * outcome reaches the caller's Handler as a Message whose what is one of the MSG_ constants, with
 * any text in the bundle under "msg" or "errMsg". Three static lists record work in flight so that
 * a repeated system-item download, DN download or report submission is refused. getLoginPurview
 * instead runs its request on the calling thread and returns a code string.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.DownLoadDN;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.request.MPHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for calls to the SiGMA web service.
 */
public class WebServiceUtil {
	private static final String TAG = "WebServiceUtil";

	/**
	 * Sent under the "service" key of every request map; the request body itself goes under
	 * "params".
	 */
	public static final String SERVICE_NAME = "SiGMA";

	/**
	 * Sent when a system-item download for the same CES site id is already running; downloadSiteDN
	 * also sends it for a repeated DN download.
	 */
	public static final int MSG_SYSTEM_ITEM_DOWNLODING = 16;

	/**
	 * Results of DownloadSystemItem; IS_NULL is chosen when the parser reports that the service
	 * returned no data.
	 */
	public static final int MSG_DOWNLOD_SYSTEM_ITEM_SUCCESS = 17;
	public static final int MSG_DOWNLOD_SYSTEM_ITEM_FAIL = 18;
	public static final int MSG_DOWNLOD_SYSTEM_ITEM_IS_NULL = 19;

	/**
	 * submit report success
	 */
	public static final int MSG_SUBMIT_REPORT_SUCCESS = 20;
	/**
	 * submit report fail
	 */
	public static final int MSG_SUBMIT_REPORT_FAIL = 21;

	/**
	 * Chosen by downloadSiteInfo only from whether the result string is null.
	 */
	public static final int MSG_DOWNLOD_SITEINFO_SUCCESS = 22;
	public static final int MSG_DOWNLOD_SITEINFO_FAIL = 23;

	/**
	 * Results of uploadDN after its reply has been classified.
	 */
	public static final int MSG_SUBMIT_DN_SUCCESS = 24;
	public static final int MSG_SUBMIT_DN_FAIL = 25;

	/**
	 * Chosen by downloadSiteDN only from whether the result string is null; handlers switch on
	 * these values, so all MSG_ codes must stay distinct.
	 */
	public static final int MSG_DOWNLOD_DN_SUCCESS = 32;
	public static final int MSG_DOWNLOD_DN_FAIL = 33;

	/**
	 * Sent when the reply is recognised as "errorInfo", which every method here treats as the
	 * login having ended.
	 */
	public static final int MSG_NO_LOGIN = 34;

	/**
	 * Sent on the calling thread before any worker starts, so nothing is recorded as in flight and
	 * nothing needs undoing.
	 */
	public static final int MSG_NETWORK_DISCONNECT = 35;
	/**
	 * Sent by submitReport when the site is already being submitted or has no stored count
	 * details.
	 */
	public static final int MSG_SITECOUNT_SUBMITING=36;

	/**
	 * requests in progress
	 */
	private static final List<String> systemItemDownloading = new ArrayList<String>();
	/**
	 * DN downloads in flight; a new request counts as a repeat when project code and CES site id
	 * match an entry.
	 */
	private static final List<SiteDetail> DNDownloading = new ArrayList<SiteDetail>();
	/**
	 * Reports being submitted; existSubmit decides what counts as the same site.
	 */
	private static final List<SiteDetail> submiting = new ArrayList<SiteDetail>();

	/**
	 * download system items
	 * 
	 * @param siteDetail
	 */
	public static void DownloadSystemItem(final Context context,
			final SiteDetail siteDetail, final Handler handler, final App myapp) {
		if (!Commons.getAlertOfNetWork(context)) {// network disconnected
			handler.sendEmptyMessage(MSG_NETWORK_DISCONNECT);
			return;
		}
		final String cesSiteId = siteDetail.getCesSiteId();
		// Check and add happen on the calling thread; the worker releases the id on the HTTP
		// failure path and after the reply is handled.
		final boolean isExist = isSystemcountDownloding(cesSiteId);
		if (isExist) {
			handler.sendEmptyMessage(MSG_SYSTEM_ITEM_DOWNLODING);
			return;
		}
		systemItemDownloading.add(cesSiteId);

		Thread th = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				super.run();
				// The database helper is created inside the worker, so the delete and parse below
				// run off the calling thread.
				SQLiteDBManipulator sqlDb = new SQLiteDBManipulator(context);

				String request = JsonUtil.getSystemCountURL(context, siteDetail);
				LogUtil.i(TAG, "DownloadSystemItem request=" + request);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", SERVICE_NAME);
				map.put("params", request);
				String webServiceURL = "https://portal.example/m/uniportal/service/SOAPServlet";
				HashMap<String, Object> resultMap = MPHttpRequest
						.requestPost(context, webServiceURL, map);
				// One message is obtained up front, and every branch below fills in its what and
				// bundle before it is sent.
				Message msg = handler.obtainMessage();
				Bundle bm = msg.getData();

				// The result map must carry an Integer under "code" and may carry a String under
				// "result"; any code other than 200 takes the failure path.
				int responseCode = (Integer) resultMap.get("code");
				if (responseCode != 200) {// download system items fail
					msg.what = MSG_DOWNLOD_SYSTEM_ITEM_FAIL;
					// HTTP failure reports the generic submit-failure text, shows a notification
					// and frees the id before returning.
					String sContext = context
							.getString(R.string.site_dn_submit_fail);
					bm.putString("msg", sContext);
					msg.sendToTarget();
					myapp.showNotification(sContext, siteDetail);
					systemItemDownloading.remove(cesSiteId);
					LogUtil.i(TAG, sContext);
					return;
				}

				String result = (String) resultMap.get("result");
				LogUtil.i(TAG, "DownlodSystemItem result=" + result);
				String context1 = "";
				if (result == null) {
					context1 = context
							.getString(R.string.system_count_downlod_fail);
					msg.what = MSG_DOWNLOD_SYSTEM_ITEM_FAIL;
				} else {
					// JsonUtil.getResult decides the branch: "true" stores the items, "errorInfo"
					// means logged out, and anything else is a failure.
					String resultStr = JsonUtil.getResult(result);
					if ("true".equals(resultStr)) {
						// Stored items for this CES site id are deleted before the parser, which
						// is handed sqlDb, runs, so a new download replaces the old rows rather
						// than adding to them.
						sqlDb.deleteSystemItemDetailByCesId(siteDetail.getCesSiteId());
						boolean parserSystemCount = JsonUtil
								.parserSystemItemDetail(result, sqlDb);
						// A false return from the parser counts as success, and true counts as no
						// data.
						if (!parserSystemCount) {
							context1 = context
									.getString(R.string.system_count_downlod_success);
							msg.what = MSG_DOWNLOD_SYSTEM_ITEM_SUCCESS;
							CrashHandler.saveErrorFile(siteDetail.getSiteId() + " DownlodSystemItem result is success");
						} else {
							context1 = context
									.getString(R.string.service_no_data);
							msg.what = MSG_DOWNLOD_SYSTEM_ITEM_IS_NULL;
							CrashHandler.saveErrorFile(siteDetail.getSiteId() + " DownlodSystemItem result is service_no_data");
						}
					} else if ("errorInfo".equals(resultStr)) { // login out
						context1 = context.getString(R.string.app_login_out);
						msg.what = MSG_NO_LOGIN;
						CrashHandler.saveErrorFile(siteDetail.getSiteId() + " DownlodSystemItem result is app_login_out");
					} else {
						context1 = context
								.getString(R.string.system_count_downlod_fail);
						msg.what = MSG_DOWNLOD_SYSTEM_ITEM_FAIL;
						CrashHandler.saveErrorFile(siteDetail.getSiteId() + " DownlodSystemItem result is fail");
					}
				}
				// The id is freed before the message is sent, so a handler reacting to it can
				// start a new download at once; no notification is shown on logout.
				systemItemDownloading.remove(cesSiteId);
				if(msg.what != MSG_NO_LOGIN){
					myapp.showNotification(context1, siteDetail);	
				}
				bm.putString("msg", context1);
				msg.sendToTarget();
				CrashHandler.saveErrorFile("DownloadSystemItem request="
					+ request);
			}
		};
		th.start();
	}

	/**
	 * Linear scan by equals; with ["A1"] in flight, "A1" returns true and "A2" false.
	 */
	public static boolean isSystemcountDownloding(String cesSiteid) {
		boolean isExist = false;
		for (int i = 0; i < systemItemDownloading.size(); i++) {
			if (systemItemDownloading.get(i).equals(cesSiteid)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * A site counts as already submitting only when project name, contract number, site id and
	 * physical site id all match an entry; the entries' getters must return non-null, since equals
	 * is called on them.
	 */
	private static boolean existSubmit(SiteDetail site) {
		boolean isExisd = false;
		for (int i = 0; i < submiting.size(); i++) {

			SiteDetail tempSite = submiting.get(i);
			if ((tempSite.getProjectName().equals(site.getProjectName()))
					&& tempSite.getContractNo().equals(site.getContractNo())
					&& tempSite.getSiteId().equals(site.getSiteId())
					&& tempSite.getPhysicalSiteId().equals(
							site.getPhysicalSiteId())) {
				isExisd = true;
				break;
			}
		}
		return isExisd;
	}

	/**
	 * submit report
	 */
	public static void submitReport(final Context context,
			final Handler handler, final App myapp, final SiteDetail site) {
		if (!Commons.getAlertOfNetWork(context)) {// network disconnect
			handler.sendEmptyMessage(MSG_NETWORK_DISCONNECT);
			return;
		}
		if(existSubmit(site))
		{
			// This Toast and the one for an empty list are shown on the calling thread, so the
			// method needs a thread that can show Toasts.
			Toast.makeText(context,context.getString(R.string.submit_msg), Toast.LENGTH_LONG).show();
			if(handler!=null)
				handler.sendEmptyMessage(MSG_SITECOUNT_SUBMITING);
			return ;
		}
		final SQLiteDBManipulator sqlDb = new SQLiteDBManipulator(context);
		List<SiteCountDetail> rfiInfoList = sqlDb
				.querySiteCountDetailList(site.getId());
		// With no count details there is nothing to send; unlike the duplicate branch above, the
		// handler is used here without a null check.
		if (rfiInfoList == null || rfiInfoList.size() == 0) {
			Toast.makeText(context,
					context.getString(R.string.system_count_is_null),
					Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(MSG_SITECOUNT_SUBMITING);
			return;
		}

		// The request is built on the calling thread from the current count details, so later
		// edits to the database do not change what this call sends.
		final String submitStr = JsonUtil.submitReport(myapp, rfiInfoList, site,
				context);
		// The site is added before the background thread starts, and every exit of run removes it.
		submiting.add(site);
		Thread th = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				super.run();
				LogUtil.i(TAG, "submitReport request=" + submitStr);
				CrashHandler.saveErrorFile("submitReport request=" + submitStr);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", SERVICE_NAME);
				map.put("params", submitStr);
				String webServiceURL = "https://portal.example/m/uniportal/service/SOAPServlet";
				HashMap<String, Object> resultMap = MPHttpRequest.requestPost(
						context, webServiceURL, map);
				String result = (String) resultMap.get("result");
				int responseCode = (Integer) resultMap.get("code");
				
				// Broadcast after each status change that is saved, so site lists can refresh; the
				// logout path changes nothing and sends nothing.
				Intent inten=new Intent("com.huawei.sitelist.updateview");
				if (responseCode != 200) {// submit report fail
					Message msg = handler.obtainMessage();
					Bundle b = msg.getData();
					String errMsg = context
							.getString(R.string.site_dn_submit_fail);
					b.putString("errMsg", errMsg);
					msg.what = MSG_SUBMIT_REPORT_FAIL;
					msg.sendToTarget();
					myapp.showNotification(errMsg, site);
					CrashHandler.saveErrorFile("submitReport result=" + errMsg
							+ "\r\n" + result);
					
					submiting.remove(site);
					
					// Failure toggles the status: 4 becomes 2 and anything else becomes 4, so a
					// site at 1 goes to 4 on one failure and to 2 on a second.
					if (site.getSiteStatus() == 4) {
						site.setSiteStatus(2);
					} else {
						site.setSiteStatus(4);
					}
					sqlDb.updateSiteDetailById(site);
					context.sendBroadcast(inten);
					return;
				}

				// Reply handling: "errorInfo" means logout with no status change; "0" after
				// trimming means success and status 3; any other value, including null, means
				// failure.
				String resMsg = JsonUtil.getSubmitReportResult(result);
				if ("errorInfo".equals(resMsg)) {// login out
					Message msg = handler.obtainMessage();
					Bundle bm = msg.getData();
					String msg1 = context.getString(R.string.app_login_out);
					bm.putString("msg", msg1);
					msg.what = MSG_NO_LOGIN;
					msg.sendToTarget();
					CrashHandler.saveErrorFile("submitReport result=" + msg1);
					submiting.remove(site);
				} else {
					// Trimming lets a reply such as " 0 " count as success; the null check keeps a
					// missing result on the failure path.
					if (resMsg != null && "0".equals(resMsg.trim())) {// submit
																		// report
																		// success
						handler.sendEmptyMessage(MSG_SUBMIT_REPORT_SUCCESS);
						myapp.showNotification(
								context.getString(R.string.system_count_submit_success),
								site);
						site.setSiteStatus(3);
						sqlDb.updateSiteDetailById(site);
						context.sendBroadcast(inten);
					} else {
						// The handler is null-checked only on this branch; the success branch
						// sends to it directly.
						if (handler != null) {
							Message msg = handler.obtainMessage();
							Bundle overMsg = msg.getData();
							overMsg.putString("errMsg", resMsg);
							msg.what = MSG_SUBMIT_REPORT_FAIL;
							msg.sendToTarget();
						}

						myapp.showNotification(context.getString(R.string.system_count_submit_fail),
								site);
						if (site.getSiteStatus() == 4) {
							site.setSiteStatus(2);
						} else {
							site.setSiteStatus(4);
						}
						sqlDb.updateSiteDetailById(site);
						context.sendBroadcast(inten);

					}
					// Freed only after the new status has been saved, so a repeat submission
					// cannot start while the status is still being written.
					submiting.remove(site);
					LogUtil.i(TAG, "submitReport result=" + result);
					CrashHandler
							.saveErrorFile("submitReport result=" + result);
				}
			}

		};
		th.start();
	}

	/**
	 * downloadSiteInfo
	 */
	public static void downloadSiteInfo(final Context context, String projectCode, String siteid,
			String cesId, final Handler handler) {
		// No in-flight list is kept here, so each call starts its own request.
		if (!Commons.getAlertOfNetWork(context)) {// network disconnect
			handler.sendEmptyMessage(MSG_NETWORK_DISCONNECT);
			return;
		}

		final String downloadSiteInfoStr = JsonUtil.getSiteInfo(context,
				projectCode, siteid, cesId);
		LogUtil.i(TAG, "downloadSiteInfo request=" + downloadSiteInfoStr);
		Thread th = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				super.run();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", SERVICE_NAME);
				map.put("params", downloadSiteInfoStr);
				String webServiceURL = "https://portal.example/m/uniportal/service/SOAPServlet";

				HashMap<String, Object> resultMap = MPHttpRequest.requestPost(
						context, webServiceURL, map);
				String result = (String) resultMap.get("result");
				int responseCode = (Integer) resultMap.get("code");
				// HTTP failure is reported as MSG_SUBMIT_REPORT_FAIL with "errMsg", not as
				// MSG_DOWNLOD_SITEINFO_FAIL, so handlers must treat both codes.
				if (responseCode != 200) {// site info download fail
					Message msg = handler.obtainMessage();
					Bundle overMsg = msg.getData();
					String errMsg = context
							.getString(R.string.site_dn_submit_fail);
					overMsg.putString("errMsg", errMsg);
					msg.what = MSG_SUBMIT_REPORT_FAIL;
					msg.sendToTarget();
					return;
				}
				LogUtil.i(TAG, "downloadSiteInfo result=" + result);
				Message msg = handler.obtainMessage();
				Bundle bm = msg.getData();
				// The raw result is passed on unparsed for the handler to read; only a null result
				// marks failure.
				bm.putString("msg", result);
				if (result == null) {// download site info fail
					msg.what = MSG_DOWNLOD_SITEINFO_FAIL;
				} else {// download site info success
					msg.what = MSG_DOWNLOD_SITEINFO_SUCCESS;
				}
				msg.sendToTarget();
				CrashHandler.saveErrorFile("downloadSiteInfo request="
						+ downloadSiteInfoStr + "\r\ndownloadSiteInfo result="
						+ result);
			}
		};
		th.start();

	}

	/**
	 * download site DN
	 */
	public static void downloadSiteDN(Context context, SiteDetail site_detail,
			Handler handler) {
		if (!Commons.getAlertOfNetWork(context)) {// network disconnect
			handler.sendEmptyMessage(MSG_NETWORK_DISCONNECT);
			return;
		}

		// The parameters are copied into finals so the anonymous thread can capture them.
		final Context mContext = context;
		final Handler mHandler = handler;
		final SiteDetail mSiteDetail = site_detail;
		boolean isExist = false;
		for (SiteDetail mSite : DNDownloading) {
			if (mSite.getProjectCode().equals(mSiteDetail.getProjectCode())
					&& mSite.getCesSiteId().equals(site_detail.getCesSiteId())) {
				isExist = true;
				break;
			}
		}
		if (isExist) {
			LogUtil.d("zyz", "getCesSiteId is exist");
			handler.sendEmptyMessage(MSG_SYSTEM_ITEM_DOWNLODING);
			return;
		}
		// Added after the duplicate check and before the worker starts; both exits of the worker
		// remove it again.
		DNDownloading.add(site_detail);

		final String request = JsonUtil
				.getDownloadDN(context, mSiteDetail);

		Thread th = new Thread() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				super.run();
				LogUtil.i(TAG, "downlodSiteDN request=" + request);
				CrashHandler.saveErrorFile("downlodSiteDN request=" + request);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", SERVICE_NAME);
				map.put("params", request);
				String webServiceURL = "https://portal.example/m/uniportal/service/SOAPServlet";

				HashMap<String, Object> resultMap = MPHttpRequest.requestPost(
						mContext, webServiceURL, map);
				String result = (String) resultMap.get("result");
				int responseCode = (Integer) resultMap.get("code");
				// HTTP failure reuses MSG_SUBMIT_REPORT_FAIL with "errMsg" and frees the entry so
				// the download can be retried.
				if (responseCode != 200) {// download DN fail
					Message msg = mHandler.obtainMessage();
					Bundle overMsg = msg.getData();
					String errMsg = mContext
							.getString(R.string.site_dn_submit_fail);
					overMsg.putString("errMsg", errMsg);
					msg.what = MSG_SUBMIT_REPORT_FAIL;
					msg.sendToTarget();
					DNDownloading.remove(mSiteDetail);
					return;
				}

				CrashHandler.saveErrorFile("downlodSiteDN result=" + result);
				LogUtil.i(TAG, "downlodSiteDN result=" + result);
				Message msg = mHandler.obtainMessage();
				Bundle bm = msg.getData();
				bm.putString("msg", result);
				if (result == null) {// download DN fail
					msg.what = MSG_DOWNLOD_DN_FAIL;
				} else {// download DN success
					msg.what = MSG_DOWNLOD_DN_SUCCESS;
				}
				msg.sendToTarget();
				// Removed after the message is sent, so the handler may still see this site as in
				// flight for a moment.
				DNDownloading.remove(mSiteDetail);
			}
		};
		th.start();
	}

	/**
	 * upload DN
	 */
	public static void uploadDN(App app, List<DownLoadDN> dnList, Context context,
			Handler handler) {
		// No in-flight list is kept for uploads, so repeated calls each send the DN list again.
		if (!Commons.getAlertOfNetWork(context)) {// network disconnect
			handler.sendEmptyMessage(MSG_NETWORK_DISCONNECT);
			return;
		}
		final Context mContext = context;
		final Handler mHandler = handler;
		final String request = JsonUtil.submitDN(app, dnList, mContext);
		Thread th = new Thread() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				super.run();
				LogUtil.i(TAG, "submitDN request=" + request);
				CrashHandler.saveErrorFile("submitDN request=" + request);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", SERVICE_NAME);
				map.put("params", request);
				String webServiceURL = "https://portal.example/m/uniportal/service/SOAPServlet";

				HashMap<String, Object> resultMap = MPHttpRequest.requestPost(
						mContext, webServiceURL, map);
				String result = (String) resultMap.get("result");
				int responseCode = (Integer) resultMap.get("code");
				if (responseCode != 200) {// submit DN fail
					Message msg = mHandler.obtainMessage();
					Bundle overMsg = msg.getData();
					String errMsg = mContext
							.getString(R.string.site_dn_submit_fail);
					overMsg.putString("errMsg", errMsg);
					msg.what = MSG_SUBMIT_REPORT_FAIL;
					msg.sendToTarget();
					return;
				}

				LogUtil.i(TAG, "submitDN result=" + result);
				CrashHandler.saveErrorFile("submitDN result=" + result);
				Message msg = mHandler.obtainMessage();
				Bundle bm = msg.getData();
				// Checks run in order: null, "dbError" or "error" means failure, "errorInfo" means
				// logout, and only then is the raw reply parsed as JSON.
				String msgStr = JsonUtil.getSubmitReportResult(result);
				bm.putString("msg", msgStr);
				if (msgStr == null || msgStr.contains("dbError")
						|| msgStr.equals("error")) {
					msg.what = MSG_SUBMIT_DN_FAIL;
				} else if (msgStr.contains("errorInfo")) {
					bm.putString("msg", mContext.getString(R.string.app_login_out));
					msg.what = MSG_NO_LOGIN;
				} else {
					try {
						JSONObject object = new JSONObject(result);
						String resultS = object.get("Return").toString();
						// Success is tested with "0".endsWith on the Return value: "0" succeeds,
						// while "1" or "10" fail.
						if ("0".endsWith(resultS)) {// submit DN success
							msg.what = MSG_SUBMIT_DN_SUCCESS;
						} else {// submit DN fail
							msg.what = MSG_SUBMIT_DN_FAIL;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (msgStr.equals("{\"Return\":\"0\"}")) {
							msg.what = MSG_SUBMIT_DN_SUCCESS;
						} else {
							msg.what = MSG_SUBMIT_DN_FAIL;
						}
					}
				}
				msg.sendToTarget();
			}
		};
		th.start();
	}
	/**
	 * get login purview
	 */
	@SuppressWarnings("unchecked")
	public static String getLoginPurview(Context context, Handler handler,
			String user) {
		// Results: "N" only for an exact {"Return":"N"}, then "HW" if the text contains HW, then
		// "SUBC", else "error"; a reply containing both HW and SUBC gives "HW".
		String result = "";
		String request = JsonUtil.getLoginInfo(context, user);
		LogUtil.i(TAG, "Login request=" + request);
		CrashHandler.saveErrorFile("Login request=" + request);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", SERVICE_NAME);
		map.put("params", request);
		String webServiceURL = "https://portal.example/m/uniportal/service/SOAPServlet";
		HashMap<String, Object> resultMap = MPHttpRequest.requestPost(context,
				webServiceURL, map);
		String trimResult = (String) resultMap.get("result");
		int responseCode = (Integer) resultMap.get("code");
		// A non-200 code gives "error" without the reply being logged or read.
		if (responseCode != 200) {
			result = "error";
		} else {
			LogUtil.i(TAG, "Login result=" + trimResult);
			CrashHandler.saveErrorFile("Login result=" + trimResult);
			String msg = JsonUtil.getSubmitReportResult(trimResult);
			if (msg == null || msg.contains("dbError") || msg.equals("error")) {
				result = "error";
			} else if (msg.contains("errorInfo")) {
				result = "error";
			} else {
				if (msg.equals("{\"Return\":\"N\"}")) {
					result = "N";
				} else if (msg.contains("HW")) {
					result = "HW";
				} else if (msg.contains("SUBC")) {
					result = "SUBC";
				} else {
					result = "error";
				}
			}
		}
		return result;
	}
}
