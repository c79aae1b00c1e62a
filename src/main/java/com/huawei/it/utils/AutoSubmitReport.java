/*
 * Walks through the sites loaded by querySiteList(4), sending each one either to a system-item
 * download or straight to report submission, driven by the messages that WebServiceUtil and
 * AutoLoginTask post back to autoLoginHandler. itemid is the cursor shared by submitInBack and the
 * handler. Each non-login call advances it, and a call past the last site resets it to -1 and
 * starts nothing. A later call then begins again at 0. A successful auto-login calls
 * submitInBack(true), which retries the current site without advancing.
 */
package com.huawei.it.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.mjet.login.AutoLoginTask;

import java.util.List;

public class AutoSubmitReport {
	Context mContext;

	// 操作数据库的类
	SQLiteDBManipulator db;
	App app;
	List<SiteDetail> siteDetails;
	SiteDetail currentSiteDetail;
	/**
	 * Starts at -1 so that the first submitInBack(false) lands on index 0.
	 */
	int itemid = -1;

	public AutoSubmitReport(Context c, App app) {
		this.mContext = c;
		this.app = app;

		db = new SQLiteDBManipulator(c);
	}

	public void submitInBack(boolean isAutologin) {
		Log.d("cc", "submitInBack");
		// The list is loaded once per instance and not requeried, so sites added later are not
		// seen by this object.
		if (siteDetails == null)
			siteDetails = db.querySiteList(4);

		if (siteDetails != null && siteDetails.size() != 0) {
			// 遍历在数组里面的所有的点位
			if (!isAutologin)
				itemid++;

			// With three sites, itemid reaching 3 resets it to -1 and sends no request, ending
			// this pass.
			if (itemid >= siteDetails.size()) {// 当循环到最后的时候，下一个跳到0，重头开始
				itemid = -1;
			} else {
				/* 执行该点位的查询命令 */
				currentSiteDetail = siteDetails.get(itemid);

				// When a download is started, its later message 17 or 19 in the handler triggers
				// the submission for the same site.
				if (checkDownloadTime(currentSiteDetail))
					WebServiceUtil.DownloadSystemItem(mContext, currentSiteDetail, autoLoginHandler, app);
				else
					WebServiceUtil.submitReport(mContext, autoLoginHandler, app, currentSiteDetail);
			}
		}
	}

	/**
	 * 检查点位的查询时间和日报的提交时间之间的间隔
	 * 
	 * @param siteDetail
	 *            点位
	 * @return 是否允许查询部件
	 */
	private boolean checkDownloadTime(SiteDetail siteDetail) {
		// Only the newest item row is used; the method returns false only when that row has a
		// parseable download time less than one hour old.
		List<SystemItemDetail> temp = db.querySystemItemDetailList(siteDetail.getCesSiteId(), 0, 1);
		if (temp.size() > 0) {// 按照id逆序查询，则最新的下载部件的时间在第一个
			long downloadTime = -1;
			try {
				downloadTime = Long.parseLong(temp.get(0).getDownloadTime());
			} catch (Exception e) {
			}

			if (downloadTime != -1) {
				long currentTime = System.currentTimeMillis();
				// Integer division truncates, so 59 minutes (3540000 ms) gives 0 and skips the
				// download, while 61 minutes gives 1 and downloads again.
				if (((currentTime - downloadTime) / 1000 / 60 / 60) < 1) {// 日报提交时间距离部件查询时间小于1小时，则不用再次查询部件
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that constructs this
	 * object.
	 */
	private Handler autoLoginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 17:
			case 19:
				/* 执行该站点的提交流程 */
				WebServiceUtil.submitReport(mContext, autoLoginHandler, app, currentSiteDetail);
				break;
			// Marks the site with status 2, saves it, notifies, broadcasts a list refresh, then
			// moves to the next site.
			case 18:
				// 失败:① 在通知栏提示点位失败。② 更新站点状态。③ 继续下一个点位
				currentSiteDetail.setSiteStatus(2);
				db.updateSiteDetailById(currentSiteDetail);
				app.showNotification(mContext.getString(R.string.system_count_submit_fail), currentSiteDetail);
				Intent intent = new Intent("com.huawei.sitelist.updateview");
				mContext.sendBroadcast(intent);
				submitInBack(false);
				break;
			case 20:
			case 21:
				submitInBack(false);
				break;
			case 34:
				// 进行自动登录
				autoLogin(mContext, autoLoginHandler);
				break;
			// An AUTO_LOGIN_UNSUCESSED message whose obj is "successed" is still handled as a
			// successful login.
			case AutoLoginTask.AUTO_LOGIN_UNSUCESSED:
				String strMsg = (String) msg.obj;
				if (strMsg != null && strMsg.equals("successed")) {
					submitInBack(true);

				} else {
					currentSiteDetail.setSiteStatus(2);
					db.updateSiteDetailById(currentSiteDetail);
					app.showNotification(mContext.getString(R.string.system_count_submit_fail), currentSiteDetail);
					Toast.makeText(mContext, "login failed:" + strMsg, Toast.LENGTH_SHORT).show();
					Log.i("AutoSubmitReport", currentSiteDetail.getSiteId() + " login failed:");
					submitInBack(false);
				}

				break;
			case AutoLoginTask.AUTO_LOGIN_SUCESSED:
				Log.i("SiteSignMainFragment", "login successed");
				submitInBack(true);
				break;
			default:
				break;
			}
		}
	};

	/***
	 * 进行自动登录
	 * 
	 * @param context
	 *            上下文
	 * @param handler
	 *            进行回调的Handler
	 */
	private void autoLogin(Context context, Handler handler) {
		// The handler is passed in, so the task's outcome can arrive as the AutoLoginTask message
		// codes handled above.
		AutoLoginTask autoLoginTask = new AutoLoginTask(context, handler);
		autoLoginTask.execute(true);
	}

}
