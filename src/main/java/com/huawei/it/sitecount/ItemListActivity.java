/*
 * Shows a searchable list of item details read from the local SQLite store and returns the tapped
 * item to the calling activity through setResult. onCreate builds the top bar and list, then
 * restores the last saved search text, which fires the text watcher and so runs queryItem. When an
 * item file exists and the table is empty or the file is newer, UpdateAsyncTask imports it in the
 * background behind a loading dialog and reloads the rows on the main thread. The shared
 * itemDetails list backs the adapter and is also published to AppConfig.itemDetails; this class
 * changes it only on the main thread, then posts to mHandler to refresh the adapter.
 */
package com.huawei.it.sitecount;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.custom.LoadingDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.utils.FileOprationUtil;
import com.huawei.mjet.activity.MPActivity;
import com.huawei.mjet.common.Commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemListActivity extends MPActivity {

	/**
	 * Refreshes the adapter and also closes the loading dialog if it is showing; the import and
	 * every search send this one.
	 */
	private static final int MSG_UPDATE_ALL_DATA = 0x701;

	/**
	 * Refreshes the adapter only, leaving any loading dialog open.
	 */
	private static final int MSG_UPDATE_PART_DATA = 0x702;

	/**
	 * searchEditView中右边的清空按钮
	 */
	private ImageView clearBtn;

	/**
	 * 查询自定义Adapter
	 */
	private ItemListAdapter itemListAdapter;

	private SQLiteDBManipulator db;

	private Context mContext;

	/**
	 * 查询条件
	 */
	private EditText searchEdit;

	/**
	 * 列表视图
	 */
	private ListView listView;

	/**
	 * init replaces this with the first query result; after that it is only cleared and refilled
	 * in place, so the adapter and AppConfig.itemDetails keep seeing the same list object.
	 */
	private List<ItemDetails> itemDetails = new ArrayList<ItemDetails>();

	/*
	 * 查询结果为空时，展示的view
	 */
	private LinearLayout list_empty_view;

	/**
	 * Created during field setup on the main thread, so handleMessage runs there and
	 * notifyDataSetChanged follows each list change made by queryItem, addData or the import.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_ALL_DATA:
				itemListAdapter.notifyDataSetChanged();
				// The dialog exists only when init started an import, so plain searches reach this
				// with it null.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.closeLoadingDialog();
				}
				break;
			case MSG_UPDATE_PART_DATA:
				itemListAdapter.notifyDataSetChanged();
				break;

			}
		};
	};

	/**
	 * 输入键盘管理类
	 */
	InputMethodManager inputMethodManager;

	/**
	 * topbar中的left_btn
	 */
	private ImageButton left_btn;

	/**
	 * topbar中的中间textview
	 */
	private TextView center_text;

	LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNavigationBarVisiable(false);
		setContentView(R.layout.item_list_main_view);
		((App) this.getApplication()).addActivity(this);

		mContext = this;
		db = new SQLiteDBManipulator(mContext);
		initTopBar();
		init();
		SharedPreferences shared = getSharedPreferences("search",
				Context.MODE_PRIVATE);
		// Null when nothing was ever saved; an empty string saved by the clear button or onPause
		// is still set and simply shows all rows.
		String history = shared.getString("item_list_history", null);

		if (history != null) {
			searchEdit.setText(history);
		}
	}

	/**
	 * 初始化topbar
	 */
	void initTopBar() {
		View view = findViewById(R.id.item_list_topbar_include);
		view.setBackgroundResource(Commons.getThemeResourceId(this,
				"mjet_nav_bg"));
		left_btn = (ImageButton) view.findViewById(R.id.topbar_left_btn);
		center_text = (TextView) view.findViewById(R.id.topbar_center_text);
		center_text.setText(R.string.item_list_title);
		left_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		searchEdit = (EditText) findViewById(R.id.item_list_search_editview);
		clearBtn = (ImageView) findViewById(R.id.subcon_date_clear_btn);
		listView = (ListView) findViewById(R.id.item_list_view);
		list_empty_view = (LinearLayout) findViewById(R.id.item_list_view_empty_view);
		// The ListView shows this layout by itself whenever the adapter count is zero, for example
		// when a search matches nothing.
		listView.setEmptyView(list_empty_view);
		itemListAdapter = new ItemListAdapter();
		// 查询数据
		itemDetails = db.queryAllItemDetails();

		// Imports only when the item file exists and either the table is empty or the file is
		// newer. For example, a present file, 120 stored rows and isNewItemList false skip the
		// import and list those 120 rows.
		if (FileOprationUtil.itemListExist()
				&& (itemDetails.size() == 0 || FileOprationUtil
						.isNewItemList(mContext))) {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(mContext);
			}
			loadingDialog
					.showLoadingDialog(new LoadingDialog.onLoadingDialogCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling closes the screen with result code 0, the value of
							// RESULT_CANCELED, so the caller receives no item.
							if (updateAsyncTask != null) {
								getSharedPreferences("updateFile",
										Context.MODE_PRIVATE)
										.edit()
										.putLong("updateTime", 0L)
										.commit();
								ItemListActivity.this.setResult(0);
								ItemListActivity.this.finish();
							}
						}
					});
			loadingDialog.setMessage(R.string.item_list_update_msg);
			// Cancels an earlier task before starting a new one, so this activity drives at most
			// one import at a time.
			if (updateAsyncTask != null) {
				updateAsyncTask.cancel(true);
				updateAsyncTask = null;
			}
			updateAsyncTask = new UpdateAsyncTask();
			updateAsyncTask.execute("");
		}
		// Publishes the same list object, not a copy, so later in-place refills are visible
		// through AppConfig too.
		AppConfig.itemDetails = itemDetails;
		listView.setAdapter(itemListAdapter);

		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setText also fires the text watcher, so the query runs once there and again in
				// queryItem below.
				searchEdit.setText("");
				SharedPreferences shared = getSharedPreferences("search",
						Context.MODE_PRIVATE);
				shared.edit().putString("item_list_history", "").commit();
				queryItem();
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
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
				// Runs for each edit, including programmatic setText calls, and queries the
				// database on the main thread every time.
				String str = searchEdit.getText().toString();
				if ("".equals(str)) {
					clearBtn.setVisibility(View.GONE);
				} else {
					clearBtn.setVisibility(View.VISIBLE);
				}
				queryItem();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					// Fetched lazily on the first tap and reused afterwards.
					if (inputMethodManager == null) {
						inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					}
					inputMethodManager.hideSoftInputFromWindow(
							listView.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

				} catch (Exception e) {
					Log.d("ViewReportConfirmGragment", "键盘弹出Error", e);
				}

				// Reuses the launching intent, so the caller gets back its own extras plus the
				// chosen item; arg2 indexes itemDetails, the same list the adapter draws from.
				Intent intent = getIntent();
				intent.putExtra("ItemDetails", (Serializable) itemDetails
						.get(arg2));
				ItemListActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Returning true below consumes the long press, so no normal click and no return
				// to the caller follows it.
				ItemDetails d = itemDetails.get(arg2);
				if (d != null) {
					Dialog dialog = new Dialog(mContext, R.style.dialog);
					View contentView = View.inflate(mContext,
							R.layout.item_list_dialog_layout, null);
					((TextView) contentView.findViewById(R.id.tv_info_item))
							.setText(d.getItem());
					((TextView) contentView.findViewById(R.id.tv_info_model))
							.setText(d.getModelName());
					((TextView) contentView.findViewById(R.id.tv_info_unit))
							.setText(d.getUnit());
					((TextView) contentView.findViewById(R.id.tv_info_desc))
							.setText(d.getDescription());
					// The dialog layout is shared; its sn row is hidden here because only item,
					// model, unit and description are filled.
					contentView.findViewById(R.id.tv_info_sn_layout)
							.setVisibility(View.GONE);
					dialog.setContentView(contentView);
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				return true;
			}
		});
	}

	/**
	 * Blank or whitespace-only text loads every row; other text is searched untrimmed. For example
	 * "  " lists all rows, while " abc" is passed on with its leading space.
	 */
	private void queryItem() {
		String str = searchEdit.getText().toString();
		List<ItemDetails> lists = null;
		if ("".equals(str.trim())) {
			lists = db.queryAllItemDetails();
		} else {
			lists = db.queryItemDetailsLikeItem(str);
		}

		// A null result leaves the current rows and the screen unchanged.
		if (lists != null) {
			itemDetails.clear();
			itemDetails.addAll(lists);
			mHandler.sendEmptyMessage(MSG_UPDATE_ALL_DATA);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes without calling setResult, so the caller sees a cancelled result unless a
		// result was set earlier.
		if (keyCode == event.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		super.onBackPressed();
	};

	@Override
	protected void onPause() {
		// Saved here so the next onCreate restores the same search and its filtered rows.
		String edit = searchEdit.getText().toString();
		if (edit != null) {
			SharedPreferences shared = getSharedPreferences("search",
					Context.MODE_PRIVATE);
			shared.edit().putString("item_list_history", edit).commit();
		}

		super.onPause();
	}

	/**
	 * Appends to the current rows without clearing them, on the main thread: the import calls it
	 * from its background thread and reuses the list it passes.
	 */
	public void addData(List<ItemDetails> list) {
		final List<ItemDetails> batch = new ArrayList<ItemDetails>(list);
		runOnUiThread(new Runnable() {
			public void run() {
				itemDetails.addAll(batch);
				mHandler.sendEmptyMessage(MSG_UPDATE_ALL_DATA);
			}
		});
	}

	/**
	 * adapter中list item视图的viewgroup
	 * */
	class Hold {
		TextView itemView;
		TextView modelNameView;
		ImageView itemDetailImage;
	}

	/**
	 * 自定义adapter
	 * */
	class ItemListAdapter extends BaseAdapter {
		/**
		 * Shared across getView calls and reassigned on every call before use, so it never carries
		 * a stale row.
		 */
		Hold hold;

		@Override
		public int getCount() {
			return itemDetails.size();
		}

		@Override
		public Object getItem(int position) {
			return itemDetails.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row already holds its Hold in its tag, so the child views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				hold = new Hold();
				convertView = View.inflate(mContext,
						R.layout.item_list_item_view, null);
				hold.itemView = (TextView) convertView
						.findViewById(R.id.item_list_item_text);
				hold.modelNameView = (TextView) convertView
						.findViewById(R.id.item_list_modelname_text);
				hold.itemDetailImage = (ImageView) convertView
						.findViewById(R.id.item_list_detail_image);
				convertView.setTag(hold);

			} else {
				hold = (Hold) convertView.getTag();
			}
			ItemDetails d = itemDetails.get(position);
			if (d != null) {
				hold.itemView.setText(d.getItem());
				hold.modelNameView.setText(d.getModelName());
			}

			// Set on every bind so a recycled row opens the detail screen for its current
			// position; only the list index is passed.
			hold.itemDetailImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							ItemDetailActivity.class);
					intent.putExtra("position", position);
					mContext.startActivity(intent);
				}
			});

			return convertView;
		}

	}

	UpdateAsyncTask updateAsyncTask;

	/**
	 * getAllItems imports the item file; on success the whole table is re-read off the main thread
	 * and swapped into itemDetails on the main thread, and that message closes the loading dialog.
	 * It always returns null.
	 */
	class UpdateAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String info = null;

			isupdating = true;
			boolean isGetSucess = FileOprationUtil.getAllItems(mContext);
			if (isGetSucess) {
				final List<ItemDetails> all = db.queryAllItemDetails();
				runOnUiThread(new Runnable() {
					public void run() {
						itemDetails.clear();
						itemDetails.addAll(all);
						mHandler.sendEmptyMessage(MSG_UPDATE_ALL_DATA);
					}
				});
			}
			isupdating = false;
			return info;
		}
	}

	/**
	 * Set true for the duration of doInBackground and written from the background thread.
	 */
	boolean isupdating = false;

}
