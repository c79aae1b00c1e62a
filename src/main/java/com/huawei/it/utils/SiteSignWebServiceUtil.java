/*
 * Singleton helper that runs two network jobs for a site: downloading its DN data and submitting a
 * list of unsigned DownLoadDN records. Each job runs on an AsyncTask that posts to one servlet
 * endpoint and turns the reply into a status string. onPostExecute maps that string to a message
 * on the caller's Handler and then calls cancel() to close the dialog and drop task references.
 * The entry methods store context, site, handler and list in fields shared by the tasks and the
 * auto-login path. On "login_timeout", autoLogin replays the same entry method with those stored
 * fields.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.huawei.ces.R;
import com.huawei.it.custom.LoadingDialog;
import com.huawei.it.main.AutoLoginAsyTask;
import com.huawei.it.model.App;
import com.huawei.it.model.DownLoadDN;
import com.huawei.it.model.SiteDetail;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.request.MPHttpRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteSignWebServiceUtil extends BaseWebserviceUtil{
	private static String TAG ="SiteSignWebServiceUtil";
	/**
	 * Created on the first getInstance call and reused afterwards; the inner tasks reach back into
	 * it through getInstance().
	 */
	public static SiteSignWebServiceUtil siteSignWebServiceUtil;
	public static final int LOADINGDIALOG_CANCEL = 5121;   // 加载框被取消
	public static final int SERVICE_ERROR = 5122;  //服务器请求失败
	
	private SiteSignDownLoadAsyncTask siteSignDownLoadAsyncTask;
	private AutoLoginAsyTask loginTask;
	private LoadingDialog loadingDialog;
	
	/**
	 * Static and shared by both task types: cancel() sets it when a task is live, and each entry
	 * method clears it before starting a new task, so background code can report "canceled".
	 */
	private static boolean isInterrupt = false;
	
	/**
	 * siteDetail, mContext, downLoadHandler and list are kept so autoLoginSucceed can replay the
	 * interrupted call with the same arguments.
	 */
	private SiteDetail siteDetail;
	private Context mContext;
	private Handler downLoadHandler;
	
	private SubmitUnSignedDataAsyncTask submitUnSignedDataAsyncTask;
	private List<DownLoadDN> list;
	private App app;
	
	public static SiteSignWebServiceUtil getInstance(){
		if(siteSignWebServiceUtil== null){
			siteSignWebServiceUtil = new SiteSignWebServiceUtil();
		}
		return siteSignWebServiceUtil;
	}
	
	/**
	 * Returns false and does nothing when Commons.getAlertOfNetWork reports no network; true only
	 * means the task was started, and the outcome arrives later on the handler.
	 */
	public boolean downloadSiteDN(Context context,SiteDetail site,Handler handler){
		boolean ret = false;
		if(Commons.getAlertOfNetWork(context)){
			// Only a previous download task is stopped here; an already showing dialog is kept and
			// just gets a new message.
			if(siteSignDownLoadAsyncTask != null){
				siteSignDownLoadAsyncTask.cancel(true);
				siteSignDownLoadAsyncTask = null;
			}
			// mContext must be set before showLoadingDialog, which builds a new LoadingDialog from
			// it.
			this.mContext = context;
			this.siteDetail = site;
			this.downLoadHandler = handler;
			showLoadingDialog(context.getString(R.string.site_dn_loading));
	        isInterrupt = false;
	        siteSignDownLoadAsyncTask = new SiteSignDownLoadAsyncTask();
			siteSignDownLoadAsyncTask.execute("");
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 提交未签收数据
	 * @param context
	 * @param site
	 * @param handler
	 * @param list
	 */
	public boolean submitUnSignedData(Context context,SiteDetail site,Handler handler,List<DownLoadDN> list){
		boolean ret = false;
		if(Commons.getAlertOfNetWork(context)){
			// Unlike downloadSiteDN, a pending submit triggers the full cancel(), which also
			// closes the dialog and stops any login or download task before a fresh dialog is
			// shown.
			if(submitUnSignedDataAsyncTask!=null){
				cancel();
			}
			this.mContext = context;
			this.siteDetail = site;
			this.list = list;
			this.downLoadHandler = handler;
			// The cast requires the application object to be an App; app is later used for submit
			// notifications and building the request.
			app = (App)mContext.getApplicationContext();
			showLoadingDialog(context.getString(R.string.site_dn_loading_message));
			isInterrupt = false;
			submitUnSignedDataAsyncTask = new SubmitUnSignedDataAsyncTask(list);
			submitUnSignedDataAsyncTask.execute("");
			ret = true;
		}
		return ret;
	}
	
	@Override
	protected void autoLogin(
			final String tag){
		// tag is the class name of the task that hit the login timeout; any earlier login attempt
		// is cancelled so only one callback can replay work.
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}

		loginTask = new AutoLoginAsyTask(mContext, downLoadHandler,
				new AutoLoginAsyTask.AutoLoginAsyTaskCallBack() {
					@Override
					public void onLoginResultCallBack(String result) {
						if ("successed".equals(result)) {
							autoLoginSucceed(tag);
						} else {
							autoLoginFailed(result);
						}
					}
				});
		loginTask.execute(true);

	}
	@Override
	protected void autoLoginSucceed(final String tag){
		// Any tag other than the two task class names is ignored.
		if(SiteSignDownLoadAsyncTask.class.getName().equals(tag)){
			downloadSiteDN(mContext,siteDetail,downLoadHandler);
		}
		else if(SubmitUnSignedDataAsyncTask.class.getName().equals(tag)){
			submitUnSignedData(mContext,siteDetail,downLoadHandler,list);
		}
	}
	
	@Override
	protected void autoLoginFailed(String result){
		cancel();
	}
	
	@Override
	protected void showAutoLoginDialog(){
	}
	
	@Override
	protected void showLoadingDialog(String message) {
		// On a replay after auto-login the dialog is usually still showing, so only its text
		// changes and the original cancel listener stays attached.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.setMessage(message);
		} else {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(mContext);
			}
			loadingDialog
					.showLoadingDialog(new LoadingDialog.onLoadingDialogCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel() runs before the handler is told, so tasks and dialog are
							// already stopped when LOADINGDIALOG_CANCEL arrives.
							cancel();
							if (downLoadHandler != null) {
								downLoadHandler
										.sendEmptyMessage(LOADINGDIALOG_CANCEL);
							}
						}
					});
			loadingDialog.setMessage(message);
		}
	}
	
	@Override
	protected void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.closeLoadingDialog();
			// Cleared so the next showLoadingDialog builds a dialog bound to the current mContext.
			loadingDialog = null;
		}
	}
	
	@Override
	public void cancel() {
		// Each task is stopped in its own try block so an exception while cancelling one still
		// lets the others be cancelled.
		dismissLoadingDialog();
		
		try {
			if (loginTask != null) {
				loginTask.cancel(true);
				loginTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        try {
        	if(siteSignDownLoadAsyncTask!=null){
        		isInterrupt = true;
        		siteSignDownLoadAsyncTask.cancel(true);
        		// Nulling the field also makes the download task's own "siteSignDownLoadAsyncTask
        		// != null" checks fail, so its reply is turned into "canceled".
        		siteSignDownLoadAsyncTask = null;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
        	if(submitUnSignedDataAsyncTask!=null){
        		isInterrupt = true;
        		submitUnSignedDataAsyncTask.cancel(true);
        		submitUnSignedDataAsyncTask = null;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	
	class SiteSignDownLoadAsyncTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String ret = "";
			// 如果被中断了或者LoadingDialog被取消了，就不需要再执行
			if (!isInterrupt && siteSignDownLoadAsyncTask != null) {
				try {
					ret = downLoad();
				} catch (Exception e) {
					e.printStackTrace();
					ret = "service_error";
				}
			} else {
				ret = "canceled";
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Every branch except "login_timeout" ends with cancel(); the timeout branch leaves
			// the dialog open for the replay.
			if("canceled".equals(result)){
				//取消请求，不返回结果
				SiteSignWebServiceUtil.getInstance().cancel();
			}else if("login_timeout".equals(result)){
				autoLogin(SiteSignDownLoadAsyncTask.class.getName());
			}else{
				if("error".equals(result)){
					if(downLoadHandler!=null){
						downLoadHandler.sendEmptyMessage(33);
					}
					SiteSignWebServiceUtil.getInstance().cancel();
				}
				else if("service_error".equals(result)){
					// 服务器连接失败
					if (downLoadHandler != null) {
						downLoadHandler.sendEmptyMessage(SERVICE_ERROR);
					}
					SiteSignWebServiceUtil.getInstance().cancel();
				}
				else{
					if(downLoadHandler!=null){
						downLoadHandler.sendMessage(downLoadHandler.obtainMessage(32, result));
					}
					SiteSignWebServiceUtil.getInstance().cancel();
				}
			}
		}
		
		/**
		 * Posts the JSON built by JsonUtil.getDownloadDN and, after the blocking request, checks
		 * again for cancellation so a late reply is dropped.
		 */
		private String downLoad(){
			String ret = "";
			String requestStr = JsonUtil.getDownloadDN(mContext, siteDetail);
			LogUtil.i(TAG, "downlodSiteDN request="+requestStr);
			CrashHandler.saveErrorFile("downlodSiteDN request="+requestStr);
			HashMap<String, String> requestMap = new HashMap<String, String>();
			// 添加此字段，用来标识调用服务，每个service都不相同
			requestMap.put("service", "SiGMA");
			requestMap.put("params", requestStr);
			HashMap<String, Object> hashMap = MPHttpRequest.requestPost(mContext, "http://portal.example/m/uniportal/service/SOAPServlet", requestMap);
			if(!isInterrupt && siteSignDownLoadAsyncTask!=null){
				ret = (String) hashMap.get("result");
				// If the map has no "code", unboxing throws NullPointerException, which
				// doInBackground turns into "service_error".
				int code = (Integer) hashMap.get("code");
				if (code == 200) {
					CrashHandler.saveErrorFile("downlodSiteDN result="+ret);
					LogUtil.i(TAG, "downlodSiteDN result="+ret);
					if(null == ret){
						ret ="error";
					}else{
						// A 200 reply whose parsed result is "errorInfo" becomes "login_timeout";
						// otherwise the body is returned unchanged, e.g. a JSON array string goes
						// to the handler as is.
						String result = JsonUtil.getResult(ret);
						if ("errorInfo".equals(result)) {
							// 登录超时
							ret ="login_timeout";
						}
					}
				} else {
					ret = "error";
				}
			}else{
				ret = "canceled";
			}
			return ret;
		}
	}
	
	class SubmitUnSignedDataAsyncTask extends AsyncTask<String, String, String>{
		private List<DownLoadDN> list;
		public SubmitUnSignedDataAsyncTask(List<DownLoadDN> list){
			this.list = list;
		}
		@Override
		protected String doInBackground(String... params) {
			String ret = "";
			// 如果被中断了或者LoadingDialog被取消了，就不需要再执行
			if (isInterrupt) {
				ret= "canceled";
			}
			else{
				try {
					ret = submitUnSignData();
				} catch (Exception e) {
					ret = "service_error";
				}
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A "canceled" result matches no branch, so nothing is sent and cancel() is not
			// called.
			if(downLoadHandler!=null && result!=null){
				if("success".equals(result)){
					downLoadHandler.sendEmptyMessage(24);
					SiteSignWebServiceUtil.getInstance().cancel();
				}else if("error".equals(result)){
					downLoadHandler.sendEmptyMessage(25);
					SiteSignWebServiceUtil.getInstance().cancel();
				}else if("login_timeout".equals(result)){
					autoLogin(SubmitUnSignedDataAsyncTask.class.getName());
				}else if("service_error".equals(result)){
					// 服务器连接失败
					if (downLoadHandler != null) {
						downLoadHandler.sendEmptyMessage(SERVICE_ERROR);
					}
					SiteSignWebServiceUtil.getInstance().cancel();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			String msg = values[0];
			if(app!=null && msg!=null){
				if("success".equals(msg)){
					app.showNotification(mContext.getString(R.string.site_dn_submit_success), siteDetail);
				}else if("error".equals(msg)){
					app.showNotification(mContext.getString(R.string.site_dn_submit_fail), siteDetail);
				}
				super.onProgressUpdate(values);
			}
			
		}
		
		/**
		 * No cancellation check follows the request, so a reply received after cancel() still
		 * publishes a notification.
		 */
		private String submitUnSignData(){
			String ret = "";
			String requestStr = JsonUtil.submitDN(app, list,mContext);
			LogUtil.i(TAG, "submitDN request="+requestStr);
			CrashHandler.saveErrorFile("submitDN request="+requestStr);
			HashMap<String, String> requestMap = new HashMap<String, String>();
			// 添加此字段，用来标识调用服务，每个service都不相同
			requestMap.put("service", "SiGMA");
			requestMap.put("params", requestStr);
			HashMap<String, Object> hashMap = MPHttpRequest.requestPost(mContext, "http://portal.example/m/uniportal/service/SOAPServlet", requestMap);
			ret = (String)hashMap.get("result");
			int code = (Integer)hashMap.get("code");
			if (code != 200) {
				ret = "error";
				publishProgress(ret);
			}
			else{
				LogUtil.i(TAG, "submitDN result="+ret);
				CrashHandler.saveErrorFile("submitDN result="+ret);
				String result = JsonUtil.getSubmitReportResult(ret);
				// A null result, one containing "dbError", or exactly "error" counts as failure
				// before the body is parsed.
				if(null==result || result.contains("dbError") || result.equals("error")){
					ret = "error";
					publishProgress(ret);
				}else if (result.equals("errorInfo")) {
					// 登录超时
					ret = "login_timeout";
				} else{
					try {
						JSONObject obj = new JSONObject(ret);
						// JSONObject.get throws JSONException when "Return" is missing; a numeric
						// 0 also yields "0", so {"Return":0} and {"Return":"0"} both succeed,
						// while {"Return":"1"} fails.
						String returnStr = obj.get("Return").toString();
						if("0".equals(returnStr)){
							ret = "success";
							publishProgress(ret);
						}
						else{
							ret = "error";
							publishProgress(ret);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// When the body is not parseable JSON, the parsed result text must equal
						// {"Return":"0"} exactly to count as success.
						if(result.equals("{\"Return\":\"0\"}")){
							ret = "success";
							publishProgress(ret);
						}
						else{
							ret = "error";
							publishProgress(ret);
						}
					}
				}
			}
			return ret;
		
		}
		
	}
	
	/**
	 * Performs the same submit request synchronously on whatever thread runs it, without
	 * notifications or handler messages.
	 */
	class SubmitUnSignedDataRunnable implements Runnable{
		private List<DownLoadDN> list;
		public SubmitUnSignedDataRunnable(List<DownLoadDN> list){
			this.list = list;
		}
		@Override
		public void run() {
			// 如果被中断了或者LoadingDialog被取消了，就不需要再执行
			if (downLoadHandler != null &&!isInterrupt) {
				submitUnSignData();
			}
		}
		
		private String submitUnSignData(){
			String ret = "";
			String requestStr = JsonUtil.submitDN(app, list,mContext);
			LogUtil.i(TAG, "submitDN request="+requestStr);
			CrashHandler.saveErrorFile("submitDN request="+requestStr);
			HashMap<String, String> requestMap = new HashMap<String, String>();
			// 添加此字段，用来标识调用服务，每个service都不相同
			requestMap.put("service", "SiGMA");
			requestMap.put("params", requestStr);
			HashMap<String, Object> hashMap = MPHttpRequest.requestPost(mContext, "http://portal.example/m/uniportal/service/SOAPServlet", requestMap);
			ret = (String)hashMap.get("result");
			int code = (Integer)hashMap.get("code");
			if (code != 200) {
				ret = "error";
			}
			else{
				LogUtil.i(TAG, "submitDN result="+ret);
				CrashHandler.saveErrorFile("submitDN result="+ret);
				String result = JsonUtil.getSubmitReportResult(ret);
				if(null==result || result.contains("dbError") || result.equals("error")){
					ret = "error";
				}else if (result.contains("errorInfo")) {
					// 登录超时
					ret = "login_timeout";
				} else{
					try {
						JSONObject obj = new JSONObject(ret);
						String returnStr = obj.get("Return").toString();
						if("0".endsWith(returnStr)){
							ret = "success";
						}
						else{
							ret = "error";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(result.equals("{\"Return\":\"0\"}")){
							ret = "success";
						}
						else{
							ret ="error";
						}
					}
				}
			}
			return ret;
		
		}
		
	}
	
}
