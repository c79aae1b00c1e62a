/*
 * Lists locally stored sites, filtered by the search box text, and lets the user open, create or
 * delete them. searchSite is the one refresh path: it refills the shared siteDetails list behind
 * SiteListAdapter and posts MSG_UPDATE_LIST_VIEW so mHandler calls notifyDataSetChanged. It runs
 * on each text change, in onResume, on the update-view broadcast and after a delete. The search
 * text is saved under "history" in the "search" preferences in onPause and restored in onCreate.
 * Deletes reach this class through the adapter's DeleteCallback and go through a confirmation
 * dialog before deleteSiteInfo removes database rows and a report file.
 */
package com.huawei.it.sitecount;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.utils.FileOprationUtil;
import com.huawei.mjet.customview.MPImageButton;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SiteListActivity extends Activity implements SiteListAdapter.DeleteCallback{

	private SQLiteDBManipulator db;
	
	private Context mContext;
	
	private ListView listView;
	
	private LinearLayout list_Empty_view;
	
	private Button newbtn;

	private SiteListAdapter siteListAdapter;
	
	/**
	 * The adapter keeps this same list object, so it is only cleared and refilled in place, never
	 * reassigned.
	 */
	private List<SiteDetail> siteDetails = new ArrayList<SiteDetail>();
	
	private MPImageButton head_left_btn,head_right_btn;
	
	private TextView title_txt;
	
	private InputMethodManager inputMethodManager;
	
	private View search_layout;
	
	private LinearLayout scanLayout;
	
	private LinearLayout inputLayout;
	
	private Button scanBtn;
	
	private Button inputBtn;
	
	private TextView scanText;
	
	private EditText searchEdit;
	
	private UpdateViewBroadCast broadcast ;
	
	private final static int MSG_UPDATE_LIST_VIEW = 0x03;
	
	private ImageView clearBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_list_main);
		((App)getApplication()).addActivity(this);
		mContext = this;
		db = new SQLiteDBManipulator(this);
		
		if(inputMethodManager==null)
			inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// initSearchScanView must run before init, which hands search_layout and searchEdit to
		// ViewOnTouch.
		initSearchScanView();
		init();
		SharedPreferences shared = getSharedPreferences("search",MODE_PRIVATE);  
		String historyID = shared.getString("history", null);
		if(historyID!=null){
			// The TextWatcher is already attached, so restoring the text runs searchSite and shows
			// the saved filter at once.
			searchEdit.setText(historyID);
		}
		searchEdit.clearFocus();
		
		broadcast = new UpdateViewBroadCast();
		IntentFilter filter = new IntentFilter("com.huawei.sitelist.updateview");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(broadcast, filter);
		   
	}
	
	class UpdateViewBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			                // Reruns the current filter so the list reflects changes made
			                // elsewhere.
			                searchSite(searchEdit.getText().toString());
		}

		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes after returning from the screens started here, which may have added or changed
		// sites.
		searchSite(searchEdit.getText().toString());
	}

	@Override  
    protected void onDestroy()   
    { 
		super.onDestroy();
		((App)getApplication()).removeActivity(this);
		unregisterReceiver(broadcast);
    }    
	
   
	
	private void init(){
		
		listView = (ListView) findViewById(R.id.site_list_view);
		list_Empty_view = (LinearLayout) findViewById(R.id.site_list_main_list_empty_view);
		newbtn = (Button) findViewById(R.id.newbtn);
		head_left_btn = (MPImageButton) findViewById(R.id.site_list_heand_left_btn);
		head_right_btn = (MPImageButton) findViewById(R.id.site_list_heand_right_btn);
		head_right_btn.setText(getString(R.string.newbtn));
		head_right_btn.setTextColor(Color.WHITE);
		head_right_btn.setTextSize(getResources().getDimension(R.dimen.item_add_mian_text_size));
		title_txt = (TextView)findViewById(R.id.site_list_head_title);
		title_txt.setText(getResources().getString(R.string.site_list_title));
		newbtn.setOnClickListener(btnClickListener);
		head_left_btn.setOnClickListener(btnClickListener);
		head_right_btn.setOnClickListener(btnClickListener);
		
		siteListAdapter = new SiteListAdapter(mContext,siteDetails,0,this);
		// The empty view is shown whenever searchSite leaves siteDetails empty, for example when a
		// search matches nothing.
		listView.setEmptyView(list_Empty_view);
		listView.setAdapter(siteListAdapter);
		listView.setOnTouchListener(new ViewOnTouch(mContext,search_layout,listView,searchEdit));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				 Intent i = new Intent(mContext, SiteCountActivity.class);
			        i.putExtra("isAdd", false);
			        // The click position indexes siteDetails directly, which holds because the
			        // adapter is backed by that same list.
			        i.putExtra("SiteDetail", (Serializable)siteDetails.get(arg2));
				    mContext.startActivity(i);
					
			}
			
		});
		
	}
	
	
	
	private void initSearchScanView() {
		search_layout = (View) findViewById(R.id.site_list_search_layout);
		 scanLayout = (LinearLayout)search_layout.findViewById(R.id.site_search_scan_layout);
		 inputLayout = (LinearLayout)search_layout.findViewById(R.id.site_search_input_layout);
		 scanBtn = (Button)search_layout.findViewById(R.id.site_search_scan_btn);
		 inputBtn = (Button)search_layout.findViewById(R.id.site_search_input_btn);
		 scanText = (TextView)search_layout.findViewById(R.id.site_search_camear);
		 searchEdit = (EditText)search_layout.findViewById(R.id.site_list_search_editview);
		 clearBtn = (ImageView)search_layout.findViewById(R.id.site_search_edit_clear_btn);
        searchEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every keystroke. The clear button check does not trim, so "  " shows
				// the button while searchSite treats it as blank and lists every site.
				String str = searchEdit.getText().toString();
				 searchSite(str);
				if("".equals(str))
				 {
					 clearBtn.setVisibility(View.GONE);
				 }
				 else
				 {
					 clearBtn.setVisibility(View.VISIBLE);
				 }
			}
        	
        });
 		
 		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
 						
 						@Override
 						public void onFocusChange(View v, boolean hasFocus) {
 							// move the cursor to the end of the text when focused
 							if (v instanceof EditText) {
 								EditText editText = (EditText) v;
 								// Only moves the cursor when there is text to move past and the
 								// field can be edited.
 								if (editText.getText().length() > 0 && hasFocus&&editText.isEnabled()) {
 									editText.setSelection(editText.getText().length());
 								}
 							}
 						}
 					});


        scanBtn.setOnClickListener(searchAndScanOnclick);
        inputBtn.setOnClickListener(searchAndScanOnclick);
        scanText.setOnClickListener(searchAndScanOnclick);
        clearBtn.setOnClickListener(searchAndScanOnclick);
	}
	
	private View.OnClickListener btnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.newbtn:
				Intent intent = new Intent(mContext, SiteDownloadFragment.class);
				intent.putExtra("intentCode", 3);
				// Unlike the header's right button, this one passes the trimmed search text on as
				// siteID.
				intent.putExtra("siteID", searchEdit.getText().toString().trim());
				mContext.startActivity(intent);
				break;
	
	        case R.id.site_list_heand_left_btn:
			     SiteListActivity.this.finish();
				
				break;
	        case R.id.site_list_heand_right_btn:	
		         Intent i =new Intent(mContext,SiteDownloadFragment.class);
		         i.putExtra("intentCode", 3);
		         mContext.startActivity(i);
				break;
			case R.id.site_list_search_btn:
				 String siteId = searchEdit.getText().toString();
				 searchSite(siteId);
				 if(siteId!=null)
				 {
					 SharedPreferences shared = getSharedPreferences("search", MODE_PRIVATE);
					 shared.edit().putString("history", siteId).commit();
				 }
				break;
			case R.id.subcon_date_clear_btn:
				searchEdit.setText("");
				SharedPreferences shared = getSharedPreferences("search", MODE_PRIVATE); 
				shared.edit().putString("history", "").commit();
				searchSite("");
				break;
			}
		}
		
	};
	
	 /**
	  * Handles the search strip: scan and input buttons switch which sub-layout is visible and
	  * hide or show the keyboard, the camera text opens the capture screen, and the clear button
	  * resets the search.
	  */
	 private View.OnClickListener searchAndScanOnclick = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				  case R.id.site_search_camear:
					  Intent intent = new Intent(mContext, CustomerCaptureActivity.class);
					  intent.putExtra("isBulkMode", true);
					  intent.putExtra("type", 2);
					  startActivity(intent);
					  break;
				  case R.id.site_search_scan_btn:
					     scanLayout.setVisibility(View.VISIBLE);
				         inputLayout.setVisibility(View.GONE);
				         searchEdit.clearFocus();
				         // Keyboard errors are only logged, so the layout switch still stands if
				         // the input method call fails.
				         try {

								if (inputMethodManager.isActive()) {

									inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
								}
							} catch (Exception e) {
								Log.d("ViewReportConfirmGragment", "键盘弹出Error", e);
							}
				         break;
				  case R.id.site_search_input_btn:
					     
					     scanLayout.setVisibility(View.GONE);
					     inputLayout.setVisibility(View.VISIBLE);
					     searchEdit.requestFocus();
					     try {
								if (inputMethodManager.isActive()) {
									inputMethodManager.showSoftInput(
											searchEdit, 0);
								}
							} catch (Exception e) {
								Log.d("ViewReportConfirmGragment", "键盘弹出Error", e);
							}
				         break;
				  case R.id.site_search_edit_clear_btn:
					  // Setting empty text also fires afterTextChanged, which hides the clear
					  // button; the saved history is blanked so onCreate restores nothing next
					  // time.
					  searchEdit.setText("");
					  SharedPreferences shared = getSharedPreferences("search", MODE_PRIVATE); 
				      shared.edit().putString("history", "").commit();
				      searchSite("");
				      break;
				}
				
			}
	    };
	    
	
	/**
	 * A null or blank id, for example "  " after trimming, loads every site via
	 * querySiteList(null); otherwise only matches for the id are loaded. Returns false only when a
	 * non-blank id matched nothing, and true otherwise, even if the full list is empty.
	 */
	private boolean searchSite(String site_id){
		
		siteDetails.clear();
		if(site_id==null||"".equals(site_id.trim())){
			
			siteDetails.addAll(db.querySiteList(null));
			
		}else{
			
			List<SiteDetail> list = db.querySiteList(site_id);

			if (list != null && list.size() > 0) {
				siteDetails.addAll(list);
			}
			else
			{
				// The list was already cleared, so the adapter is still notified to show the empty
				// view.
				mHandler.sendEmptyMessage(MSG_UPDATE_LIST_VIEW);
				return false;
			}
		}
		
		mHandler.sendEmptyMessage(MSG_UPDATE_LIST_VIEW);
	    return true;
	}
	
	/**
	 * Removes the site's rows by local id, CES id and project code, deletes its exported report if
	 * present, then reruns the current filter so the list drops the entry.
	 */
	private void deleteSiteInfo(SiteDetail s)
	{
		db.deleteSiteBySiteID(s.getId());
		db.deleteSiteCountDetailBySiteID(s.getId());
		db.deleteSystemItemDetailByCesId(s.getCesSiteId());
		db.deleteDownDN(s.getProjectCode(),s.getCesSiteId());
		// Exports of downloaded and temporary sites alike are named by getReportName.
		String fileName = FileOprationUtil.getReportName(s);
		// The report lives directly under AppConfig.REPORTPATH, named by getReportName for this
		// site.
		String filePath = AppConfig.REPORTPATH+File.separator+fileName;
		File f = new File(filePath);
		if(f.exists())
		{
			f.delete();
		}
		searchSite(searchEdit.getText().toString());
	}
	
	 /**
	  * Created while the activity is constructed on the main thread, so notifyDataSetChanged runs
	  * on that thread after the current callback returns.
	  */
	 private Handler mHandler = new Handler()
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	            super.handleMessage(msg);
	            switch (msg.what)
	            {
	            case MSG_UPDATE_LIST_VIEW:
	            	siteListAdapter.notifyDataSetChanged();
	            	break;
	            default:
	            	 break;
	            }
	        }
	    };


		@Override
		protected void onPause() {
			// getText().toString() does not return null, so the current text, even an empty one,
			// is written every time the activity pauses.
			String siteId = searchEdit.getText().toString();
			 if(siteId!=null)
			 {
				 SharedPreferences shared = getSharedPreferences("search", MODE_PRIVATE);
				 shared.edit().putString("history", siteId).commit();
			 }
			 super.onPause();
		}

		@Override
		public void deleteSite(final SiteDetail s) {
			 final CustomDialog dialog = new CustomDialog(mContext);
		     dialog.setTitle(mContext.getString(R.string.item_detail_delete));
		     dialog.setMessage(mContext.getString(R.string.delete_dialog_msg));
		     dialog.setOkBtnText(mContext.getString(R.string.delete_dialog_yes));
		     dialog.setCancelBtnText(mContext.getString(R.string.delete_dialog_cancel));
		     dialog.setCanceledOnTouchOutside(false);
		     dialog.setbtnOnClick(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	            	deleteSiteInfo(s);
	                dialog.dismiss();
	            }
	        }, new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	                dialog.dismiss();
	            }
	        });
	        dialog.show();
			
		}

}
