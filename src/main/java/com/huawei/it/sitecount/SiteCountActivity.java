/*
 * Runs a two-tab screen for one site's stock count, with a count-result tab and an
 * inventory-matching tab whose child activities register their Handlers here so this activity can
 * push delete-mode, select-all, site-replaced and system-stock-ready messages to them. Network
 * work goes through WebServiceUtil and InvMatchingUnit, which report back on mHandler,
 * autoLoginHandler and downloadSiteInfohandler. The action field records which request to repeat
 * after an automatic re-login. Submitting a report needs a site with isCreated other than 1 and
 * system stock less than an hour old: such a site is first replaced by a downloaded one, then
 * downloadSystemInfo, matching and submitReport run in turn, steered by isSubmit. Site-download
 * failures are counted, and after five, further attempts are locked for ten minutes using a time
 * kept in shared preferences.
 */
package com.huawei.it.sitecount;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.custom.LoadingDialog;
import com.huawei.it.dbutils.InvMatchingUnit;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.main.AutoLoginAsyTask;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.it.sitesign.SiteDownLoadDialogListAdater;
import com.huawei.it.utils.FileOprationUtil;
import com.huawei.it.utils.JsonUtil;
import com.huawei.it.utils.WebServiceUtil;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.login.AutoLoginTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 站点盘点页面：包含盘点结果和库存匹配两个tab
 */
public class SiteCountActivity extends TabActivity implements OnClickListener {

	/**
	 * Popup menu holding the submit, export and delete entries; built once in initView and shown
	 * below the right title button.
	 */
	private PopupWindow pw;
	private Context mContext;
	private Button left_Image;
	private Button right_Image;
	private TextView title_txt;
	private Button check_all;
	private Button check_cancel;
	private TextView delete_model_text;
	private TextView submit_txt;
	private LinearLayout submit_layout;
	private TextView export_txt;
	private TextView delete_txt;
	private TextView leftText;
	private TextView rightText;
	private RelativeLayout delete_layout;
	private TabHost host;
	/**
	 * Count rows picked while in delete mode, matched with contains/equals, so selectItem never
	 * adds the same row twice; emptied whenever delete mode closes.
	 */
	private ArrayList<SiteCountDetail> siteCountDetails_selected = new ArrayList<SiteCountDetail>();
	private App app;
	/**
	 * Request kinds stored in action before each call so autoLoginHandler can repeat it after
	 * re-login; ACTION_INPUT_SITE_INFO is instead the request code for InputSiteInfo results.
	 */
	private final int ACTION_DOWLOADING_SYTEM_ITEM = 520;
	private final int ACTION_SUBMIT_REPORT = 521;
	private final int ACTION_DOWLOADING_SITE_INFO = 528;
	private final int ACTION_INPUT_SITE_INFO = 529;// 录入站点信息

	/**
	 * Handler of the inventory-matching tab, set through setInvHandler; null until that tab
	 * registers it.
	 */
	private Handler InvHandler;
	/**
	 * Handler of the count-result tab, set through setCountHandler; receives delete-mode,
	 * select-all and site-replaced messages.
	 */
	private Handler countHandler;
	/**
	 * Last request kind sent; read only by autoLoginHandler to decide what to retry.
	 */
	private int action;
	/**
	 * True from pressing submit until the report succeeds, a failure code arrives or the user
	 * backs out; while true, fresh system stock leads on to matching and a finished match leads on
	 * to submitReport instead of an export.
	 */
	private boolean isSubmit = false;
	private ArrayList<SiteCountDetail> siteCountDetails = new ArrayList<SiteCountDetail>();
	private SiteDetail siteDetail;
	private LoadingDialog loadingDialog;
	/**
	 * Matching results, replaced one list at a time by message 4114 (arg1 0, 1 or 2) and read
	 * together when 4113 arrives.
	 */
	private List<SystemItemDetail> loss = new ArrayList<SystemItemDetail>();
	private List<SystemItemDetail> surplus = new ArrayList<SystemItemDetail>();
	private List<SystemItemDetail> same = new ArrayList<SystemItemDetail>();
	private SQLiteDBManipulator db;
	private InvMatchingUnit unit;

	private boolean isDeleteModel = false;
	/**
	 * Read from "mjet_preferences" key "user_purview" with "HW" as default; "HW" hides the submit
	 * entry and makes export run matching first.
	 */
	private String purview;
	/**
	 * Message codes shared with the two tab activities; the first four go to the count-result tab,
	 * the last three to the inventory-matching tab.
	 */
	public static final int MSG_OPEN_DELETE_MODEL = 516;
	public static final int MSG_CLOSE_DELETE_MODEL = 517;
	public static final int MSG_SELECT_ALL = 518;
	public static final int MSG_UPDATE_VIEW = 519;
	public static final int MSG_SYSTEMCOUNT_DOWNLOAD_SCCESS = 8307; // 远程系统库存详情下载成功，可以进行库存匹配
	public static final int MSG_SITE_INFO_DOWNLOAD_FAIL = 8306;// 点击匹配时 如果数据库站点是伪站点就下载站点 下载失败
	public static final int MSG_REPLACE_SITE = 8305;// 伪站点已被替换

	/**
	 * Candidate sites parsed from the most recent site download; showMyDialog cases 2 and 3 read
	 * it to pick a replacement.
	 */
	private List<SiteDetail> siteDetails;
	private String projectCode;
	private String siteid;
	/**
	 * 0 makes a failed site download count toward the lock-out in showMyDialog(1); 1 forwards the
	 * failure to the inventory tab as MSG_SITE_INFO_DOWNLOAD_FAIL.
	 */
	public int downloadFlag = 0;// 0 代表从提交报告进来 1代表从匹配盘点进来
	/**
	 * Failed site downloads in this activity; set to 0 in onCreate and again when it reaches 5 and
	 * the lock-out time is saved.
	 */
	private int downCount = 0;

	/**
	 * Receives results from WebServiceUtil system-stock and report calls and from InvMatchingUnit;
	 * several codes only close the loading dialog and clear isSubmit, which ends a pending
	 * submission.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case MSG_OPEN_DELETE_MODEL:
				updateDeleteUI(true);
				break;
			// Clearing isSubmit here stops later system-stock or matching results from chaining
			// into another submission.
			case 20:// 提交报告成功
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}

				Toast.makeText(mContext, mContext.getString(R.string.system_count_submit_success), Toast.LENGTH_LONG).show();
				isSubmit = false;
				break;
			// While submitting the loading dialog stays open, since the download leads on to
			// matching and submission.
			case 16:// 开始下载
				if (!isSubmit) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
					}
				}
				Toast.makeText(mContext, getString(R.string.system_count_downloading), Toast.LENGTH_LONG).show();
				break;
			// Both codes mean system stock is usable: a submission continues into matching,
			// otherwise the dialog closes and the inventory tab is told it can match.
			case 17:// 一小时内已下载过系统库存
			case 19:
				if (isSubmit) {
					matching();
				} else {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
					}
					// 通知库存匹配页面系统库存已可用
					if (null != InvHandler) {
						InvHandler.sendEmptyMessage(MSG_SYSTEMCOUNT_DOWNLOAD_SCCESS);
					}
				}
				break;
			// Code 18 is passed on unchanged to the inventory tab after ending any pending
			// submission.
			case 18:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}
				isSubmit = false;
				// 转发给库存匹配页面
				if (null != InvHandler) {
					InvHandler.sendEmptyMessage(18);
				}
				break;
			case 21:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}
				isSubmit = false;
				break;
			case 36:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}
				isSubmit = false;
				break;
			case 34:// 自动登录
				autoLogin(mContext, autoLoginHandler);
				break;
			case 35:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}
				isSubmit = false;
				break;
			// InvMatchingUnit sends one message per result list; arg1 picks the list, and other
			// values are ignored.
			case 4114:// 匹配结果

				int key = msg.arg1;

				switch (key) {
				case 0:
					loss = (List<SystemItemDetail>) msg.obj;
					break;
				case 1:
					same = (List<SystemItemDetail>) msg.obj;
					break;
				case 2:
					surplus = (List<SystemItemDetail>) msg.obj;
					break;

				default:
					break;
				}

				break;

			// End of matching, reached both from a submission and from an "HW" export; the three
			// lists hold the results gathered from the 4114 messages.
			case 4113:// 匹配结束

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}

				if (isSubmit) {

					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
					}
					// Any loss blocks a direct submission: the dialog's OK switches to the
					// matching tab (index 1) and drops the submission, its cancel button submits
					// anyway.
					if (loss.size() > 0) {

						final CustomDialog dialog = new CustomDialog(mContext);
						dialog.setTitle(mContext.getString(R.string.dialog_title));
						dialog.setMessage(mContext.getString(R.string.system_count_submit_check_fail));
						dialog.setOkBtnText(mContext.getString(R.string.inv_matching));
						dialog.setCancelBtnText(mContext.getString(R.string.system_count_submit));
						dialog.setCanceledOnTouchOutside(false);
						dialog.setbtnOnClick(new OnClickListener() {

							@Override
							public void onClick(View v) {
								host.setCurrentTab(1);
								isSubmit = false;
								dialog.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								submitReport(true);
								dialog.dismiss();
							}
						});
						dialog.show();

					} else {
						submitReport(true);
					}
				} else {
					// Not submitting means matching was started by an export, so the matching
					// lists are written out; a null result shows no toast.
					String result = FileOprationUtil.export_Hw(app, loss, surplus, same, siteDetail, mContext);

					if (result != null) {
						Toast.makeText(mContext, mContext.getString(R.string.export) + result, Toast.LENGTH_LONG).show();
					}

				}
				break;

			default:
				break;
			}

		};
	};

	/**
	 * Both login outcomes can end in a retry: AUTO_LOGIN_UNSUCESSED whose obj is "successed" is
	 * handled like AUTO_LOGIN_SUCESSED, reloading purview and repeating the request recorded in
	 * action; any other obj closes the dialog and offers the login screen.
	 */
	private Handler autoLoginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AutoLoginTask.AUTO_LOGIN_UNSUCESSED: {
				String strMsg = (String) msg.obj;
				if (strMsg != null && strMsg.equals("successed")) {
					purview = mContext.getSharedPreferences("mjet_preferences", Context.MODE_APPEND).getString("user_purview", "HW");
					if (action == ACTION_DOWLOADING_SYTEM_ITEM) {
						downloadSystemInfo();
					} else if (action == ACTION_SUBMIT_REPORT) {
						if (isSubmit) {
							submitReport(true);
						} else {
							submitReport(false);
						}
					} else if (action == ACTION_DOWLOADING_SITE_INFO) {
						// The retried site download passes an empty cesId, not the one given to
						// the first call.
						downloadSiteInfo(projectCode, siteid, downloadFlag, "");
					}
				} else {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
					}
					alertDialogShow();
				}
				break;
			}
			case AutoLoginTask.AUTO_LOGIN_SUCESSED:
				Log.i("SiteSignMainFragment", "login successed");
				purview = mContext.getSharedPreferences("mjet_preferences", Context.MODE_APPEND).getString("user_purview", "HW");
				if (action == ACTION_DOWLOADING_SYTEM_ITEM) {
					downloadSystemInfo();
				} else if (action == ACTION_SUBMIT_REPORT) {
					if (isSubmit) {
						submitReport(true);
					} else {
						submitReport(false);
					}
				} else if (action == ACTION_DOWLOADING_SITE_INFO) {
					downloadSiteInfo(projectCode, siteid, downloadFlag, "");
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Receives results of WebServiceUtil.downloadSiteInfo; every ending leads to refrushData or
	 * showMyDialog, except the re-login, "need_confirm" and code 35 cases.
	 */
	private Handler downloadSiteInfohandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Code 2 repeats the download for the stored projectCode and siteid with an empty
			// cesId.
			case 2:
				if (loadingDialog != null) {
					loadingDialog.setMessage(R.string.site_loading);
					loadingDialog.showLoadingDialog(null);
				}
				WebServiceUtil.downloadSiteInfo(mContext, projectCode, siteid, "", downloadSiteInfohandler);
				break;
			// The reply JSON's result field picks the branch; "true" with no parsed sites counts
			// as a failure, and "errorInfo" logs in again, after which autoLoginHandler retries
			// because downloadSiteInfo set action.
			case 22: {
				String json = msg.getData().getString("msg");
				String result = JsonUtil.getResult(json);
				if (loadingDialog != null) {
					loadingDialog.closeLoadingDialog();
				}
				if ("true".equals(result)) {
					siteDetails = JsonUtil.parserSiteDetails(json, db);
					if (siteDetails.size() > 0) {
						refrushData("true");
					} else {
						showMyDialog(1);
					}
				} else if ("errorInfo".equals(result)) {
					autoLogin(mContext, autoLoginHandler);
				} else if ("need_confirm".equals(result)) {
					Toast.makeText(mContext, getString(R.string.site_need_confirm), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, getString(R.string.site_download_fail), Toast.LENGTH_SHORT).show();
					refrushData("false");
				}
				break;
			}
			// Codes 21 and 23 are both treated as a failed download, so they count toward the
			// lock-out when downloadFlag is 0.
			case 21:
			case 23:
				if (loadingDialog != null) {
					loadingDialog.closeLoadingDialog();
				}
				refrushData("false");
				break;
			case 35:
				if (loadingDialog != null) {
					loadingDialog.closeLoadingDialog();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Runs AutoLoginAsyTask with true; its outcome arrives on the given handler.
	 */
	private void autoLogin(Context ctx, Handler handler) {
		AutoLoginAsyTask autoLoginAsyTask = new AutoLoginAsyTask(ctx, handler);
		autoLoginAsyTask.execute(true);
	}

	/**
	 * Shown when automatic login fails; OK opens LoginActivity with "login_not_force" true, cancel
	 * only closes the dialog.
	 */
	private void alertDialogShow() {
		final CustomDialog dialog = new CustomDialog(mContext);
		dialog.setTitle(mContext.getString(R.string.dialog_title));
		dialog.setMessage(mContext.getString(R.string.app_login_fail));
		dialog.setOkBtnText(mContext.getString(R.string.delete_dialog_yes));
		dialog.setCancelBtnText(mContext.getString(R.string.delete_dialog_cancel));
		dialog.setbtnOnClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent target = new Intent(SiteCountActivity.this, LoginActivity.class);
				target.putExtra("login_not_force", true);
				startActivity(target);
				overridePendingTransition(R.anim.fade_up, R.anim.fade_up_1);
				dialog.dismiss();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * The intent must carry a SiteDetail under "SiteDetail", since it is used at once; system
	 * stock is fetched right away only for sites whose isCreated is not 1, before initView adds
	 * the tabs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sitecount_main_layout);
		mContext = this;
		// 创建进度条对话框
		loadingDialog = new LoadingDialog(mContext);
		purview = mContext.getSharedPreferences("mjet_preferences", Context.MODE_APPEND).getString("user_purview", "HW");
		app = (App) getApplication();
		db = new SQLiteDBManipulator(mContext);
		unit = new InvMatchingUnit(mContext, mHandler);
		siteDetail = (SiteDetail) getIntent().getSerializableExtra("SiteDetail");

		// 非伪站点时下载系统库存详情
		if (siteDetail.getIsCreated() != 1) {
			// For a site with isCreated 1 the stock download waits until submit replaces the site
			// and replaceSite calls downloadSystemInfo.
			downloadSystemInfo();
		}
		initView();
		// Starts a fresh failure count for this screen; the saved lock-out time in preferences
		// still applies.
		downCount = 0;
		initItemImage();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// InputSiteInfo returns projectCode and siteid; the retry uses flag 0 so its failures
		// count toward the lock-out.
		case ACTION_INPUT_SITE_INFO:
			if (resultCode == RESULT_OK) {
				projectCode = data.getStringExtra("projectCode");
				siteid = data.getStringExtra("siteid");

				downloadSiteInfo(projectCode, siteid, 0, "");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// Sets up the title bar, the popup menu and the two tabs; tab ids "0" and "1" match the
		// indices used by setCurrentTab(0) and setCurrentTab(1).
		title_txt = (TextView) findViewById(R.id.head_title);
		title_txt.setText(getString(R.string.main_site_count));
		left_Image = (Button) findViewById(R.id.left_btn);
		right_Image = (Button) findViewById(R.id.right_btn);
		check_all = (Button) findViewById(R.id.check_all);
		check_cancel = (Button) findViewById(R.id.check_cancel);
		delete_model_text = (TextView) findViewById(R.id.delete_text);
		delete_layout = (RelativeLayout) findViewById(R.id.delete_layout);
		check_all.setOnClickListener(this);
		check_cancel.setOnClickListener(this);
		delete_model_text.setOnClickListener(this);
		pw = new PopupWindow(mContext);
		View view = View.inflate(mContext, R.layout.sitecount_popupwindow_layout, null);
		submit_txt = (TextView) view.findViewById(R.id.submit);
		submit_layout = (LinearLayout) view.findViewById(R.id.submit_layout);
		export_txt = (TextView) view.findViewById(R.id.export);
		delete_txt = (TextView) view.findViewById(R.id.delete);
		// Users with purview "HW" cannot submit, and their export writes matching results rather
		// than raw count rows.
		if ("HW".equals(purview)) {
			submit_layout.setVisibility(View.GONE);
			export_txt.setText(mContext.getString(R.string.export_result));
		} else {
			submit_layout.setVisibility(View.VISIBLE);
			export_txt.setText(mContext.getString(R.string.export_sitecout));
		}
		pw.setOutsideTouchable(true);
		pw.setContentView(view);
		pw.setWidth(LayoutParams.WRAP_CONTENT);
		pw.setHeight(LayoutParams.WRAP_CONTENT);
		// A transparent background drawable lets the popup draw without a frame and close on
		// outside touches.
		pw.setBackgroundDrawable(new ColorDrawable(0));
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.update();
		left_Image.setOnClickListener(this);
		right_Image.setOnClickListener(this);
		submit_txt.setOnClickListener(this);
		export_txt.setOnClickListener(this);
		delete_txt.setOnClickListener(this);
		host = getTabHost();
		TabSpec tab = host.newTabSpec("0");
		Intent intent = new Intent(this, CountResultActivity.class);
		tab.setContent(intent);
		View v = View.inflate(this, R.layout.tab, null);
		leftText = (TextView) v.findViewById(R.id.tab_txt);
		leftText.setText(getResources().getString(R.string.system_count_count_result));
		tab.setIndicator(v);

		TabSpec tab1 = host.newTabSpec("1");
		Intent intent1 = new Intent(this, INVMatchingActivity.class);
		View v1 = View.inflate(this, R.layout.tab, null);
		rightText = (TextView) v1.findViewById(R.id.tab_txt);
		rightText.setText(getResources().getString(R.string.inv_matching));
		v1.findViewById(R.id.tab_line).setVisibility(View.GONE);
		tab1.setIndicator(v1);
		tab1.setContent(intent1);

		host.addTab(tab);
		host.addTab(tab1);
		// Switching tabs leaves delete mode, so selections never carry across tabs.
		host.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (isDeleteModel) {
					updateDeleteUI(false);
				}
			}
		});

	}

	/**
	 * Goes to SiteListActivity and finishes, the same as the left title button, instead of
	 * returning through the back stack.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(mContext, SiteListActivity.class);
		mContext.startActivity(intent);
		finish();
	}

	/**
	 * 切换删除模式的界面
	 * 
	 * @param isShow
	 */
	public void updateDeleteUI(boolean isShow) {

		// Opening swaps the title buttons for the delete controls at once; closing plays the out
		// animations first and only restores the title buttons when outAnimation1 ends.
		isDeleteModel = isShow;

		final Animation inAnimation1 = AnimationUtils.loadAnimation(mContext, R.anim.from_down_to_up_translate_in);
		final Animation inAnimation2 = AnimationUtils.loadAnimation(mContext, R.anim.from_left_to_right_translate_in);
		final Animation inAnimation3 = AnimationUtils.loadAnimation(mContext, R.anim.menu_animation_in);
		Animation outAnimation1 = AnimationUtils.loadAnimation(mContext, R.anim.from_down_to_up_translate_out);
		Animation outAnimation2 = AnimationUtils.loadAnimation(mContext, R.anim.from_left_to_right_translate_out);
		Animation outAnimation3 = AnimationUtils.loadAnimation(mContext, R.anim.menu_animation_out);
		// Only outAnimation1 has a listener, so delete_layout's animation alone decides when the
		// controls are hidden.
		outAnimation1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				delete_layout.setVisibility(View.GONE);
				check_all.setVisibility(View.GONE);
				check_cancel.setVisibility(View.GONE);
				left_Image.setVisibility(View.VISIBLE);
				right_Image.setVisibility(View.VISIBLE);
				left_Image.startAnimation(inAnimation3);
				right_Image.startAnimation(inAnimation2);
			}
		});
		if (isShow) {
			left_Image.setVisibility(View.GONE);
			right_Image.setVisibility(View.GONE);
			delete_layout.setVisibility(View.VISIBLE);
			check_all.setVisibility(View.VISIBLE);
			check_cancel.setVisibility(View.VISIBLE);
			delete_layout.startAnimation(inAnimation1);
			check_cancel.startAnimation(inAnimation2);
			check_all.startAnimation(inAnimation3);
		} else {

			delete_layout.startAnimation(outAnimation1);
			check_cancel.startAnimation(outAnimation2);
			check_all.startAnimation(outAnimation3);
		}

		if (isShow) {
			setDeleteText();
		} else {

			// Closing empties the selection and tells the count tab 500 ms later, after the out
			// animations have started.
			siteCountDetails_selected.clear();
			if (null != countHandler)
				countHandler.sendEmptyMessageDelayed(MSG_CLOSE_DELETE_MODEL, 500);
		}
	}

	public SiteDetail getSiteDetail() {
		return siteDetail;
	}

	/**
	 * 设置当前站点
	 * 
	 * @param siteDetail
	 */
	public void setSiteDetail(SiteDetail siteDetail) {
		this.siteDetail = siteDetail;
	}

	/**
	 * 设置盘点结果页面的handler，用于删除模式和全选的通知
	 * 
	 * @param itemHandler
	 */
	public void setCountHandler(Handler itemHandler) {
		// Called by the count-result tab so this activity can send it MSG_CLOSE_DELETE_MODEL,
		// MSG_SELECT_ALL, MSG_OPEN_DELETE_MODEL and MSG_REPLACE_SITE.
		this.countHandler = itemHandler;
	}

	/**
	 * 设置库存匹配页面的handler
	 * 
	 * @param itemHandler
	 */
	public void setInvHandler(Handler itemHandler) {
		this.InvHandler = itemHandler;
	}

	/**
	 * 盘点结果列表中选中待删除项
	 * 
	 * @param detail
	 */
	public void selectItem(SiteCountDetail detail) {
		if (!siteCountDetails_selected.contains(detail)) {
			siteCountDetails_selected.add(detail);
			setDeleteText();
		}
	}

	/**
	 * 盘点结果列表中取消选中项
	 * 
	 * @param detail
	 */
	public void deleteItem(SiteCountDetail detail) {
		if (siteCountDetails_selected.contains(detail)) {
			siteCountDetails_selected.remove(detail);
			setDeleteText();
		}
	}

	/**
	 * 盘点结果列表全选
	 * 
	 * @param list
	 */
	public void selectAll(ArrayList<SiteCountDetail> list) {

		// Toggles by comparing sizes only: with 3 of 5 selected all 5 become selected, with 5 of 5
		// selected the selection empties.
		if (siteCountDetails_selected.size() == list.size()) {
			siteCountDetails_selected.clear();
		} else {
			siteCountDetails_selected.clear();
			siteCountDetails_selected.addAll(list);
		}
		setDeleteText();
	}

	/**
	 * 判断某一item是否已经被选中
	 * 
	 * @param detail
	 * @return
	 */
	public boolean isSelected(SiteCountDetail detail) {
		return siteCountDetails_selected.contains(detail);
	}

	/**
	 * 删除选中的盘点数据
	 * 
	 */
	private void deletSiteCount() {
		// Each selected row is deleted by site id, item and serial number; the selection list is
		// left for the caller to clear.
		for (SiteCountDetail s : siteCountDetails_selected) {
			db.deleteSiteCountDetailBySiteIDAndItem(s.getSite_detail_t_id(), s.getItem(), s.getSn());
		}
	}

	/**
	 * 下载系统库存信息，一小时内已下载过则不再下载
	 */
	public void downloadSystemInfo() {

		// Only the first system-stock row for this site is read, and its download time, stored as
		// epoch milliseconds, stands for the whole set.
		List<SystemItemDetail> temp = db.querySystemItemDetailList(siteDetail.getCesSiteId(), 0, 1);
		if (temp.size() > 0) {
			long downloadTime = -1;
			try {
				downloadTime = Long.parseLong(temp.get(0).getDownloadTime());
			} catch (Exception e) {
			}
			if (downloadTime != -1) {
				long currentTime = System.currentTimeMillis();
				// Integer division rounds down whole hours: 59 minutes gives 3,540,000 ms / 1000 /
				// 60 / 60 = 0, so the cached stock is reused; 60 minutes gives 1 and triggers a
				// download. A time that fails to parse stays -1 and also downloads.
				if ((currentTime - downloadTime) / 1000 / 60 / 60 < 1) {

					// With cached stock a submission goes on to matching through code 17, and the
					// inventory tab is told matching may start.
					if (isSubmit) {
						mHandler.sendEmptyMessage(17);
					}

					if (null != InvHandler) {
						InvHandler.sendEmptyMessage(MSG_SYSTEMCOUNT_DOWNLOAD_SCCESS);
					}
					return;
				}
			}
		}

		// The loading dialog is shown only while submitting; a background refresh on opening the
		// screen stays silent.
		if (isSubmit) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.closeLoadingDialog();
			}
			loadingDialog.setMessage(getString(R.string.system_count_downloading));
			loadingDialog.showLoadingDialog(null);
		}

		// Recorded before the call so a re-login triggered by this download repeats it.
		action = ACTION_DOWLOADING_SYTEM_ITEM;
		WebServiceUtil.DownloadSystemItem(mContext, siteDetail, mHandler, app);
	}

	/**
	 * 提交盘点报告
	 * 
	 * @param isDialog
	 */
	private void submitReport(boolean isDialog) {
		// Any open dialog is closed first, so with isDialog true the report message replaces the
		// previous one; with false no dialog is shown.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.closeLoadingDialog();
		}
		if (isDialog) {
			loadingDialog.setMessage(getString(R.string.system_count_submit_report));
			if (!loadingDialog.isShowing()) {
				loadingDialog.showLoadingDialog(null);
			}
		}
		action = ACTION_SUBMIT_REPORT;
		WebServiceUtil.submitReport(mContext, mHandler, app, siteDetail);

	}

	/**
	 * Stores the arguments so a re-login, the code-2 retry and InputSiteInfo can reuse them; cesId
	 * is sent only on this call, retries pass an empty one.
	 */
	public void downloadSiteInfo(String projectcode, String siteId, int flag, String cesId) {
		downloadFlag = flag;
		projectCode = projectcode;
		siteid = siteId;

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.closeLoadingDialog();
		}
		loadingDialog.setMessage(R.string.site_loading);
		if (!loadingDialog.isShowing()) {
			loadingDialog.showLoadingDialog(null);
		}
		action = ACTION_DOWLOADING_SITE_INFO;
		WebServiceUtil.downloadSiteInfo(mContext, projectCode, siteid, cesId, downloadSiteInfohandler);
	}

	/**
	 * "true" shows the success toast and the replacement choice, "false" the failure handling,
	 * "exist" a toast; any other string only closes the dialog, and null would throw.
	 */
	public void refrushData(String result) {

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.closeLoadingDialog();
		}
		if (result.equals("true")) {
			Toast.makeText(mContext, getString(R.string.site_download_success), Toast.LENGTH_SHORT).show();
			showMyDialog(2);

		} else if (result.equals("false")) {

			showMyDialog(1);
		} else if (result.equals("exist")) {
			Toast.makeText(mContext, getString(R.string.site_download_exist_msg), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Case 1 handles a failed site download, case 2 picks a downloaded site to replace the current
	 * one, case 3 warns that the chosen site already has count data.
	 */
	void showMyDialog(int id) {
		switch (id) {
		case 1:// 站点下载失败

			// Each counted failure raises downCount; while locked only the lock toast shows, the
			// fifth failure saves the lock time and resets the count, and earlier ones offer
			// re-entry with 5 - downCount tries left, e.g. after the first failure the dialog
			// shows 4.
			if (downloadFlag == 0) {
				downCount++;

				if (isLockDown()) {
					showToast(this, Html.fromHtml(getDownErrorInfo(true)), Toast.LENGTH_LONG);
				} else {
					if (downCount >= 5) {
						saveLastDownErrorTime();
						downCount = 0;
						showToast(this, Html.fromHtml(getDownErrorInfo(true)), Toast.LENGTH_LONG);
					} else {
						final CustomDialog customDialog2 = new CustomDialog(SiteCountActivity.this);
						customDialog2.setTitle(getString(R.string.prompt));
						customDialog2.setMessage(Html.fromHtml(getDownErrorInfo(false)));
						customDialog2.setOkBtnText(getString(R.string.site_download_dialog_re_input));
						customDialog2.setCancelBtnText(getString(R.string.subcon_cancel));
						customDialog2.setbtnOnClick(new OnClickListener() {
							@Override
							public void onClick(View v) {
								customDialog2.dismiss();
								Intent i = new Intent(mContext, InputSiteInfo.class);
								i.putExtra("projectCode", projectCode);
								i.putExtra("siteid", siteid);
								startActivityForResult(i, ACTION_INPUT_SITE_INFO);
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View v) {
								customDialog2.dismiss();
								// 将提交状态改为false
								if (isSubmit) {
									isSubmit = false;
								}
							}
						});
						customDialog2.setCanceledOnTouchOutside(false);
						customDialog2.show();
					}
				}

			} else if (downloadFlag == 1) {
				InvHandler.sendEmptyMessage(MSG_SITE_INFO_DOWNLOAD_FAIL);
			}
			break;
		case 2:// 选择用于替换的站点
			// A single result replaces the site directly, and several results open a pick list.
			// Either way, a site that already has count data brings up prompt 3, whose cancel
			// button returns to the pick list when there were several results.
			if (siteDetails.size() == 1) {
				SiteDetail newSiteDetail = siteDetails.get(0);
				if (db.querySiteCountDetailCount(newSiteDetail.getId()) != 0) {
					// 该站点已有盘点数据，提示用户
					showMyDialog(3);
				} else {
					replaceSite(newSiteDetail);
				}
			} else {
				final CustomDialog listDialog;
				SiteDownLoadDialogListAdater adapter = new SiteDownLoadDialogListAdater(mContext, siteDetails);
				listDialog = new CustomDialog(SiteCountActivity.this, adapter);
				listDialog.setTitle(getString(R.string.site_download_dialog_title));
				listDialog.setCancelBtnText(getString(R.string.delete_dialog_cancel));
				listDialog.setNoOK();
				listDialog.setTitleVisibility(View.VISIBLE);
				listDialog.setListView(new CustomDialog.OnDialogListViewCallBack() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						listDialog.cancel();
						SiteDetail selectDetail = siteDetails.get(position);
						// 查询本地数据库中是否已有该站点
						SiteDetail oldSiteDetail = db.QuerySite(selectDetail.getSiteId(), selectDetail.getProjectCode(), selectDetail.getContractNo(), selectDetail.getPhysicalSiteId());
						// The pick-list path looks up the stored copy of the chosen site before
						// counting its data, while the single-result path queries the downloaded
						// site's own id.
						if (oldSiteDetail != null && db.querySiteCountDetailCount(oldSiteDetail.getId()) != 0) {
							// 该站点已有盘点数据，提示用户
							showMyDialog(3);
						} else {
							replaceSite(selectDetail);
						}
					}
				});
				listDialog.setbtnOnClick(null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						listDialog.cancel();
					}
				});
				listDialog.setCanceledOnTouchOutside(false);
				listDialog.show();
			}
			break;

		case 3: {// 提示站点已有盘点数据
			final CustomDialog customDialog4 = new CustomDialog(SiteCountActivity.this);
			customDialog4.setTitle(getString(R.string.prompt));
			customDialog4.setOkBtnText(getString(R.string.delete_dialog_yes));
			customDialog4.setCancelBtnText(getString(R.string.delete_dialog_cancel));
			customDialog4.setNoOK();
			customDialog4.setMessage(getString(R.string.site_download_msg_5));
			// setNoOK leaves only the cancel button, which reopens the pick list when there were
			// several candidates.
			customDialog4.setbtnOnClick(null, new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog4.cancel();
					if (siteDetails.size() > 1) {
						showMyDialog(2);
					}
				}
			});
			customDialog4.setCanceledOnTouchOutside(false);
			customDialog4.show();
			break;
		}
		default:
			break;

		}
	}

	/**
	 * Stores the time with second precision under "time" in the "LastDownCountError" preferences;
	 * isLockDown and getLockDownTime read it back.
	 */
	private void saveLastDownErrorTime() {

		SharedPreferences sp = getSharedPreferences("LastDownCountError", Context.MODE_PRIVATE);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		sp.edit().putString("time", date).commit();

	}

	/**
	 * No saved time means not locked; a time that fails to parse also leaves it unlocked.
	 */
	private boolean isLockDown() {

		boolean isLocked = false;
		String preTime = getLastDownErrorTime();
		if (preTime != null) {
			String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			try {
				Date d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(preTime);
				Date d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(nowTime);
				// Whole minutes, rounded down: failure at 10:00:00 and now 10:09:59 gives 9, still
				// locked; at 10:10:00 it gives 10 and the lock ends.
				long min = (d2.getTime() - d1.getTime()) / (1000 * 60);
				if (min < 10) {
					isLocked = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return isLocked;
	}

	/**
	 * Minutes left in the ten-minute lock, as text; "10" when no time is saved or parsing fails.
	 */
	private String getLockDownTime() {

		String lockTime = "";
		String preTime = getLastDownErrorTime();
		if (preTime == null) {
			lockTime = "10";
		} else {

			String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			try {
				Date d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(preTime);
				Date d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(nowTime);
				int time = (int) ((d2.getTime() - d1.getTime()) / (1000 * 60));

				// With 3 minutes elapsed this gives "7".
				lockTime = String.valueOf(10 - time);

			} catch (ParseException e) {
				e.printStackTrace();
				lockTime = "10";
			}

		}
		return lockTime;
	}

	private String getLastDownErrorTime() {

		SharedPreferences sp = getSharedPreferences("LastDownCountError", Context.MODE_PRIVATE);
		return sp.getString("time", null);
	}

	/**
	 * Builds a centred toast from the loading_toast_layout view, so styled text from Html.fromHtml
	 * can be shown.
	 */
	private void showToast(Context context, Spanned text, int duration) {

		Toast toast = new Toast(context);
		View view = getLayoutInflater().inflate(R.layout.loading_toast_layout, null);
		toast.setView(view);

		TextView textView = (TextView) view.findViewById(R.id.loading_toast_text);
		textView.setText(text);

		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		toast.show();
	}

	/**
	 * Builds HTML for the failure messages: false gives the retry text with the remaining tries in
	 * red, true gives the lock text with the remaining minutes in red.
	 */
	private String getDownErrorInfo(boolean isSign) {

		String info = "";

		if (!isSign) {

			StringBuffer buffer = new StringBuffer();

			buffer.append("<font color='#333333' size='" + getResources().getDimension(R.dimen.item_add_mian_text_size) + "'>"
					+ getResources().getString(R.string.site_download_msg_6) + "</font>");
			buffer.append("<BR>");
			buffer.append("<font color='#999999' size='" + getResources().getDimension(R.dimen.item_add_mian_text_size) + "'>"
					+ getResources().getString(R.string.site_download_msg_2) + "</font>");
			buffer.append("<BR>");
			buffer.append("<BR>");

			String countHtml = "<font color='#FF0000'>" + (5 - downCount) + "</font>";

			String hintText = getString(R.string.site_download_msg_12);
			// site_download_msg_12 must contain an "@"; the count goes between the parts before
			// and after it, and without one split()[1] throws.
			buffer.append("<font color='#333333'>" + hintText.split("@")[0] + "</font>");
			buffer.append(countHtml);
			buffer.append("<font color='#333333'>" + hintText.split("@")[1] + "</font>");
			info = buffer.toString();
		} else {

			String msg = getString(R.string.site_download_msg_9);
			String countHtml = "<font color='#FF0000'>" + getLockDownTime() + "</font>";

			// Every "@" in site_download_msg_9 is replaced by the red minute count.
			info = msg.replace("@", countHtml);
		}

		return info;
	}

	/**
	 * 将下载的新站点替换旧站点
	 * 
	 * @param newSite
	 */
	public void replaceSite(SiteDetail newSite) {
		// Count rows are read before any change so they can be moved to the new site.
		List<SiteCountDetail> list = db.querySiteCountDetailList(siteDetail.getId());
		// Same cesSiteId means the same remote site, so the stored row is updated in place and
		// keeps its id.
		if (siteDetail.getCesSiteId().equals(newSite.getCesSiteId())) {
			db.updateSiteDetailById(siteDetail.getId(), newSite);
			newSite.setId(siteDetail.getId());
			siteDetail = newSite;
		} else {

			// The new site is reused if already stored, otherwise saved and read back for its id;
			// counts are copied to it before the old system stock and old site are deleted, so no
			// count row is lost in between.
			SiteDetail temp = db.QuerySite(newSite.getSiteId(), newSite.getProjectCode(), newSite.getContractNo(), newSite.getPhysicalSiteId());
			if (temp == null) {
				db.saveSite(newSite);
				temp = db.QuerySite(newSite.getSiteId(), newSite.getProjectCode(), newSite.getContractNo(), newSite.getPhysicalSiteId());
			}
			// 先插入后删除
			// 将先前盘点的数据插入到新站点下
			db.replaceSiteCountDetailBySiteID(list, temp);
			// 删除系统库存
			db.deleteSystemItemDetailByCesId(siteDetail.getCesSiteId());
			// 清除原有站点
			db.deleteSiteBySiteID(siteDetail.getId());
			siteDetail = temp;
		}

		// A site that received moved count rows gets status 1.
		if (list.size() > 0) {
			siteDetail.setSiteStatus(1);
			db.updateSiteDetailById(siteDetail);
		}
		// countHandler is used without a null check, so the count tab must have registered before
		// a site is replaced.
		countHandler.sendEmptyMessage(MSG_REPLACE_SITE);
		if (null != InvHandler) {
			InvHandler.sendEmptyMessage(MSG_REPLACE_SITE);
		}
		// While isSubmit is still true this continues the submission through fresh system stock,
		// matching and submitReport.
		downloadSystemInfo();
	}

	/**
	 * Matches against the current site's ces id and local id; results come back to mHandler as
	 * 4114 and 4113 messages.
	 */
	private void matching() {
		unit.startMatching(siteDetail.getCesSiteId(), siteDetail.getId());

	}

	/**
	 * 获取系统库存详情的上次下载时间
	 * 
	 * @return
	 */
	public long getLastDownTime() {
		// Returns 0 when no system stock is stored or its download time is not a number.
		long time = 0;
		List<SystemItemDetail> temp = db.querySystemItemDetailList(siteDetail.getCesSiteId(), 0, 1);
		if (temp != null) {
			try {
				if (temp.size() > 0) {
					time = Long.parseLong(temp.get(0).getDownloadTime());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * Shows the selection size on the delete button, e.g. three picked rows give the delete label
	 * followed by "(3)".
	 */
	private void setDeleteText() {
		String text = getString(R.string.delete) + "(" + siteCountDetails_selected.size() + ")";
		delete_model_text.setText(text);
	}

	/**
	 * Handles the title buttons, delete-mode controls and popup menu entries.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.left_btn:
			Intent intent = new Intent(mContext, SiteListActivity.class);
			mContext.startActivity(intent);
			finish();
			break;
		case R.id.right_btn:
			pw.showAsDropDown(v);
			break;
		case R.id.check_all:
			if (null != countHandler) {
				countHandler.sendEmptyMessage(MSG_SELECT_ALL);
			}
			break;
		case R.id.check_cancel:
			updateDeleteUI(false);
			break;
		// Deletes the selected rows, then closes delete mode, which also empties the selection
		// before the label is reset to zero.
		case R.id.delete_text:// 删除数据
			deletSiteCount();
			updateDeleteUI(false);
			siteCountDetails_selected.clear();
			setDeleteText();
			break;
		case R.id.submit:// 提交报告
			// Set first so every result handler in the chain treats what follows as part of a
			// submission.
			isSubmit = true;
			pw.dismiss();
			siteCountDetails.clear();
			siteCountDetails.addAll(db.querySiteCountDetailList(siteDetail.getId()));
			if (siteCountDetails == null || siteCountDetails.size() == 0) {
				Toast.makeText(mContext, mContext.getString(R.string.system_count_is_null), Toast.LENGTH_LONG).show();
			} else {
				// 如果当前为伪站点则先取得相应的真实站点
				if (siteDetail.getIsCreated() == 1) {

					// Reuses the failure lock: a locked screen or five counted failures block
					// fetching a site, though this check does not itself raise downCount.
					if (isLockDown()) {
						showToast(this, Html.fromHtml(getDownErrorInfo(true)), Toast.LENGTH_LONG);
					} else {
						if (downCount >= 5) {
							saveLastDownErrorTime();
							downCount = 0;
							showToast(this, Html.fromHtml(getDownErrorInfo(true)), Toast.LENGTH_LONG);
						} else {
							// A known cesSiteId lets the site be fetched directly; an empty one
							// asks the user to enter project and site in InputSiteInfo.
							if (!"".equals(siteDetail.getCesSiteId())) {
								System.out.println("siteDetail.getCesSiteId()=" + siteDetail.getCesSiteId());
								downloadSiteInfo(siteDetail.getProjectCode(), siteDetail.getSiteId(), 0, siteDetail.getCesSiteId());
							} else {
								final CustomDialog dialog = new CustomDialog(mContext);
								dialog.setTitle(mContext.getString(R.string.dialog_title));
								dialog.setMessage(mContext.getString(R.string.please_input_site_info));
								dialog.setOkBtnText(mContext.getString(R.string.input));
								dialog.setCancelBtnText(mContext.getString(R.string.delete_dialog_cancel));
								dialog.setCanceledOnTouchOutside(false);
								dialog.setbtnOnClick(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent i = new Intent(mContext, InputSiteInfo.class);
										startActivityForResult(i, ACTION_INPUT_SITE_INFO);
										dialog.dismiss();
									}
								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										isSubmit = false;
										dialog.dismiss();
									}
								});
								dialog.show();
							}
						}
					}
				} else {
					// Without network the submission stops and the site is saved with status 4;
					// with network it continues through downloadSystemInfo.
					if (!Commons.getAlertOfNetWork(mContext)) {
						isSubmit = false;
						siteDetail.setSiteStatus(4);
						db.updateSiteDetailById(siteDetail);
					} else {
						downloadSystemInfo();
					}
				}
			}
			break;
		case R.id.export:// 导出
			pw.dismiss();
			siteCountDetails.clear();
			siteCountDetails.addAll(db.querySiteCountDetailList(siteDetail.getId()));
			if (siteCountDetails == null || siteCountDetails.size() == 0) {
				Toast.makeText(mContext, mContext.getString(R.string.system_count_is_null), Toast.LENGTH_LONG).show();
			} else {
				// "HW"权限先进行库存匹配再导出匹配结果，其他权限直接导出盘点数据
				if ("HW".equals(purview)) {
					// Export here runs matching, and the file is written when 4113 arrives with
					// isSubmit false.
					matching();
				} else {
					String result = FileOprationUtil.export(app, siteCountDetails, siteDetail, mContext);

					if (result != null) {
						Toast.makeText(mContext, mContext.getString(R.string.export) + result, Toast.LENGTH_LONG).show();
					}
				}

			}
			break;
		case R.id.delete:// 删除数据
			pw.dismiss();
			// 如果选择删除，则默认先切换到第一个tab页面
			host.setCurrentTab(0);
			// Tab 0 is shown first, then the count tab is told, and this activity opens its own
			// delete controls 1000 ms later.
			if (null != countHandler) {
				countHandler.sendEmptyMessage(MSG_OPEN_DELETE_MODEL);
			}
			// 延迟开启删除模式
			mHandler.sendEmptyMessageDelayed(MSG_OPEN_DELETE_MODEL, 1000);
			break;

		default:
			break;
		}
	}

	/**
	 * 复制asset下的图片到本地存储
	 */
	private void initItemImage() {
		// Copies every file under assets "image" into AppConfig.ITEM_IAMG on a background thread,
		// only when there are more assets than files already there.
		new Thread() {
			public void run() {
				super.run();
				String destPath = AppConfig.ITEM_IAMG;
				File destDir = new File(destPath);
				if (!destDir.exists()) {
					destDir.mkdir();
				}
				AssetManager am = getAssets();
				try {
					String paths[] = am.list("image");
					// With 10 assets and 7 files present all 10 are copied again, overwriting
					// existing ones; with 10 and 10 nothing is copied.
					if (paths.length > destDir.list().length) {
						for (String fileName : paths) {

							InputStream is = am.open("image/" + fileName);

							File destFile = new File(destPath + File.separator + fileName);
							if (!destFile.exists()) {
								// FileOutputStream replaces the file's content, so a file left
								// partly written by an earlier copy is written again in full.
								destFile.createNewFile();
							}
							OutputStream os = new FileOutputStream(destFile);
							byte[] buffer = new byte[1024];
							int len = 0;
							while ((len = is.read(buffer)) != -1) {
								os.write(buffer, 0, len);

							}
							os.flush();
							is.close();
							os.close();
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
}
