/*
 * Lists saved report file names read from the local SQLite database and lets the user open, append
 * to or delete them. onCreate builds the top bar and list, then initDataSouce starts a background
 * query whose result replaces the shared list and refreshes the adapter. A tap opens
 * SubconCountActivity with the whole list and the tapped index, and a RESULT_OK return reloads the
 * list. A long press opens a menu to append to the row (stamp, save and open the add screen) or to
 * confirm its deletion.
 */
package com.huawei.it.subconcount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.FileName;
import com.huawei.mjet.common.Commons;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @ClassName: ViewReportHistoryFragment
 * @Description: 历史记录界面
 *
 */
public class ViewReportHistoryFragment extends Activity {

	public final static String TAG = "ViewReportHistoryFragment";

	private ImageButton left_btn; // 顶部左键
	private TextView center_text; // 顶部中间文本
	private ProgressBar right_progress;
	private ListView listView;
	/**
	 * Shared with the adapter; when the query replaces this reference, the adapter's field is
	 * replaced too, so both point at the same list.
	 */
	public List<FileName> listSouce = new ArrayList<FileName>(); // 数据源
	private ViewReportHistoryAdapter viewReportHistoryAdapter; // listView适配器
	/**
	 * Kept so onDestroy and a new load can cancel a running query.
	 */
	private DataSouceAsyncTask dataSouceAsyncTask; // 历史记录查询
	/**
	 * Created lazily by the append and delete actions; the background query opens its own
	 * instance.
	 */
	private SQLiteDBManipulator sqliteDB; // SQlite 操作数据库
	private App app;
	private View include_null_view;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewreport_history_view);
		app = (App) getApplication();
		// Registered with the application here and removed again in onDestroy.
		app.addActivity(this);
		initTopBar();
		initListView();
		initDataSouce();
	}

	@Override
	protected void onResume() {

		// Re-binds and redraws on every resume, picking up list changes made while another screen
		// was in front, such as the append action moving a row to the top.
		if (viewReportHistoryAdapter != null) {
			viewReportHistoryAdapter.listSouce = listSouce;
			viewReportHistoryAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		app.removeActivity(this);
		// A cancelled AsyncTask does not run onPostExecute, so views are not touched after
		// destruction.
		if (dataSouceAsyncTask != null) {
			dataSouceAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	void initTopBar() {

		RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.subcon_top);
		top_layout.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_nav_bg"));
		left_btn = (ImageButton) findViewById(R.id.subcon_left_btn);
		center_text = (TextView) findViewById(R.id.subcon_center_text);
		center_text.setText(R.string.subcon_view_report);
		right_progress = (ProgressBar) findViewById(R.id.subcon_right_progress);
		
		// The spinner is sized from the progressbar_size dimension, centred vertically at the
		// right edge, with 5 px margins.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.progressbar_size),
				(int) getResources().getDimension(R.dimen.progressbar_size));
		params.setMargins(5, 5, 5, 5);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		right_progress.setLayoutParams(params);

		left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			};
		});
	}

	void initListView() {

		// The empty-list placeholder starts hidden; the query result shows it only when there are
		// no rows.
		include_null_view = (View) findViewById(R.id.subcon_include_null);
		include_null_view.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.subcon_list);
		// A transparent selector lets rows show only their own alternating backgrounds.
		listView.setSelector(new ColorDrawable(0));
		viewReportHistoryAdapter = new ViewReportHistoryAdapter(listSouce);
		listView.setAdapter(viewReportHistoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2, the tapped position, becomes the starting page index. Request code 5 is
				// not checked in onActivityResult.
				Intent intent = new Intent(ViewReportHistoryFragment.this,
						SubconCountActivity.class);
				intent.putExtra("listSouce", (Serializable) listSouce);
				intent.putExtra("currentIndex", arg2);
				intent.putExtra("isFinish", false);
				startActivityForResult(intent, 5);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				showMenuDailog(arg2);
				return true;
			}
		});
	}

	private void showMenuDailog(final int position) {

		// Menu dialog with append, delete and close actions for the row at position; each action
		// dismisses it first.
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setCanceledOnTouchOutside(true);
		View view = View.inflate(this, R.layout.site_list_delete_item_layout,
				null);

		TextView appendText = (TextView) view
				.findViewById(R.id.site_list_append);
		TextView deleteText = (TextView) view
				.findViewById(R.id.site_list_delete);
		ImageView closeImage = (ImageView) view
				.findViewById(R.id.site_list_close_image);
		appendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Stamps the report with the current user and a 12-digit yyyyMMddHHmm time, saves
				// it, then opens ViewReportAddFragment with it.
				FileName fn = listSouce.get(position);
				fn.setLastUpdateBy(app.username);
				final SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmm");
				fn.setLastUpdateDate(format.format(new Date()));
				if (sqliteDB == null) {
					sqliteDB = new SQLiteDBManipulator(
							ViewReportHistoryFragment.this);
				}
				sqliteDB.updateFileName(fn);

				Intent intent = new Intent(ViewReportHistoryFragment.this,
						ViewReportAddFragment.class);
				intent.putExtra("FileName", fn);
				startActivity(intent);
				// The confirm screen that opened this one fills its form with the appended report.
				setResult(RESULT_OK, new Intent().putExtra("FileName", fn));

				// Moves the appended report to the top of the list; the adapter is redrawn in
				// onResume when this screen comes back.
				listSouce.remove(position);
				listSouce.add(0, fn);
			}
		});
		deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Id 0 selects the delete confirmation.
				showMyDialog(0, position);
			}
		});
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * listView数据源，也可以进行查询数据库操作
	 * */
	void initDataSouce() {
		// Queries only when nothing is loaded, and cancels any earlier task so only one result
		// arrives.
		if (listSouce.size() == 0) {
			if (dataSouceAsyncTask != null) {
				dataSouceAsyncTask.cancel(true);
			}
			dataSouceAsyncTask = new DataSouceAsyncTask();
			// doInBackground ignores its parameters.
			dataSouceAsyncTask.execute("");
		}
	}

	/**
	 * 
	 * @Description: id为0,删除item
	 *
	 */
	void showMyDialog(int id, final int position) {
		// Only id 0 builds a dialog; any other id does nothing.
		switch (id) {
		case 0:
			final CustomDialog customDialog = new CustomDialog(
					ViewReportHistoryFragment.this);
			customDialog.setTitle(getString(R.string.subcon_delete));
			customDialog.setMessage(getString(R.string.subcon_delete_info));
			customDialog.setOkBtnText(getString(R.string.ok));
			customDialog.setCancelBtnText(getString(R.string.subcon_cancel));
			customDialog.setbtnOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.cancel();

					if (sqliteDB == null) {
						sqliteDB = new SQLiteDBManipulator(
								ViewReportHistoryFragment.this);
					}
					
					// Removes the report's counts, keyed by the subcontractor_warehouse_date
					// string, before its file-name row. The list row is removed and redrawn only
					// when deleteFileName reports success.
					FileName filename = listSouce.get(position);
					sqliteDB.deleteSubconCount(new StringBuilder()
							.append(filename.getSubContractor()).append("_")
							.append(filename.getWareHouse()).append("_")
							.append(filename.getDate()).toString());

					boolean flag = sqliteDB.deleteFileName(
							filename.getSubContractor(),
							filename.getWareHouse(), filename.getDate());
					if (flag) {
						Toast.makeText(
								ViewReportHistoryFragment.this,
								getString(R.string.delete_suc),
								Toast.LENGTH_SHORT).show();
						listSouce.remove(position);
						if (viewReportHistoryAdapter != null) {
							viewReportHistoryAdapter.listSouce = listSouce;
							viewReportHistoryAdapter.notifyDataSetChanged();
						}
					}
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.cancel();
				}
			});
			customDialog.setCanceledOnTouchOutside(false);
			customDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @ClassName: ViewReportHistoryAdapter
	 * @Description: 历史记录文件适配器
	 *
	 */
	class ViewReportHistoryAdapter extends BaseAdapter {

		private List<FileName> listSouce; // listView数据源
		private LayoutInflater inflater; // 扩展Layout工具
		/**
		 * Holder of the row bound last; set again on each getView call.
		 */
		private ViewHolder holder; // 返回holder

		public ViewReportHistoryAdapter(List<FileName> listSouce) {

			this.listSouce = listSouce;
			this.inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return listSouce.size();
		}

		@Override
		public Object getItem(int position) {
			return listSouce.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated once and keeps its TextView in a tag; recycled rows reuse it,
			// so only text and background change.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.viewreport_history_adapter_view, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.subcon_adapter_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FileName fileName = listSouce.get(position);
			holder.textView.setText(new StringBuilder().append(
					fileName.getSubContractor()).append("_").append(
					fileName.getWareHouse()).append("_").append(fileName.getDate()).toString());
			convertView.setBackgroundResource(getBackgroundResource(position));
			return convertView;
		}

		class ViewHolder {
			TextView textView;
		}

		/**
		 * 动态返回背景
		 * */
		private int getBackgroundResource(int position) {

			// Even positions get the white background and odd ones grey, e.g. 0, 2, 4 white and 1,
			// 3 grey.
			if (position % 2 == 0) {
				return R.drawable.view_report_add_child_bg_white;
			} else {
				return R.drawable.view_report_add_child_bg_grey;
			}
		}
	}

	/**
	 * Loads file names off the main thread; the spinner is shown before and hidden once a non-null
	 * result is bound.
	 */
	class DataSouceAsyncTask extends AsyncTask<String, String, List<FileName>> {

		@Override
		protected void onPreExecute() {

			right_progress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected List<FileName> doInBackground(String... params) {
			// A separate database helper is created on the worker thread for the query.
			SQLiteDBManipulator sqliteDB = new SQLiteDBManipulator(
					ViewReportHistoryFragment.this);
			List<FileName> list = sqliteDB.queryFileNameList();
			return list;
		}

		@Override
		protected void onPostExecute(List<FileName> result) {

			super.onPostExecute(result);

			// A null result leaves the list, placeholder and spinner as they were; a result is
			// applied only while the adapter exists.
			if (result != null) {
				if (viewReportHistoryAdapter != null) {
					listSouce = result;
					if (listSouce.size() > 0) {
						include_null_view.setVisibility(View.GONE);
					} else {
						include_null_view.setVisibility(View.VISIBLE);
					}
					viewReportHistoryAdapter.listSouce = result;
					viewReportHistoryAdapter.notifyDataSetChanged();
					right_progress.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 接收SubconCountActivity的返回结果，成功时重新查询列表
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any child returning RESULT_OK starts a fresh query.
		if (resultCode == RESULT_OK) {
			dataSouceAsyncTask = new DataSouceAsyncTask();
			dataSouceAsyncTask.execute("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
