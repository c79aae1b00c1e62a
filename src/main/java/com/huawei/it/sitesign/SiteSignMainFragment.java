/*
 * Lists the locally stored sites, filtered by a search box, and lets the user open, delete or
 * download sites and switch between typing and scanning a search. The search text is kept under
 * the history key in the search preferences: onPause saves it, onCreate puts it back, and
 * searchSite reuses it on every resume, text change and deletion. searchSite refills siteDetails,
 * the same list object handed to SiteListAdapter, and then posts a message whose handler tells the
 * adapter to redraw. A deletion arrives through the adapter's callback and is confirmed in a
 * dialog; it then removes database rows and the report file before the list is searched again.
 */
package com.huawei.it.sitesign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.listener.CustomTextWatcher;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CustomerCaptureActivity;
import com.huawei.it.sitecount.SiteListAdapter;
import com.huawei.it.utils.FileOprationUtil;
import com.huawei.it.utils.LogUtil;
import com.huawei.mjet.customview.MPImageButton;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SiteSignMainFragment extends Activity implements
		SiteListAdapter.DeleteCallback {
	
	private Context mContext;
	private MPImageButton head_left_btn, head_right_btn;
	private Button newbtn ;
	private TextView title_txt;
	private ListView listView;
	private LinearLayout list_Empty_view;
	private SiteListAdapter siteListAdapter;
	/**
	 * Created once and shared with SiteListAdapter; it is cleared and refilled in place, never
	 * replaced, so the adapter always sees the current results.
	 */
	private List<SiteDetail> siteDetails = new ArrayList<SiteDetail>();
	private SQLiteDBManipulator db;
	/**
	 * The only message code the handler acts on; it triggers a redraw of the site list.
	 */
	private static final int MSG_UPDATE_LIST_VIEW = 3;
	
	private EditText searchEdit;
	private ImageView clearBtn;
	private LinearLayout scanLayout, inputLayout;
	private View search_layout;
	private Button scanBtn, inputBtn;
	private TextView scanText;
	private InputMethodManager inputMethodManager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before the content is set, so this line comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_list_main);
		((App) getApplication()).addActivity(this);
		mContext = this;
		db = new SQLiteDBManipulator(this);
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		init();
		initSearchScanView();
		
		// The search field and its text watcher already exist at this point, so restoring the
		// saved text also runs a search for it; mode 0 keeps these preferences private to the app.
		SharedPreferences shared = getSharedPreferences("search", 0);
		String historyID = shared.getString("history", null);
		if (historyID != null) {
			searchEdit.setText(historyID);
		}
		
		// Focus is dropped after the text is restored, so the screen opens with the field
		// unfocused.
		searchEdit.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs the current search so that sites changed or added on other screens show up on
		// return.
		searchSite(searchEdit.getText().toString());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((App) getApplication()).removeActivity(this);
	}
	
	private void init() {
		listView = (ListView) findViewById(R.id.site_list_view);
		list_Empty_view = (LinearLayout) findViewById(R.id.site_list_main_list_empty_view);
		newbtn = (Button) findViewById(R.id.newbtn) ;
		TextView empty_text = (TextView) findViewById(R.id.site_list_main_list_empty_text);
		empty_text.setText(R.string.site_search_download);
		
		head_left_btn = (MPImageButton) findViewById(R.id.site_list_heand_left_btn);
		head_left_btn.setImageResource(R.drawable.topbar_back_btn);
		head_left_btn.setBackgroundResource(R.drawable.topbar_btn_bg);
		head_left_btn.setPadding((int) getResources().getDimension(R.dimen.site_padding_left), (int) getResources()
				.getDimension(R.dimen.site_padding_top), (int) getResources()
				.getDimension(R.dimen.site_padding_left), (int) getResources()
				.getDimension(R.dimen.site_padding_top));
		head_right_btn = (MPImageButton) findViewById(R.id.site_list_heand_right_btn);
		head_right_btn.setText(getString(R.string.newbtn));
		head_right_btn.setTextColor(Color.WHITE);
		head_right_btn.setTextSize(getResources().getDimension(R.dimen.item_add_mian_text_size));
		title_txt = (TextView) findViewById(R.id.site_list_head_title);
		title_txt.setText(getResources().getString(R.string.site_list_title));
		newbtn.setOnClickListener(btnClickListener) ;
		head_left_btn.setOnClickListener(btnClickListener);
		head_right_btn.setOnClickListener(btnClickListener);
		// The list is bound to siteDetails, with this activity passed as the adapter's
		// DeleteCallback.
		siteListAdapter = new SiteListAdapter(mContext, siteDetails, 1, this);
		// When siteDetails is empty, the empty view with its hint text is shown in place of the
		// list.
		listView.setEmptyView(list_Empty_view);
		listView.setAdapter(siteListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The tapped SiteDetail is passed whole under the site extra, which requires it to
				// be Serializable.
				Intent i = new Intent(mContext, SiteSubmitActivity.class);
				i.putExtra("site", (Serializable) siteDetails.get(position));
				mContext.startActivity(i);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

	}
	
	private void initSearchScanView() {
		
		search_layout = findViewById(R.id.site_list_search_layout);
		scanLayout = (LinearLayout) search_layout.findViewById(R.id.site_search_scan_layout);
		inputLayout = (LinearLayout) search_layout.findViewById(R.id.site_search_input_layout);
		scanBtn = (Button) search_layout.findViewById(R.id.site_search_scan_btn);
		inputBtn = (Button) search_layout.findViewById(R.id.site_search_input_btn);
		scanText = (TextView) search_layout.findViewById(R.id.site_search_camear);
		searchEdit = (EditText) search_layout.findViewById(R.id.site_list_search_editview);
		clearBtn = (ImageView) search_layout.findViewById(R.id.site_search_edit_clear_btn);
		// Every edit reruns the search with the full text, and the clear icon shows only while the
		// text is non-empty.
		searchEdit.addTextChangedListener(new CustomTextWatcher() {
			
			@Override
			public void afterTextChanged(Editable arg0) {
				String str = searchEdit.getText().toString();
				searchSite(str);
				if("".equals(str)) {
					clearBtn.setVisibility(View.GONE);
				} else {
					clearBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		//获取焦点时，将光标移到输入文本的末尾
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (v instanceof EditText) {
					EditText edit = (EditText) v;
					if (edit.getText().length() > 0 && hasFocus && edit.isEnabled()) {
						edit.setSelection(edit.getText().length());
					}
				}
			}
		});
		// One listener handles the scan and input toggles, the camera link and the clear icon,
		// dispatching by view id.
		scanBtn.setOnClickListener(searchAndScanOnclick);
		inputBtn.setOnClickListener(searchAndScanOnclick);
		scanText.setOnClickListener(searchAndScanOnclick);
		clearBtn.setOnClickListener(searchAndScanOnclick);
	}
	//搜索添加
	private boolean searchSite(String site_id) {
		// Empty or blank input (for example two spaces, which trim to nothing) loads every site by
		// passing null. Other input asks the database for matches; if none are found, the list
		// stays empty and the method returns false. In both cases a redraw message is posted, so
		// the adapter is notified after the list has been rebuilt.
		siteDetails.clear();
		if(site_id==null || "".equals(site_id.trim())){
			siteDetails.addAll(db.querySiteList(null, false)) ;
		}else{
			List<SiteDetail> list = db.querySiteList(site_id, false) ;
			if(list==null || list.size()<=0){
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST_VIEW);
				return false ;
			}else{
				siteDetails.addAll(list) ;
			}
		}
		mHandler.sendEmptyMessage(MSG_UPDATE_LIST_VIEW);
		return true ;
	}

	/**
	 * The handler is created as a field on the main thread, so handleMessage runs on the UI
	 * thread, where notifyDataSetChanged must be called.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_UPDATE_LIST_VIEW:
				siteListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}

	};
	/**
	 * The back button finishes the screen. The header right button and the new button both open
	 * SiteDownloadFragment with intentCode 4, and the new button also passes the trimmed search
	 * text as siteID.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.site_list_heand_left_btn:
				finish();
				break;
			case R.id.site_list_heand_right_btn:
				Intent i = new Intent(mContext, SiteDownloadFragment.class);
				i.putExtra("intentCode", 4);
				mContext.startActivity(i);
				break;
			case R.id.newbtn:
				Intent intent = new Intent(mContext, SiteDownloadFragment.class);
				intent.putExtra("intentCode", 4);
				intent.putExtra("siteID", searchEdit.getText().toString().trim());
				mContext.startActivity(intent);
				break;
			case R.id.subcon_date_clear_btn:
				searchEdit.setText("");
				SharedPreferences shared = getSharedPreferences("search", 0);
				shared.edit().putString("history", "").commit();
				searchSite("") ;
				break;
			}
		}
	};
	/**
	 * 扫描点击事件处理
	 */
	private View.OnClickListener searchAndScanOnclick = new View.OnClickListener() {

		
		public void onClick(View v) {
			switch (v.getId()) {
			// Scan mode hides the text input, drops its focus and closes the soft keyboard; any
			// failure there is only logged.
			case R.id.site_search_scan_btn:
				scanLayout.setVisibility(View.VISIBLE);
				inputLayout.setVisibility(View.GONE);
				searchEdit.clearFocus();
				try {
					if (inputMethodManager.isActive()) {
						inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {
					LogUtil.d("ViewReportConfirmGragment", "键盘弹出Error", e);
				}
				break;
			// Input mode shows the text field, focuses it and asks for the soft keyboard.
			case R.id.site_search_input_btn:
				scanLayout.setVisibility(View.GONE);
				inputLayout.setVisibility(View.VISIBLE);
				searchEdit.requestFocus();
				try {
					if (inputMethodManager.isActive()) {
						if(inputMethodManager.isActive()){
							inputMethodManager.showSoftInput(searchEdit,0);
						}
					}
				} catch (Exception e) {
					LogUtil.d("ViewReportConfirmGragment", "键盘弹出Error", e);
				}
				break;
			// Opens the capture screen with type 3 and bulk mode turned on.
			case R.id.site_search_camear:
				Intent intent = new Intent(mContext, CustomerCaptureActivity.class);
				intent.putExtra("type", 3);
				intent.putExtra("isBulkMode", true);
				mContext.startActivity(intent);
				break;
			// Clearing also blanks the stored history so the next onCreate starts empty, then
			// reloads every site.
			case R.id.site_search_edit_clear_btn:
				searchEdit.setText("");
				SharedPreferences shared = getSharedPreferences("search", 0);
				shared.edit().putString("history", "").commit();
				searchSite("") ;
				break;
			}
		}
		
	};

	/**
	 * Removes the site's own row and its count details, the system items keyed by its CES site id,
	 * and the downloaded DNs keyed by project code and CES site id. It then deletes the site's
	 * report file and refreshes the list with the current trimmed search.
	 */
	private void deleteSiteInfo(SiteDetail s) {
		db.deleteSiteBySiteID(s.getId());
		db.deleteSiteCountDetailBySiteID(s.getId()) ;
		db.deleteSystemItemDetailByCesId(s.getCesSiteId()) ;
		db.deleteDownDN(s.getProjectCode(), s.getCesSiteId());
		String fileName ;
		// Sites with isCreated 0 use the report name from FileOprationUtil; others use a fixed
		// pattern, so site id S1 maps to null_null_S1.txt under REPORTPATH.
		if (s.getIsCreated() == 0) {
			fileName = FileOprationUtil.getReportName(s);
		} else {
			fileName = "null_null_" + s.getSiteId() + ".txt";
		}
		
		String filePath = AppConfig.REPORTPATH + File.separator + fileName;
		File f = new File(filePath);
		// If the report file does not exist, this step is skipped.
		if (f.exists())
			f.delete();
		
		searchSite(searchEdit.getText().toString().trim()) ;
	}
	
	@Override
	protected void onPause() {
		// Saves the current text as the history so onCreate can restore it next time.
		String historyID = searchEdit.getText().toString();
		if (historyID != null) {
			SharedPreferences shared = getSharedPreferences("search", 0);
			shared.edit().putString("history", historyID).commit();
		}
		super.onPause();
	}
	
	/**
	 * Asks for confirmation before deleting. The dialog ignores touches outside it; the confirm
	 * button deletes the site and then dismisses the dialog, while cancel only dismisses it.
	 */
	public void deleteSite(final SiteDetail s) {
		final CustomDialog dialog = new CustomDialog(mContext);
		dialog.setTitle(mContext.getString(R.string.item_detail_delete));
		dialog.setMessage(mContext.getString(R.string.delete_dialog_msg));
		dialog.setOkBtnText(mContext.getString(R.string.delete_dialog_yes));
		dialog.setCancelBtnText(mContext.getString(R.string.delete_dialog_cancel));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setbtnOnClick(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				deleteSiteInfo(s);
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			
			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
}
