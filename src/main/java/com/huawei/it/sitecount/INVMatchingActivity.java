/*
 * Shows how this site's counted items compare with the system's records, in three expandable
 * groups: loss, surplus and same. The activity runs inside a SiteCountActivity parent, gives it
 * mHandler, and reads the current SiteDetail from it. initData asks an InvMatchingUnit to match by
 * the site's CES id and row id; each result list comes back to mHandler as a 4114 message, lands
 * in one of the three lists and refreshes the Adapter. Pull-to-refresh asks the parent to download
 * system data, with a 10-second fallback that stops the refresh header. When the site is marked as
 * created, a prefilled download form is shown instead of the list.
 */
package com.huawei.it.sitecount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.huawei.ces.R;
import com.huawei.it.custom.XExpandableListView;
import com.huawei.it.dbutils.InvMatchingUnit;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.listener.CustomTextWatcher;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.it.utils.BitmapOperation;
import com.huawei.it.utils.WebServiceUtil;
import com.huawei.mjet.common.Commons;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 现场数系统数对比
 * 
 */
public class INVMatchingActivity extends Activity implements
        XExpandableListView.IXListViewListener, View.OnClickListener,
        View.OnFocusChangeListener {

	/**
	 * Re-read from the parent in onResume and on message 8305, so it follows whichever site the
	 * parent currently holds.
	 */
	private SiteDetail siteDetail;
	/**
	 * Set true when a row opens InvDetailActivity, so the next onResume skips one reload and then
	 * clears the flag.
	 */
	private boolean isPause = false;
	/**
	 * True from the moment onRefresh starts a system download until a surplus result arrives, a
	 * 4113 message arrives, or initData finds a download already running; while true, onRefresh
	 * starts no second download.
	 */
	private boolean isRefreshing = false;
	/**
	 * Minute-precision pattern used only for the list's last-refresh label.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
	        "yyyy-MM-dd HH:mm");
	/**
	 * Created lazily by initData; the handler also uses it on 4113 to close its loading dialog,
	 * hence the null check there.
	 */
	private InvMatchingUnit invMatchingUnit;
	private SiteCountActivity parent;
	/**
	 * The three lists back adapter groups 0, 1 and 2 in this order. Only handler message 4114
	 * fills them and only initData clears them all.
	 */
	private ArrayList<SystemItemDetail> loss = new ArrayList<SystemItemDetail>();
	private ArrayList<SystemItemDetail> surplus = new ArrayList<SystemItemDetail>();
	private ArrayList<SystemItemDetail> same = new ArrayList<SystemItemDetail>();
	private Context mContext;
	private Adapter adapter;
	private XExpandableListView listview;
	private SQLiteDBManipulator db;
	private TextView no_network;
	private View top_layout;
	private TextSwitcher tv_location;
	private EditText et_project_code;
	private EditText et_site_id;
	private Button downloadBtn;

	private ImageView ic_query_project_code;
	private ImageView ic_query_site_id;
	private LinearLayout download_site_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		db = new SQLiteDBManipulator(mContext);
		// The cast requires that this activity is hosted inside a SiteCountActivity. The handler
		// is registered before any view exists, so the parent can post to it early.
		parent = (SiteCountActivity) getParent();
		parent.setInvHandler(mHandler);
		siteDetail = parent.getSiteDetail();
		setContentView(R.layout.inv_matching_main_layout);
		// initView must run before initLocationNoticeText, and both before onResume, because
		// initViewStatus touches views that both of them assign, including top_layout.
		initView();
		initLocationNoticeText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		siteDetail = parent.getSiteDetail();
		// A created site (flag 1) gets the download form, prefilled with its project code and site
		// id, and then a site download through the parent.
		if (siteDetail.getIsCreated() == 1) {
			initViewStatus();
			download_site_layout.setVisibility(View.VISIBLE);
			et_project_code.setText(siteDetail.getProjectCode());
			et_site_id.setText(siteDetail.getSiteId());
			// Without a network the method returns here, so matching does not run for a created
			// site until the network is back.
			if (!Commons.getAlertOfNetWork(mContext)) {
				initViewStatus();
				no_network.setVisibility(View.VISIBLE);
				return;
			}
			parent.downloadSiteInfo(siteDetail.getProjectCode(),
			        siteDetail.getSiteId(), 1, siteDetail.getCesSiteId());
		} else {
			initViewStatus();
			listview.setVisibility(View.VISIBLE);
		}

		// A return from InvDetailActivity consumes the isPause flag instead of rematching and
		// clearing the lists.
		if (!isPause) {
			initData(true, true);
		} else {
			isPause = false;
		}
	}

	/**
	 * Hides all four sections; each caller then makes visible only the one it needs.
	 */
	private void initViewStatus() {
		no_network.setVisibility(View.GONE);
		top_layout.setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
		download_site_layout.setVisibility(View.GONE);
	}

	private void initView() {
		download_site_layout = (LinearLayout) findViewById(R.id.download_site_layout);
		no_network = (TextView) findViewById(R.id.no_network_msg);
		et_project_code = (EditText) findViewById(R.id.query_project_code);
		et_site_id = (EditText) findViewById(R.id.query_site_id);
		downloadBtn = (Button) findViewById(R.id.btn_download);
		ic_query_project_code = (ImageView) findViewById(R.id.query_site_project_clear_btn);
		ic_query_site_id = (ImageView) findViewById(R.id.query_site_code_clear_btn);
		downloadBtn.setOnClickListener(this);
		ic_query_project_code.setOnClickListener(this);
		ic_query_site_id.setOnClickListener(this);
		et_project_code.setOnFocusChangeListener(this);
		et_site_id.setOnFocusChangeListener(this);
		// The clear icon shows only while the field has both text and focus; onFocusChange covers
		// the focus changes that edits alone would miss.
		et_project_code.addTextChangedListener(new CustomTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			        int count) {
				if (s.length() > 0 && et_project_code.hasFocus()) {
					ic_query_project_code.setVisibility(View.VISIBLE);
				} else {
					ic_query_project_code.setVisibility(View.GONE);
				}
			}
		});
		et_site_id.addTextChangedListener(new CustomTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			        int count) {
				if (s.length() > 0 && et_site_id.hasFocus()) {
					ic_query_site_id.setVisibility(View.VISIBLE);
				} else {
					ic_query_site_id.setVisibility(View.GONE);
				}
			}
		});
		listview = (XExpandableListView) findViewById(R.id.expandableListView1);
		listview.setXListViewListener(this);
		listview.setHeaderDividersEnabled(false);
		// The adapter reads the three shared lists directly, so later notifyDataSetChanged calls
		// are enough to redraw.
		adapter = new Adapter();
		listview.setAdapter(adapter);
	}

	private void initLocationNoticeText() {

		top_layout = findViewById(R.id.subcon_add_top_layout_include);
		tv_location = (TextSwitcher) top_layout
		        .findViewById(R.id.notify_title_switch);

		TextView rollBackSite = (TextView) top_layout
		        .findViewById(R.id.notify_title_text1);
		rollBackSite.setVisibility(View.GONE);
		ImageView noticeImage = (ImageView) top_layout
		        .findViewById(R.id.notify_title_image);
		noticeImage.setImageResource(R.drawable.ic_about);

		// The factory has to be set before setText, because the switcher builds its text views
		// through it.
		tv_location.setFactory(new ViewSwitcher.ViewFactory() {

			public View makeView() {
				TextView t = (TextView) getLayoutInflater().inflate(
				        R.layout.notify_layout_text, null);
				t.setTextColor(Color.parseColor("#999999"));
				return t;
			}
		});
		tv_location.setText(getString(R.string.no_site));
		top_layout.setBackgroundResource(R.color.transparent);

	}

	/**
	 * Messages from the parent and from InvMatchingUnit: 8305 shows the list after site info is
	 * loaded, 4114 delivers one result list, 4113 ends loading, 8307 and 18 rerun matching with no
	 * dialog but cleared lists, and 8306 shows the notice and download form.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8305:
				siteDetail = parent.getSiteDetail();

				initViewStatus();
				listview.setVisibility(View.VISIBLE);

				break;
			case 4114:
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					List<SystemItemDetail> result = (List<SystemItemDetail>) msg.obj;
					if (result == null) {
						break;
					}
					// arg1 picks the list: 0 loss, 1 same, 2 surplus. Only the surplus result
					// stops the refresh header and clears isRefreshing.
					if (msg.arg1 == 0) {
						loss.clear();
						loss.addAll(result);
					} else if (msg.arg1 == 2) {
						surplus.clear();
						surplus.addAll(result);
						onLoad();
						isRefreshing = false;
					} else if (msg.arg1 == 1) {
						same.clear();
						same.addAll(result);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 4113:
				isRefreshing = false;
				onLoad();
				if (invMatchingUnit != null) {
					invMatchingUnit.closeLoadingDialog();
				}
				break;
			case 8307:
				initData(false, true);
				break;
			case 8306:
				top_layout.setVisibility(View.VISIBLE);
				download_site_layout.setVisibility(View.VISIBLE);
				break;
			case 18:
				initData(false, true);
				onLoad();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * While the system count for this site is still downloading, this only stops the refresh and
	 * shows a toast. Otherwise it starts matching, and the results return as 4114 messages on
	 * mHandler.
	 */
	private void initData(boolean isshowLoadingDialog, boolean isCleanData) {
		if (WebServiceUtil.isSystemcountDownloding(siteDetail.getCesSiteId())) {
			onLoad();
			isRefreshing = false;
			Toast.makeText(this,
			        getString(R.string.system_count_downloading),
			        Toast.LENGTH_LONG).show();
		} else {
			if (invMatchingUnit == null) {
				invMatchingUnit = new InvMatchingUnit(this, mHandler);
			}

			// Checking isLoadingDialogShow keeps repeated calls from opening a second dialog on
			// top of the first.
			if (isshowLoadingDialog && !invMatchingUnit.isLoadingDialogShow()) {
				invMatchingUnit.showLoadingDialog();
			}

			// Clearing first and notifying at once keeps the list from showing rows the adapter's
			// old counts no longer match.
			if (isCleanData && adapter != null) {
				loss.clear();
				surplus.clear();
				same.clear();
				adapter.notifyDataSetChanged();
			}

			invMatchingUnit.startMatching(siteDetail.getCesSiteId(),
			        siteDetail.getId());
		}
	}

	/**
	 * Pull-to-refresh has three outcomes. With no connectivity, the header goes to state 4 and
	 * closes after 1 second. If a refresh is already running, the header is closed unless the list
	 * is in state 2. Otherwise a system download starts, with LoadMoreRunnable as a 10-second
	 * fallback.
	 */
	public void onRefresh() {
		if (!Commons.getConnectivityIsAvailable(this)) {
			listview.setState(4);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoad();
				}
			}, 1000);
			Commons.getAlertOfNetWork(this);
		} else {
			if (isRefreshing) {
				if (listview.getState() != 2) {
					onLoad();
				}
			} else {
				isRefreshing = true;
				parent.downloadSystemInfo();
				mHandler.postDelayed(LoadMoreRunnable, 10000);
			}
		}
	}

	public void onLoadMore() {

	}

	/**
	 * Fallback for a download that never answers: after 10 seconds the list goes to state 3, then
	 * closes 500 ms later. onLoad removes it when a real answer comes first.
	 */
	Runnable LoadMoreRunnable = new Runnable() {
		public void run() {
			listview.setState(3);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					onLoad();
				}
			}, 500);
		}
	};

	/**
	 * Removing the pending fallback first stops it from reopening state 3 after a finished
	 * refresh.
	 */
	private void onLoad() {
		mHandler.removeCallbacks(LoadMoreRunnable);
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(parserLastDownTime());
	}

	/**
	 * A last-download time of 0 means no download is recorded, so the current time is shown
	 * instead.
	 */
	private String parserLastDownTime() {
		long lastTime = parent.getLastDownTime();
		if (lastTime == 0) {
			return simpleDateFormat.format(new Date());
		}
		return simpleDateFormat.format(new Date(lastTime));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Moves the cursor to the end of an enabled, non-empty field when it gains focus.
		if (v instanceof EditText) {
			EditText editText = ((EditText) v);
			if (editText.getText().length() > 0 && hasFocus
			        && editText.isEnabled()) {
				editText.setSelection(editText.getText().length());
			}
		}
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.query_site_project_clear_btn:
			et_project_code.setText("");
			ic_query_project_code.setVisibility(View.GONE);
			break;
		case R.id.query_site_code_clear_btn:
			et_site_id.setText("");
			ic_query_site_id.setVisibility(View.GONE);
			break;
		case R.id.btn_download:
			String projectCode = et_project_code.getText().toString();
			String siteid = et_site_id.getText().toString();
			// The site id is required, but the project code may be empty.
			if (siteid == null || "".equals(siteid.trim())) {
				Toast.makeText(mContext,
				        getString(R.string.site_download_null_msg2),
				        Toast.LENGTH_LONG).show();
				et_site_id.requestFocus();
				return;
			}
			// Same request as onResume makes, with the typed codes but always the current site's
			// CES id.
			parent.downloadSiteInfo(projectCode, siteid, 1,
			        siteDetail.getCesSiteId());
			break;
		default:
			break;
		}
	}

	/**
	 * Has exactly three groups with fixed positions. Both group and child views read the
	 * activity's lists directly.
	 */
	class Adapter extends BaseExpandableListAdapter {
		private String purview;

		/**
		 * The purview is read once, when the adapter is built. Only the value "HW", which is also
		 * the default, shows difference numbers.
		 */
		public Adapter() {
			SharedPreferences settings = getSharedPreferences(
			        "mjet_preferences", Context.MODE_APPEND);
			purview = settings.getString("user_purview", "HW");
		}

		public Object getChild(int groupPosition, int childPosition) {
			switch (groupPosition) {

			case 0:
				return loss.get(childPosition);

			case 1:
				return surplus.get(childPosition);

			case 2:
				return same.get(childPosition);

			default:
				return "";
			}
		}

		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
		        final int childPosition, boolean isLastChild, View convertView,
		        ViewGroup parent) {
			Holder holder;
			// The Holder in the tag lets recycled rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(mContext,
				        R.layout.systemcount_list_item_view, null);
				holder.item = (TextView) convertView
				        .findViewById(R.id.item_list_item_text);
				holder.difference = (TextView) convertView
				        .findViewById(R.id.item_list_difference_text);
				holder.modelName = (TextView) convertView
				        .findViewById(R.id.item_list_modelname_text);
				holder.thumbnail = (ImageView) convertView
				        .findViewById(R.id.thumbnail);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			SystemItemDetail s = null;
			switch (groupPosition) {
			case 0:
				s = loss.get(childPosition);
				break;
			case 1:
				s = surplus.get(childPosition);
				break;
			case 2:
				s = same.get(childPosition);
				break;
			default:
				break;
			}

			// The model name comes from the local database by item code, and is left blank when no
			// record is found.
			ItemDetails itemDetail = db.queryItemDetailsByItem(s.getItem());

			if (itemDetail != null) {
				holder.modelName.setText(itemDetail.getModelName());
			} else {
				holder.modelName.setText("");
			}

			// Colours the item code by flag: 0 red, 1 black, any other value orange.
			if (s.getFlag() == 0) {
				holder.item.setTextColor(Color.RED);
			} else if (s.getFlag() == 1) {
				holder.item.setTextColor(Color.BLACK);
			} else {
				holder.item.setTextColor(Color.parseColor("#ff9c00"));
			}

			final String itemStr = s.getItem();
			holder.item.setText(itemStr);
			// Mode 0 gets the list thumbnail, while showBigImage asks for mode 1. A null bitmap
			// leaves the slot invisible but still taking space, so the rows stay aligned.
			final Bitmap bitmap = BitmapOperation
			        .Thumbnail(itemStr, 0, mContext);
			if (bitmap != null) {
				holder.thumbnail.setVisibility(View.VISIBLE);
				holder.thumbnail.setImageBitmap(bitmap);
			} else {
				holder.thumbnail.setVisibility(View.INVISIBLE);
			}

			holder.thumbnail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (bitmap != null) {
						showBigImage(itemStr);
					} else {
						Toast.makeText(mContext, "该item没有图片.",
						        Toast.LENGTH_LONG).show();
					}
				}
			});

			// The difference text is set only for the HW purview.
			if ("HW".equals(purview)) {
				holder.difference.setText(s.getDifference() + "");
			}
			// The click passes a copy of the whole group's list plus the tapped index, so the
			// detail screen can move through that group. isPause keeps onResume from rematching on
			// return.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currrentIndex = childPosition;
					List<SystemItemDetail> list = new ArrayList<SystemItemDetail>();
					switch (groupPosition) {
					case 0:
						list.addAll(loss);
						break;
					case 1:
						list.addAll(surplus);

						break;
					case 2:
						list.addAll(same);
						break;
					default:
						break;
					}
					Intent in = new Intent(INVMatchingActivity.this,
					        InvDetailActivity.class);
					in.putExtra("position", currrentIndex);
					in.putExtra("SystemItemDetailList",
					        (Serializable) list);
					in.putExtra("SiteDetail", siteDetail);
					startActivity(in);
					isPause = true;
				}
			});
			return convertView;
		}

		/**
		 * Returns each list's size, or 0 when the list is empty. The default branch is never
		 * reached while getGroupCount returns 3.
		 */
		public int getChildrenCount(int groupPosition) {
			int i = 0;
			switch (groupPosition) {
			case 0:
				if (loss.size() > 0) {
					i = loss.size();
				}
				break;

			case 1:
				if (surplus.size() > 0) {
					i = surplus.size();
				}
				break;
			case 2:
				if (same.size() > 0) {
					i = same.size();
				}
				break;
			default:
				i = 1;
				break;
			}
			return i;
		}

		public Object getGroup(int groupPosition) {
			String name = null;
			switch (groupPosition) {
			case 0:
				name = mContext.getString(R.string.loss);
				break;
			case 1:
				name = mContext.getString(R.string.surplus);
				break;
			case 2:
				name = mContext.getString(R.string.same);
				break;
			default:
				break;
			}
			return name;
		}

		public int getGroupCount() {
			return 3;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
		        View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View
				        .inflate(mContext, R.layout.expandablelistview_group_item_layout,
				                null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.iamge = (ImageView) convertView
				        .findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The header shows the group name with its count in the group's colour; for example, 5
			// loss rows gives the loss label followed by (5), with the 5 in red.
			Spanned sp = null;
			switch (groupPosition) {
			case 0:
				sp = Html.fromHtml(mContext
				        .getString(R.string.loss)
				        + "("
				        + "<font color='#FF0000'>"
				        + loss.size()
				        + "</font>"
				        + ")");

				break;
			case 1:
				sp = Html.fromHtml(mContext
				        .getString(R.string.surplus)
				        + "("
				        + "<font color='#ff9c00'>"
				        + surplus.size()
				        + "</font>"
				        + ")");
				break;
			case 2:
				sp = Html.fromHtml(mContext
				        .getString(R.string.same)
				        + "("
				        + "<font color='#000000'>"
				        + same.size()
				        + "</font>"
				        + ")");
				break;
			default:
				break;
			}
			holder.name.setText(sp);
			if (isExpanded) {
				holder.iamge
				        .setImageResource(R.drawable.view_report_detail_open);
			} else {
				holder.iamge
				        .setImageResource(R.drawable.view_report_detail_close);
			}
			return convertView;
		}

		/**
		 * Ids are plain positions, as getGroupId and getChildId return them.
		 */
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Rows are not selectable through the list; each row's own click listener opens the detail
		 * screen instead.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Shared by both view types: group views fill name and iamge, child views fill the other four
	 * fields.
	 */
	class Holder {
		TextView item;
		ImageView iamge;
		TextView name;
		TextView modelName;
		TextView difference;
		ImageView thumbnail;
	}

	/**
	 * Shows the mode-1 image of the item in a dialog that closes when the user touches outside it.
	 */
	private void showBigImage(String item) {
		Dialog dialog = new Dialog(this, R.style.dialog);
		ImageView image = new ImageView(this);
		image.setLayoutParams(new ViewGroup.LayoutParams(
		        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
		        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		Bitmap bitmap = BitmapOperation
		        .Thumbnail(item, 1, this);
		image.setImageBitmap(bitmap);
		dialog.setContentView(image);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
