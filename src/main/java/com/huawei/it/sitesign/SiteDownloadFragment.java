/*
 * Lets the user fetch a site's details by typed project code and site ID, by a scanned code, or
 * from a SiteDetail passed in. It then opens counting or sign submission, or returns a replacement
 * site, depending on the "intentCode" mode the caller passed. download chooses between creating a
 * site locally while offline and sending a network request. The network path posts message 2 to
 * handler, which calls WebServiceUtil and later handles the reply; when the reply's result is
 * errorInfo, it re-sends the request after automatic login. Parsed results land in siteDetails,
 * which showMyDialog and listDialogItemClick read to pick one site, store it through the
 * SQLiteDBManipulator and open the next screen.
 */
package com.huawei.it.sitesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.custom.LoadingDialog;
import com.huawei.it.custom.ToastUnit;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.listener.CustomAnimationListener;
import com.huawei.it.listener.CustomTextWatcher;
import com.huawei.it.main.AutoLoginAsyTask;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CustomerCaptureActivity;
import com.huawei.it.sitecount.SiteCountActivity;
import com.huawei.it.sitecount.SiteListActivity;
import com.huawei.it.utils.JsonUtil;
import com.huawei.it.utils.LogUtil;
import com.huawei.it.utils.WebServiceUtil;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.login.AutoLoginTask;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An Activity in which each top-bar button, clear icon, the download button and the scan button
 * route clicks to onClick, and both text fields route focus changes to onFocusChange.
 */
public class SiteDownloadFragment extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener {
	/**
	 * Values of intentCode read from the launching Intent; the MAIN codes start a list screen from
	 * the list button, while the plain count and sign codes download a passed SiteDetail at once
	 * and simply finish from that button.
	 */
	public static final int SITE_DOWNLOAD_MAIN_SITE_COUNT = 1;
	public static final int SITE_DOWNLOAD_MAIN_SITE_SIGN = 2;
	public static final int SITE_DOWNLOAD_SITE_COUNT = 3;
	public static final int SITE_DOWNLOAD_SITE_SIGN = 4;
	
	/**
	 * Replace mode returns a chosen site as this screen's result instead of opening another
	 * screen, moving the current site's count details onto it through replaceSite.
	 */
	public static final int SITE_DOWNLOAD_SITE_COUNT_REPLACE = 5;

	/**
	 * Stays 0 when the extra is absent, which matches no mode constant, so no mode-specific layout
	 * is applied and a scan passes type -1.
	 */
	private int intentCode = 0;
	/**
	 * Holds sites from the latest download or local lookup; showMyDialog case 2 and
	 * listDialogItemClick index into it, so it must be filled before those run.
	 */
	private List<SiteDetail> siteDetails = new ArrayList<SiteDetail>();
	private ImageButton leftBtn;
	private Button rightBtn;
	private Button left_text_btn;

	private TextView bottomText1;
	private TextView bottomText2;

	/**
	 * The caller's site, kept across recreation by onSaveInstanceState; replaceSite swaps it for
	 * the stored replacement row.
	 */
	private SiteDetail siteDetail;

	private EditText et_project_code;
	private EditText et_site_id;
	
	private Button downloadBtn;
	private Button downloadCamera;
	
	private ImageView ic_query_project_code;
	private ImageView ic_query_site_id;
	private LoadingDialog loadingDialog;
	private Context mContext;
	private SQLiteDBManipulator db;
	/**
	 * Reset to false in onResume and by every showMyDialog call.
	 */
	private boolean isInput = false;// 为true时使用输入框中的内容下载
	private Bundle downloadData;// the last download request, sent again after automatic login
	private InputMethodManager inputMethodManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_download_view);
		// A null bundle means first creation, so the mode and site come from the Intent; after
		// recreation they come from what onSaveInstanceState stored.
		if (savedInstanceState == null) {
			// 首次加载
			this.intentCode = this.getIntent().getIntExtra("intentCode", 0);
			this.siteDetail = (SiteDetail) this.getIntent().getSerializableExtra("SiteDetail");
		} else {
			// 非首次加载
			this.intentCode = savedInstanceState.getInt("intentCode");
			this.siteDetail = (SiteDetail) savedInstanceState.getSerializable("SiteDetail");
		}
		// Result code 0 is RESULT_CANCELED, so the caller sees cancellation unless a replace path
		// later sets RESULT_OK.
		setResult(0);
		// Both init calls must run before the mode branches below, which use the views they bind;
		// initView also creates db, which the offline path of download needs.
		this.initTopBar();
		this.initView();
		// Sign modes hide both bottom texts; in SITE_DOWNLOAD_SITE_SIGN and
		// SITE_DOWNLOAD_SITE_COUNT a passed site is downloaded at once, so the screen waits for
		// input only when none was given.
		if (intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN) {
			bottomText2.setVisibility(View.GONE);
			bottomText1.setVisibility(View.GONE);
			downloadBtn.setText(R.string.site_list_foot_download);
		} else if (intentCode == SITE_DOWNLOAD_SITE_SIGN) {
			bottomText2.setVisibility(View.GONE);
			bottomText1.setVisibility(View.GONE);
			rightBtn.setVisibility(View.INVISIBLE);
			downloadBtn.setText(R.string.site_list_foot_download);
			if (siteDetail != null) {
				download(siteDetail);
			}
		} else if (intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
			bottomText2.setVisibility(View.GONE);
			rightBtn.setVisibility(View.INVISIBLE);
			leftBtn.setVisibility(View.INVISIBLE);
			left_text_btn.setVisibility(View.VISIBLE);
			downloadBtn.setText(R.string.quding);
		} else if (intentCode == SITE_DOWNLOAD_SITE_COUNT) {
			rightBtn.setVisibility(View.INVISIBLE);
			if (siteDetail != null) {
				download(siteDetail);
			}
		}
	}

	void initTopBar() {
		final RelativeLayout top_layout = (RelativeLayout) this
				.findViewById(R.id.site_download_top);
		top_layout.setBackgroundResource(Commons.getThemeResourceId(this,
				"mjet_nav_bg"));
		leftBtn = (ImageButton) this.findViewById(R.id.site_download_left_btn);
		rightBtn = (Button) this.findViewById(R.id.site_download_right_btn);
		left_text_btn = (Button) this.findViewById(R.id.site_download_left_text_btn);

		rightBtn.setText(R.string.list);
		left_text_btn.setText(this.getString(R.string.subcon_cancel));
		// All three top-bar buttons share onClick, which tells them apart by view ID.
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		left_text_btn.setOnClickListener(this);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mContext = this;
		// The database helper is created here and used by addSite, the dialogs, reply parsing and
		// replaceSite.
		db = new SQLiteDBManipulator(mContext);
		et_project_code = (EditText) findViewById(R.id.query_project_code);
		et_site_id = (EditText) findViewById(R.id.query_site_id);
		downloadBtn = (Button) findViewById(R.id.btn_download);
		ic_query_project_code = (ImageView) findViewById(R.id.query_site_project_clear_btn);
		ic_query_site_id = (ImageView) findViewById(R.id.query_site_code_clear_btn);
		bottomText1 = (TextView) findViewById(R.id.site_info_bottom_text1);
		bottomText2 = (TextView) findViewById(R.id.site_info_bottom_text2);
		downloadCamera = (Button) findViewById(R.id.site_download_camera);

		downloadBtn.setOnClickListener(this);
		ic_query_project_code.setOnClickListener(this);
		ic_query_site_id.setOnClickListener(this);
		et_project_code.setOnFocusChangeListener(this);
		et_site_id.setOnFocusChangeListener(this);
		this.downloadCamera.setOnClickListener(this);
		
		// The clear icon follows typing only while the field has focus; onFocusChange covers focus
		// arriving or leaving.
		et_project_code.addTextChangedListener(new CustomTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && et_project_code.hasFocus()){
					// 显示删除图标
					ic_query_project_code.setVisibility(View.VISIBLE);
				}else{
					ic_query_project_code.setVisibility(View.GONE);
				}
			}
		});
		et_site_id.addTextChangedListener(new CustomTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && et_site_id.hasFocus()){
					// 显示删除图标
					ic_query_site_id.setVisibility(View.VISIBLE);
				}else{
					ic_query_site_id.setVisibility(View.GONE);
				}
			}
		});
		
		// Runs last because setting text fires the watchers above, which need the fields and icons
		// already bound.
		initEditText();
	}
	
	/**
	 * Slides the scan button in on resume; onPause hides it again.
	 */
	private void showBottomCameraLayout() {
		if (downloadCamera != null) {
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_view_show);
	        anim.setInterpolator(new LinearInterpolator());
			downloadCamera.setVisibility(View.VISIBLE);
			downloadCamera.startAnimation(anim);
		}
	}
	
	private void hideBottomCameraLayout() {
		if (downloadCamera != null) {
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_view_hidden);
			anim.setInterpolator(new LinearInterpolator());
			// The button is set GONE only when the hide animation ends, so it stays drawn while it
			// slides out.
			anim.setAnimationListener(new CustomAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					downloadCamera.setVisibility(View.GONE);
				}
			});
			downloadCamera.startAnimation(anim);
		}
	}

	@Override
	public void onClick(View v) {
		// Opened on every click because the two clear actions write to it; the other cases ignore
		// it.
		SharedPreferences share = getSharedPreferences("SiteDownLoad",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editer = share.edit();
		switch (v.getId()) {
		case R.id.site_download_left_btn:
			finish();
			break;
		case R.id.query_site_project_clear_btn:
			// Clearing the stored value as well keeps initEditText from restoring the old code the
			// next time the screen opens.
			editer.putString("code", "");
			editer.commit();
			et_project_code.setText("");
			ic_query_project_code.setVisibility(View.GONE);
			break;
		case R.id.query_site_code_clear_btn:
			editer.putString("sid", "");
			editer.commit();
			et_site_id.setText("");
			ic_query_site_id.setVisibility(View.GONE);
			break;
		case R.id.btn_download:
			try {
				// The keyboard service is fetched lazily and cached; a failure while hiding the
				// keyboard is only logged, so the download still starts.
				if(inputMethodManager==null){
					inputMethodManager = (InputMethodManager)this.getSystemService("input_method");
				}
				inputMethodManager.hideSoftInputFromWindow(
						downloadBtn.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				LogUtil.d("ViewReportConfirmGragment", "键盘弹出Error", e);
			}
			// Marks this download as driven by the text fields, so handler message 2 reads project
			// code and site ID from them instead of from the SiteDetail.
			this.isInput = true;
			this.download(this.siteDetail);
			break;
		case R.id.site_download_left_text_btn:
			finish();
			break;
		case R.id.site_download_right_btn:// 列表
			this.listOnClick();
			break;
		case R.id.site_download_camera:
			// Maps the mode onto the capture screen's type extra: count modes give 5, sign modes
			// 6, replace mode 4, and any other mode -1.
			int type = -1;
			switch (this.intentCode) {
			case SITE_DOWNLOAD_MAIN_SITE_COUNT:
			case SITE_DOWNLOAD_SITE_COUNT:
				type = 5;
				break;
			case SITE_DOWNLOAD_MAIN_SITE_SIGN:
			case SITE_DOWNLOAD_SITE_SIGN:
				type = 6;
				break;
			case SITE_DOWNLOAD_SITE_COUNT_REPLACE:
				type = 4;
				break;
			default:
				break;
			}
			Intent intent = new Intent(mContext, CustomerCaptureActivity.class);
			intent.putExtra("isBulkMode", true);
			intent.putExtra("type", type);
			// Request code 0 is what onActivityResult checks to treat the reply as a scan result.
			startActivityForResult(intent, 0);
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scanned SiteDetail goes through the same download path as a typed one; result code -2
		// closes this screen as well.
		if (requestCode == 0) {// 二维码返回
			if (resultCode == RESULT_OK) {
				SiteDetail siteDetailByCamera = (SiteDetail) data.getSerializableExtra("SiteDetail");
				if (siteDetailByCamera != null) {
					this.download(siteDetailByCamera);
				}
			} else if (resultCode == -2) {// 关闭了，关闭该界面
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// siteDetail is written only when present; onCreate then reads null back when it was
		// absent.
		outState.putInt("intentCode", intentCode);
		if (siteDetail != null) {
			outState.putSerializable("SiteDetail", siteDetail);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		hideBottomCameraLayout();
		super.onPause();
	}

	@Override
	protected void onResume() {
		showBottomCameraLayout();
		// Clearing isInput here means a download started after returning, such as from a scan,
		// uses the SiteDetail rather than the text fields.
		isInput = false;
		super.onResume();
	}

	/**
	 * The plain count and sign modes just finish, returning to whatever started this screen; the
	 * MAIN modes start their list screen first; any other mode does nothing.
	 */
	void listOnClick() {
		if (intentCode == SITE_DOWNLOAD_SITE_COUNT
				|| intentCode == SITE_DOWNLOAD_SITE_SIGN) {
			finish();
		} else if (intentCode == SITE_DOWNLOAD_MAIN_SITE_COUNT) {
			Intent intent = new Intent(this, SiteListActivity.class);
			startActivity(intent);
			finish();
		} else if (intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN) {
			Intent intent = new Intent(this, SiteSignMainFragment.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always finishes, leaving the result set in onCreate or by a replace path.
		finish();
	}

	/**
	 * 下载任务正式运行
	 * 
	 */
	private void download(SiteDetail s) {
		// 首先判断网络
		if (!Commons.getConnectivityIsAvailable(this)) {// 如果没有网络
			// 签到和替换模式下没有网络不能下载
			if (this.intentCode == SITE_DOWNLOAD_SITE_SIGN
					|| this.intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
				Commons.getAlertOfNetWork(this);
			} else {
				this.addSite(s);
			}
		} else {// 如果有网络
			// With a network, a missing site or one whose getCesSiteId is empty needs a typed site
			// ID; if that field is blank, showMyDialog(0) offers a temporary ID instead of
			// querying the server.
			if (s == null || "".equals(s.getCesSiteId())) {
				String sidStr = et_site_id.getText().toString().trim();
				if (sidStr == null || "".equals(sidStr)) {// site_id为空时
					this.showMyDialog(0, null);// 弹出对话框提示是否创建临时siteID
				} else {
					// Both branches post message 2 carrying the site, even a null one; the handler
					// then takes its query values from the fields or from the site according to
					// isInput.
					Message m = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putSerializable("siteDetail", s);
					m.setData(b);
					m.what = 2;
					m.sendToTarget();
				}
			} else {
					Message m = new Message();
					Bundle b = new Bundle();
					b.putSerializable("siteDetail", s);
					m.setData(b);
					m.what = 2;
					handler.sendMessage(m);
			}
		}
	}

	/**
	 * Creates or reuses a site card locally and opens the count screen, finishing this one; it
	 * returns early through dialog 4 when a matching stored site exists.
	 */
	private void addSite(SiteDetail detail) {
		// A missing site, or one with an empty getCesSiteId, is built from the text fields; a
		// blank site ID is replaced by a generated temporary ID and flagged as auto-added.
		if (detail==null||"".equals(detail.getCesSiteId())) {
			String codeStr = et_project_code.getText().toString().trim();
			String sidStr = et_site_id.getText().toString().trim();

			SiteDetail siteDetailTemp = new SiteDetail();
			if (sidStr == null || "".equals(sidStr)) {// site_id为空时
				sidStr = createSiteId();
				siteDetailTemp.setCreateAutoAdd(true);
			} else {
				// A typed site ID is checked against locally created sites with the same project
				// code; the first match goes to dialog 4 instead of creating a duplicate, and the
				// matches become siteDetails.
				siteDetails = db.querySiteByCreated(sidStr, codeStr);
				if (siteDetails.size() > 0) {
					this.showMyDialog(4, siteDetails.get(0));
					return;
				}
			}
			// Id -1 and isCreated 1 mark a new local card; the download time is the current epoch
			// milliseconds as text.
			siteDetailTemp.setId(-1);
			siteDetailTemp.setSiteId(sidStr);
			siteDetailTemp.setProjectCode(codeStr);
			siteDetailTemp.setIsCreated(1);
			siteDetailTemp.setDownloadTime(System.currentTimeMillis() + "");
			detail = siteDetailTemp;
		}else{
			// A site with a getCesSiteId is looked up locally first; if found, dialog 4 asks about
			// the stored copy, otherwise the passed object is marked created and timestamped.
			SiteDetail s = db.querySiteDetial(detail);
			if (s != null) {
				this.showMyDialog(4, s);
				return;
			}else{
				detail.setIsCreated(1);
				detail.setDownloadTime(System.currentTimeMillis() + "");
			}
		}

		Intent in = new Intent(this, SiteCountActivity.class);
		in.putExtra("SiteDetail", detail);
		startActivity(in);
		finish();
	}

	/**
	 * 创建临时siteID
	 * 
	 * @return
	 */
	private String createSiteId() {
		// Builds the ID from today's date as eight digits plus a daily counter padded to three
		// digits, both kept in the "date" preferences. When the stored date differs from today the
		// counter restarts, so the first call of a day appends 001 and the third 003; a 1000th
		// call would append 1000, making the ID one digit longer.
		SharedPreferences shared = getSharedPreferences("date",
				Context.MODE_PRIVATE);
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
		String systemDate = s.format(new Date());// 当前系统时间

		String currentDate = shared.getString("currentDate", "19790101");// 如果日期不相等就执行if,并重新设值
		int no = shared.getInt("no", 0);
		if (!systemDate.equals(currentDate)) {
			shared.edit().putString("currentDate", systemDate).commit();
			no = 0;
		}
		no++;
		// 保存当天的序号，保证同一天生成的临时siteID不重复
		shared.edit().putInt("no", no).commit();
		// Each step commits before returning, so IDs stay distinct across restarts within one day.
		return systemDate + new DecimalFormat("000").format(no);
	}

	/**
	 * Shows a prompt chosen by id: 0 temporary site ID, 1 nothing found, 2 choose among results, 3
	 * no network, 4 site already present. Every call first clears isInput, so a later download
	 * uses the SiteDetail unless the download button is pressed again.
	 */
	void showMyDialog(int id, final SiteDetail siteDetail) {
		this.isInput = false;
		switch (id) {
		case 0:// 创建临时siteID
			// Sign and replace modes cannot create temporary sites and get only a toast; count
			// modes get a dialog whose OK returns focus to the project code field and whose cancel
			// passes the given site to addSite.
			if (intentCode == SITE_DOWNLOAD_SITE_SIGN
					|| this.intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
				ToastUnit.getInstance().showToast(this , getString(R.string.site_download_msg_3), Toast.LENGTH_LONG);
			} else {
				final CustomDialog customDialog = new CustomDialog(this);
				customDialog.setTitle(this.getString(R.string.prompt));
				customDialog.setMessage(this.getString(R.string.site_download_msg_1));
				customDialog.setOkBtnText(this.getString(R.string.input));
				customDialog.setCancelBtnText(this.getString(R.string.site_download_dialog_count));
				if (this.intentCode == SITE_DOWNLOAD_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
					customDialog.setNoCancel();
				}
				customDialog.setbtnOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.cancel();
						et_project_code.requestFocus();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.cancel();
						addSite(siteDetail);
					}
				});

				customDialog.setCanceledOnTouchOutside(false);
				customDialog.show();
			}
			break;
		case 1:// 输入site_id未找到对应的卡片，提示是否继续创建新卡片计数（是：生成临时site,新建 卡片，  否：继续输入）
			if (intentCode == SITE_DOWNLOAD_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
				ToastUnit.getInstance().showToast(this , getString(R.string.site_download_msg_4), Toast.LENGTH_LONG);
			} else {
				// Same button layout as case 0: OK goes back to input, cancel creates a local card
				// from the fields through addSite.
				final CustomDialog customDialog2 = new CustomDialog(this);
				customDialog2.setTitle(this.getString(R.string.prompt));
				customDialog2.setMessage(this.getString(R.string.site_download_msg_4));
				customDialog2.setOkBtnText(this.getString(R.string.site_download_dialog_re_input));
				customDialog2.setCancelBtnText(this.getString(R.string.site_download_dialog_count));
				if (this.intentCode == SITE_DOWNLOAD_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
					customDialog2.setNoCancel();
				}
				customDialog2.setbtnOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog2.cancel();
						et_project_code.requestFocus();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog2.cancel();
						addSite(siteDetail);
					}
				});

				customDialog2.setCanceledOnTouchOutside(false);
				customDialog2.show();
			}
			break;
		case 2:// 返回多个对象
			// A single result skips the list and is handled as if its row were tapped; otherwise a
			// list dialog opens and a tapped row goes to listDialogItemClick with its position.
			if (siteDetails.size() == 1) {
				this.listDialogItemClick(0);
				break;
			} else {
				SiteDownLoadDialogListAdater adapter = new SiteDownLoadDialogListAdater(this, siteDetails);
				final CustomDialog listDialog = new CustomDialog(this, adapter);
				listDialog.setTitle(this.getString(R.string.site_download_dialog_title));
				listDialog.setCancelBtnText(this.getString(R.string.delete_dialog_cancel));
				listDialog.setNoOK();
				listDialog.setTitleVisibility(View.VISIBLE);
				listDialog.setListView(new CustomDialog.OnDialogListViewCallBack() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							listDialog.cancel();
							listDialogItemClick(arg2);
						}
				});
				listDialog.setbtnOnClick(null, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listDialog.cancel();
					}
				});

				listDialog.setCanceledOnTouchOutside(false);
				listDialog.show();
			}
			break;
		case 3:// 没有网络提示
			final CustomDialog customDialog3 = new CustomDialog(this);
			customDialog3.setTitle(this.getString(R.string.mjet_network_alert));
			customDialog3.setMessage(this.getString(R.string.mjet_network_alert));
			customDialog3.setOkBtnText(this.getString(R.string.mjet_colse));
			customDialog3.setNoCancel();
			customDialog3.setbtnOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog3.cancel();
				}
			}, null);

			customDialog3.setCanceledOnTouchOutside(false);
			customDialog3.show();
			break;
		case 4:// 该sitedetail已被创建或显示该站点已下载，是否继续操作
			final CustomDialog customDialog4 = new CustomDialog(this);
			customDialog4.setTitle(this.getString(R.string.prompt));
			customDialog4.setMessage(this.getString(R.string.site_download_msg_5));
			customDialog4.setOkBtnText(this.getString(R.string.delete_dialog_yes));
			customDialog4.setCancelBtnText(this.getString(R.string.delete_dialog_cancel));
			// In replace mode a site that already has count details cannot be taken, so the OK
			// button is dropped and the message changed; sign modes get their own message.
			if (this.intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE && db.querySiteCountDetailCount(siteDetail.getId()) > 0) {
				customDialog4.setNoOK();
				customDialog4.setMessage(this.getString(R.string.site_download_msg_7));
			}
			if (this.intentCode == SITE_DOWNLOAD_SITE_SIGN || this.intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN) {
				customDialog4.setMessage(this.getString(R.string.site_download_msg_8));
			}
			customDialog4.setbtnOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog4.cancel();
					// OK continues with the existing site: count modes open the count screen, sign
					// modes the submission screen, replace mode returns the site with RESULT_OK;
					// the screen finishes in every case.
					if (intentCode == SITE_DOWNLOAD_SITE_COUNT) {
						Intent siteIn = new Intent(SiteDownloadFragment.this, SiteCountActivity.class);
						siteIn.putExtra("SiteDetail", siteDetail);
						startActivity(siteIn);
					} else if (intentCode == SITE_DOWNLOAD_SITE_SIGN) {
						Intent i = new Intent(SiteDownloadFragment.this,SiteSubmitActivity.class);
						i.putExtra("site", siteDetail);
						startActivity(i);
					} else if (intentCode == SITE_DOWNLOAD_MAIN_SITE_COUNT) {
						Intent siteIn = new Intent(SiteDownloadFragment.this, SiteCountActivity.class);
						siteIn.putExtra("SiteDetail", siteDetail);
						startActivity(siteIn);
					} else if (intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN) {
						Intent i = new Intent(SiteDownloadFragment.this,SiteSubmitActivity.class);
						i.putExtra("site", siteDetail);
						startActivity(i);
					} else if (intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
						Intent replaceIn = new Intent();
						replaceIn.putExtra("SiteDetail", siteDetail);
						setResult(RESULT_OK, replaceIn);
					}
					finish();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog4.cancel();
					// Cancel reopens the result list only for a downloaded site (isCreated 0) when
					// the download returned several, so the user can pick another; otherwise it
					// just closes.
					if (siteDetail.getIsCreated() == 0 && siteDetails.size()>1) {// 用户非动创建的
						showMyDialog(2, null);
					}
				}
			});

			customDialog4.setCanceledOnTouchOutside(false);
			customDialog4.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the chosen result row: locally created rows go straight to dialog 4, others are
	 * matched against stored sites by site ID, project code, contract number and physical site ID.
	 */
	private void listDialogItemClick(int arg2) {
		if (siteDetails.get(arg2).getIsCreated() == 1) {
			showMyDialog(4, siteDetails.get(arg2));
		} else {
			SiteDetail oldSiteDetail = db.QuerySite(
					siteDetails.get(arg2).getSiteId(), siteDetails.get(arg2)
							.getProjectCode(), siteDetails.get(arg2)
							.getContractNo(), siteDetails.get(arg2)
							.getPhysicalSiteId());
			if (oldSiteDetail != null) {// 本地有是否继续
				// 替换原有的卡片
				if (intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
					if(db.querySiteCountDetailCount(oldSiteDetail.getId())==0){
						this.replaceSite(oldSiteDetail);
						Intent replaceIn = new Intent();
						replaceIn.putExtra("SiteDetail", oldSiteDetail);
						setResult(RESULT_OK, replaceIn);
						finish();
					}else{
						showMyDialog(4, oldSiteDetail);
					}
				} else {
					showMyDialog(4, oldSiteDetail);
				}
			} else {// 否： 保存下载过的sitedetail和标准
				// A new site is saved and then queried back, so the screens below receive the
				// stored row rather than the parsed object.
				db.saveSite(siteDetails.get(arg2));
				SiteDetail newSite = db.QuerySite(
						siteDetails.get(arg2).getSiteId(), siteDetails.get(arg2)
								.getProjectCode(), siteDetails.get(arg2)
								.getContractNo(), siteDetails.get(arg2)
								.getPhysicalSiteId());
				if (intentCode == SITE_DOWNLOAD_SITE_COUNT) {
					Intent siteIn = new Intent(SiteDownloadFragment.this, SiteCountActivity.class);
					siteIn.putExtra("SiteDetail", newSite);
					startActivity(siteIn);
				} else if (intentCode == SITE_DOWNLOAD_SITE_SIGN) {
					Intent i = new Intent(SiteDownloadFragment.this, SiteSubmitActivity.class);
					i.putExtra("site", newSite);
					startActivity(i);
				} else if (intentCode == SITE_DOWNLOAD_MAIN_SITE_COUNT) {
					Intent siteIn = new Intent(SiteDownloadFragment.this, SiteCountActivity.class);
					siteIn.putExtra("SiteDetail", newSite);
					startActivity(siteIn);
				} else if (intentCode == SITE_DOWNLOAD_MAIN_SITE_SIGN) {
					Intent i = new Intent(SiteDownloadFragment.this, SiteSubmitActivity.class);
					i.putExtra("site", newSite);
					startActivity(i);
				} else if (intentCode == SITE_DOWNLOAD_SITE_COUNT_REPLACE) {
					this.replaceSite(siteDetails.get(arg2));
					Intent replaceIn = new Intent();
					replaceIn.putExtra("SiteDetail", siteDetail);
					setResult(RESULT_OK, replaceIn);
				}
				finish();
			}
		}
	}

	/**
	 * 保存输入的内容
	 * 
	 * @param code
	 * @param sid
	 */
	private void saveInputText(String code, String sid) {
		// Stores the values handler message 2 queried, so initEditText can refill the fields next
		// time.
		SharedPreferences share = getSharedPreferences("SiteDownLoad",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editer = share.edit();
		editer.putString("code", code);
		editer.putString("sid", sid);
		editer.commit();
	}

	private void initEditText() {
		// A "siteID" extra takes priority and leaves the project code untouched; otherwise stored
		// input is restored and then overwritten by a passed SiteDetail.
		if (this.getIntent().getStringExtra("siteID") != null) {
			et_site_id.setText(this.getIntent().getStringExtra("siteID"));
		} else {
			SharedPreferences share = getSharedPreferences("SiteDownLoad",
					Activity.MODE_PRIVATE);
			et_project_code.setText(share.getString("code", ""));
			et_site_id.setText(share.getString("sid", ""));
			if (siteDetail != null) {
				et_project_code.setText(siteDetail.getProjectCode());
				et_site_id.setText(siteDetail.getSiteId());
			}
		}
	}

	/**
	 * Bound to the thread that creates the activity; message 2 starts a download, 22 carries the
	 * server reply as JSON under "msg", 21 and 23 lead to the nothing-found dialog, and 35 only
	 * closes the loading dialog.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String json;
			switch (msg.what) {
			case 2:
				// An already-showing loading dialog is kept, as on a retry after automatic login.
				if (loadingDialog == null || !loadingDialog.isShowing()) {
					showLoadingDialog();
				}
				// 运行下载任务
				String projectCode = "";
				String siteID = "";
				String cesID = "";
				SiteDetail s = (SiteDetail) msg.getData().getSerializable(
						"siteDetail");
				// The request bundle is kept so autoLoginHandler can post the same request again
				// after logging in.
				downloadData = msg.getData();
				// Both values stay blank when isInput is false and the message carries no site.
				if (isInput) {
					projectCode = et_project_code.getText().toString();
					siteID = et_site_id.getText().toString();
				} else if (s != null) {
					projectCode = s.getProjectCode();
					siteID = s.getSiteId();
					cesID = s.getCesSiteId();
				}
				// The values are saved before the request, whatever its outcome.
				saveInputText(projectCode, siteID);
				// The handler is passed in so the reply can be posted back to it.
				WebServiceUtil.downloadSiteInfo(mContext, projectCode, siteID,
						cesID, handler);
				break;
			case 22:
				// 下载返回结果
				json = msg.getData().getString("msg");
				// The reply is reduced to a result word: "true" parses sites, "errorInfo" starts
				// automatic login, and anything else closes loading and shows a toast, with its
				// own text for "need_confirm".
				String result = JsonUtil.getResult(json);
				if ("true".equals(result)) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
						loadingDialog = null;
					}
					// Parsing receives db, and the list replaces siteDetails for the dialogs; an
					// empty list falls back to dialog 1.
					siteDetails = JsonUtil.parserSiteDetails(json, db);
					if (siteDetails.size() > 0) {
						refrushData("true");
					} else {
						showMyDialog(1, null);
					}
				} else if ("errorInfo".equals(result)) {// 自动重新登录
					if (loadingDialog == null || !loadingDialog.isShowing()) {
						showLoadingDialog();
					}
					// The loading dialog stays up while logging in; autoLoginHandler then resumes
					// the download or gives up.
					autoLogin(mContext, autoLoginHandler);
				} else {// 其他失败，以toast形式体现
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
						loadingDialog = null;
					}
					if ("need_confirm".equals(result)){
						Toast.makeText(mContext,
								getString(R.string.site_need_confirm),
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext,
								getString(R.string.site_download_fail),
								Toast.LENGTH_SHORT).show();
					}					
				}
				break;
			case 21:
			case 23:
				refrushData("false");
				break;
			case 35:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
					loadingDialog = null;
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Receives the outcome of the AutoLoginAsyTask started by autoLogin.
	 */
	private Handler autoLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 自动登录结果
			case AutoLoginTask.AUTO_LOGIN_UNSUCESSED:
				String url = (String) msg.obj;
				if (url.equals("successed")) {
					handler.sendEmptyMessage(2);
				} else {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.closeLoadingDialog();
						loadingDialog = null;
					}
					alertDialogShow();
				}
				break;
			case AutoLoginTask.AUTO_LOGIN_SUCESSED:
				// 重新登录中
				Message retry = handler.obtainMessage(2);
				retry.setData(downloadData);
				retry.sendToTarget();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 自动登录
	 */
	private void autoLogin(Context ctx, Handler handler) {
		// Starts the login task with true, reporting to the given handler.
		AutoLoginAsyTask task = new AutoLoginAsyTask(ctx, handler);
		task.execute(true);
	}

	/**
	 * 弹出提醒对话框 若自动登录失败 则返回登录页面
	 */
	private void alertDialogShow() {
		// OK opens the login screen with "login_not_force" set, without finishing this screen;
		// cancel only dismisses.
		final CustomDialog dialog = new CustomDialog(mContext);
		dialog.setTitle(mContext.getString(R.string.dialog_title));
		dialog.setMessage(mContext.getString(R.string.app_login_fail));
		dialog.setOkBtnText(mContext.getString(R.string.delete_dialog_yes));
		dialog.setCancelBtnText(mContext
				.getString(R.string.delete_dialog_cancel));

		dialog.setbtnOnClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent intent = new Intent(SiteDownloadFragment.this,
						LoginActivity.class);
				intent.putExtra("login_not_force", true);
				startActivity(intent);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 刷新数据
	 */
	public void refrushData(String result) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.closeLoadingDialog();
			loadingDialog = null;
		}
		if (result.equals("true")) {
			showMyDialog(2, null);
		} else if (result.equals("false")) {
			showMyDialog(1, null);
		} else if (result.equals("exist")) {// 有些信息现在本地存在的
			Toast.makeText(mContext,getString(R.string.site_download_exist_msg),
							Toast.LENGTH_SHORT).show();
		} else {
			showMyDialog(1, null);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Moves the cursor to the end of non-empty text when an enabled field gains focus.
		if (v instanceof EditText) {
			EditText editText = (EditText) v;
			if (editText != null && editText.getText().length() > 0 && hasFocus && editText.isEnabled()) {
				editText.setSelection(editText.getText().length());
			}
		}
		// The clear icon shows only for a focused, non-empty field, matching the text watchers.
		switch (v.getId()) {
		case R.id.query_project_code:
			if (hasFocus && !et_project_code.getText().toString().equals("")) {
				ic_query_project_code.setVisibility(View.VISIBLE);
			} else {
				ic_query_project_code.setVisibility(View.GONE);
			}
			break;
		case R.id.query_site_id:
			if (hasFocus && !et_site_id.getText().toString().equals("")) {
				ic_query_site_id.setVisibility(View.VISIBLE);
			} else {
				ic_query_site_id.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reuses the existing dialog; callers that close it set the field to null, so the next call
	 * builds a fresh one.
	 */
	public void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.showLoadingDialog(null);
		loadingDialog.setMessage(R.string.site_loading);
	}
	
	/**
	 * Moves the current site's count details onto the stored row for newSite, saving that row
	 * first when no match exists, then deletes the old site's system items by its getCesSiteId and
	 * the old site row.
	 */
	public void replaceSite(SiteDetail newSite){
		List<SiteCountDetail> list = db.querySiteCountDetailList(siteDetail.getId());
		SiteDetail temp = db.QuerySite(newSite.getSiteId(), newSite.getProjectCode(), newSite.getContractNo(), newSite.getPhysicalSiteId());
		if(temp==null){
			db.saveSite(newSite);
			temp = db.QuerySite(newSite.getSiteId(), newSite.getProjectCode(), newSite.getContractNo(), newSite.getPhysicalSiteId());
		}
		db.replaceSiteCountDetailBySiteID(list, temp);
		db.deleteSystemItemDetailByCesId(siteDetail.getCesSiteId());
		db.deleteSiteBySiteID(siteDetail.getId());
		// From here siteDetail is the replacement, which the replace paths return as the result; a
		// site status of 1 is written back only when count details were moved.
		this.siteDetail = temp;
		if(list.size()>0){
			this.siteDetail.setSiteStatus(1);// 标识该数据 有卡片 在下载一个站点验证
			db.updateSiteDetailById(siteDetail);
		}
	}

}
