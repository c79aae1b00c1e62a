/*
 * Downloads the DN entries for one site, lets the user select some and submits them, then drops
 * the submitted entries from the list. Control moves through three Handlers. onCreate posts
 * message 2 to handler, which starts downloadSiteDN, and replies arrive on downLoadHandler.
 * Confirming the submit dialog posts 5 to handler, which calls SubmitClick, and its replies arrive
 * on submitUnSignedDataHandler. The fields list, temp_list and adapter are shared across these
 * steps, and the bottom submit bar is animated in or out depending on whether any entries remain.
 */
package com.huawei.it.sitesign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.listener.CustomAnimationListener;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.model.App;
import com.huawei.it.model.DownLoadDN;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.utils.JsonUtil;
import com.huawei.it.utils.SiteDetailDialog;
import com.huawei.it.utils.SiteSignWebServiceUtil;
import com.huawei.mjet.activity.MPActivity;
import com.huawei.mjet.login.AutoLoginTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, so the back button, the title text and the submit button share
 * one onClick switch keyed on view id.
 */
public class SiteSubmitActivity extends MPActivity implements
		android.view.View.OnClickListener {

	private Context mContext;
	private SiteDNListAdapter adapter;
	private Toast toast;
	private TextSwitcher tv_location;
	private View top_layout;
	private TextView subcon_text;
	private LinearLayout list_Empty_view;
	private LinearLayout submit_layout;

	private Button submit_btn;
	/**
	 * Starts empty so initView can bind an adapter before any download reply arrives; a successful
	 * reply replaces it with the parsed entries.
	 */
	private List<DownLoadDN> list = new ArrayList<DownLoadDN>();
	/**
	 * Holds the selection sent by the most recent SubmitClick; the success reply removes exactly
	 * these entries from list, so it must not change between the request and its reply.
	 */
	private List<DownLoadDN> temp_list;
	private ListView lv_dn;
	private App app;
	private SiteDetail site_detail;
	private SiteDetailDialog info_dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setNavigationBarVisiable(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_sign);
		app = (App) this.getApplication();
		app.addActivity(this);
		// The starting Intent must carry a SiteDetail under "site"; it is dereferenced at once for
		// the title and later passed to both web service calls.
		site_detail = (SiteDetail) getIntent().getSerializableExtra("site");
		setBarTitleText(getString(R.string.site_sign_id) + site_detail.getSiteId());
		initView();
		initLocationNoticeText();

		// start downloading the DN list of this site
		handler.sendEmptyMessage(2);
	}

	private void initView() {
		mContext = this;
		// Hands this activity's handler to the App object, so it can be posted to from outside
		// this class.
		app.setHandler(handler);
		subcon_text = (TextView) this.findViewById(R.id.subcon_data_text);
		lv_dn = (ListView) this.findViewById(R.id.lv_dn);
		list_Empty_view = (LinearLayout) this
				.findViewById(R.id.site_list_main_list_empty_view);
		// The ListView shows list_Empty_view whenever the adapter has no rows, such as before the
		// download completes.
		lv_dn.setEmptyView(list_Empty_view);
		adapter = new SiteDNListAdapter(mContext, list);
		lv_dn.setAdapter(adapter);
		submit_layout = (LinearLayout) findViewById(R.id.btn_submit_layout);
		submit_btn = (Button) this.findViewById(R.id.btn_submit);
		submit_btn.setOnClickListener(this);
		initTopBar();

	}

	void initTopBar() {
		ImageButton left_btn = (ImageButton) this
				.findViewById(R.id.bar_button_left);
		TextView title_text = (TextView) this.findViewById(R.id.bar_title_text);
		left_btn.setOnClickListener(this);
		title_text.setOnClickListener(this);
	}

	void initLocationNoticeText() {

		top_layout = this.findViewById(R.id.subcon_add_top_layout_include);
		tv_location = (TextSwitcher) top_layout
				.findViewById(R.id.notify_title_switch);
		((TextView) top_layout.findViewById(R.id.notify_title_text1))
				.setVisibility(0);
		((TextView) top_layout.findViewById(R.id.notify_title_text1))
				.setText(R.string.app_addr_str);
		((ImageView) top_layout.findViewById(R.id.notify_title_image))
				.setImageResource(R.drawable.location_img);

		// The factory must be set before setText, because a TextSwitcher needs its child views to
		// display text.
		tv_location.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				return getLayoutInflater().inflate(R.layout.notify_layout_text,
						null);

			}
		});
		tv_location.setText(app.addrStr);

	}

	/**
	 * Reuses one Toast instance, so a new message replaces the visible one instead of queuing
	 * behind it; callers pass 0, which is Toast.LENGTH_SHORT.
	 */
	private void showToast(Context context, String text, int mDuration) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, mDuration);
		}
		toast.setText(text);
		toast.setDuration(mDuration);
		toast.show();
	}

	@Override
	public void onBackPressed() {
		backParrent();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Leaves the App's activity list and calls cancel on the shared web service singleton
		// before teardown.
		app.removeActivity(this);
		SiteSignWebServiceUtil.getInstance().cancel();
		super.onDestroy();
	}

	/**
	 * If a SiteSignMainFragment is already in the App's activity list, finishing is enough to
	 * return to it; otherwise one is started first, then this screen finishes.
	 */
	private void backParrent() {
		for (Activity activity : app.listActivitys) {
			if (activity instanceof SiteSignMainFragment) {
				this.finish();
				return;
			}
		}
		startActivity(new Intent(SiteSubmitActivity.this,
				SiteSignMainFragment.class));
		this.finish();

	}

	@SuppressLint("ResourceAsColor")
	private void alertDialogShow() {

		// The OK button opens LoginActivity with login_not_force set to true and closes this
		// screen; the cancel button only dismisses the dialog.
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
				Intent intent = new Intent(SiteSubmitActivity.this,
						LoginActivity.class);
				intent.putExtra("login_not_force", true);
				startActivity(intent);
				SiteSubmitActivity.this.finish();
			}
		},

		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 833:
				// location address updated
				tv_location.setText(app.addrStr);

				break;
			case 2:
				// A false return puts the network alert in subcon_text; otherwise the reply is
				// delivered to downLoadHandler.
				boolean isNetOK = SiteSignWebServiceUtil.getInstance()
						.downloadSiteDN(mContext, site_detail, downLoadHandler);
				if (!isNetOK)
					subcon_text.setText(getString(R.string.mjet_network_alert));
				break;
			case 5:

				SubmitClick();
				break;
			default:
				break;
			}

		}
	};
	@SuppressLint("HandlerLeak")
	private Handler downLoadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 32:

				// msg.obj carries the JSON reply text; its result field decides the branch taken
				// below.
				String downloadDnInfo = msg.obj.toString();
				String downLoadDnResult = JsonUtil
						.getResult(downloadDnInfo);
				// An "errorInfo" result returns without a toast or any change to the bar.
				if ("errorInfo".equals(downLoadDnResult))
					return;
				// "true" parses the entries; any other result string is shown to the user as is
				// and the submit bar is hidden.
				if (downLoadDnResult.equals("true")) {
					list = JsonUtil.parserSiteDN(downloadDnInfo);
					if (list.size() > 0) {
						resultSuccess();
					} else {

						showToast(mContext,
								getString(R.string.site_dn_fail), 0);

					}

				} else {
					showToast(downLoadDnResult);
					controlBtn(0);

				}

				break;
			case 33:

				controlBtn(0);
				showToast(mContext, getString(R.string.site_dn_fail), 0);
				break;

			case AutoLoginTask.AUTO_LOGIN_UNSUCESSED:
				// login information invalid
				alertDialogShow();
				break;

			// 5121 closes the screen, and 5122 reports a submit failure without changing the list.
			case 5121:
				finish();
				break;
			case 5122:
				showToast(mContext,
						getString(R.string.site_dn_submit_fail), 0);
				break;
			case 5:
				SubmitClick();
				break;

			default:
				break;

			}

		}
	};

	private void showToast(String downLoadDnResult) {
		showToast(mContext, downLoadDnResult, 0);
	}

	/**
	 * When called from case 32, the list is already known to be non-empty, so the success toast is
	 * the branch that runs.
	 */
	private void resultSuccess() {
		listSetAdapter(list);

		if (list.size() > 0) {
			showToast(mContext,
					getString(R.string.site_dn_download_success), 0);

		} else {
			showToast(mContext, getString(R.string.site_dn_fail), 0);
		}
	}

	/**
	 * Builds a new adapter on every call, so selections made in the previous adapter are dropped;
	 * for example, 3 entries show the bar and 0 entries hide it.
	 */
	private void listSetAdapter(List<DownLoadDN> list) {
		controlBtn(list.size());
		adapter = new SiteDNListAdapter(mContext, list);
		lv_dn.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_button_left:
			backParrent();
			break;
		case R.id.bar_title_text:
			siteDetailShow();
			break;

		case R.id.btn_submit:

			// This local shadows the temp_list field and is only used for the size check;
			// SubmitClick reads the selection again after the user confirms.
			List<DownLoadDN> temp_list = adapter.getSelectDN();
			if (temp_list.size() < 1) {
				showToast(mContext, getString(R.string.site_sign_check_msg), 0);

			} else {
				showSubmitDialog();
			}

			break;
		default:
			break;
		}

	}

	private void siteDetailShow() {
		info_dialog = new SiteDetailDialog(this,R.style.dialog, site_detail);
		info_dialog.setCanceledOnTouchOutside(true);
		info_dialog.show();
	}

	@SuppressLint("HandlerLeak")
	private Handler submitUnSignedDataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 24:
				// submitted entries are removed from the list
				list.removeAll(temp_list);
				adapter.notifyDataSetChanged();

				controlBtn(adapter.getCount());
				subcon_text.setText(getString(R.string.empty_data));

				break;

			case AutoLoginTask.AUTO_LOGIN_UNSUCESSED:
				alertDialogShow();
				break;

			case 25:
			case 5122:
				showToast(mContext,
						getString(R.string.site_dn_submit_fail), 0);
				break;

			default:
				break;
			}

		}
	};

	public void SubmitClick() {

		// The selection is stored in the field before the request so that the success reply knows
		// which entries to remove.
		temp_list = adapter.getSelectDN();
		boolean isNetOK = SiteSignWebServiceUtil.getInstance().submitUnSignedData(
				mContext, site_detail, submitUnSignedDataHandler, temp_list);
		if (!isNetOK)
			subcon_text.setText(getString(R.string.mjet_network_alert));

	}

	/**
	 * Any count below 1 hides the bar, and any count of 1 or more shows it.
	 */
	private void controlBtn(int size) {
		if (size < 1) {
			hideBottomSubmitBtn();
		} else {
			showBottomSubmitBtn();
		}

	}

	private void showBottomSubmitBtn() {

		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.bottom_view_show);
		anim.setInterpolator(new LinearInterpolator());
		submit_layout.setVisibility(View.VISIBLE);
		submit_layout.startAnimation(anim);

	}

	private void hideBottomSubmitBtn() {

		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.bottom_view_hidden);
		anim.setInterpolator(new LinearInterpolator());
		// Visibility becomes GONE only when the animation ends, so the bar stays VISIBLE while it
		// slides out.
		anim.setAnimationListener(new CustomAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				submit_layout.setVisibility(View.GONE);
			}
		});
		submit_layout.startAnimation(anim);

	}

	@Override
	protected void onResume() {
		// Shows the bar again on return if rows exist, undoing the hide performed in onPause.
		if (adapter != null && adapter.getCount() > 0
				&& submit_layout.getVisibility() != View.VISIBLE)
			showBottomSubmitBtn();

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (submit_layout.getVisibility() == View.VISIBLE)
			hideBottomSubmitBtn();

		super.onPause();
	}

	private void showSubmitDialog() {

		final CustomDialog dialog = new CustomDialog(mContext);
		dialog.setTitle(mContext.getString(R.string.dialog_title));
		dialog.setMessage(mContext.getString(R.string.delete_sign_dialog_msg));

		dialog.setOkBtnText(mContext.getString(R.string.delete_dialog_yes));
		dialog.setCancelBtnText(mContext
				.getString(R.string.delete_dialog_cancel));
		dialog.setbtnOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Submission goes through handler message 5 instead of a direct call, so
				// SubmitClick runs from the message loop after the dialog has been dismissed.
				handler.sendEmptyMessage(5);
			}
		},

		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}
}
