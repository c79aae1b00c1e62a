/*
 * Shows the count records of one subcontractor, warehouse and date as an expandable list. Each
 * group is a string key, and each child is a SubconCountDetail under that key. The user can delete
 * one record, a whole group or the entire file, or export the records to an encrypted
 * tab-separated text file. Records travel from SQLiteDBManipulator through DataSouceAsyncTask into
 * main_groupSouce and main_childSouce, which the adapter reads through its own references; every
 * change reassigns those references and calls notifyDataSetChanged. Each query and delete uses a
 * key made of the subcontractor, warehouse and date joined with underscores.
 */
package com.huawei.it.subconcount;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.FileName;
import com.huawei.it.model.SubconCountDetail;
import com.huawei.it.utils.AES;
import com.huawei.it.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewReportDetailFragment extends Fragment implements OnClickListener{
	public static final String TAG = "ViewReportDetailFragment";
	
	/**
	 * Kept so a second export click or onDestroy can cancel the running export.
	 */
	private FileExportExcelAsyncTask fileExportExcelAsyncTask;
	/**
	 * The adapter is only created in initListView, so a non-null adapter means the view exists and
	 * the list is reloaded at once; before that, initDataSouce starts the load from onCreateView.
	 */
	public void setFilename(FileName filename) {
		this.filename = filename;
		//数据集已经存在,是否要刷新
		if(expandableListAdapter != null){
			dataSouceAsyncTask = new DataSouceAsyncTask();
			dataSouceAsyncTask.execute("");
		}
	}
	
	/**
	 * Created lazily from getActivity() the first time a load or delete needs it, then shared by
	 * the load task and every delete dialog.
	 */
	private SQLiteDBManipulator sqliteDB;
	
	private Button exportBtn,deleteBtn;
	/**
	 * Set by each successful load (true when no groups were found) and carried through the
	 * saved-instance Bundle.
	 */
	private boolean isEmpty = false;
	private FileName filename;
	private ExpandableListView expandableListView;
	private View include_null_view;
	private ExpandableListAdapter expandableListAdapter;
	private DataSouceAsyncTask dataSouceAsyncTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viewreport_detail_view, null);
		// On recreation the filename and collections come back under the keys written in
		// onSaveInstanceState; empty collections were never saved, so the fields keep their empty
		// defaults and initDataSouce reloads from the database.
		if(savedInstanceState != null){
			this.filename = (FileName) savedInstanceState.getSerializable("FileName");
			//加载保存的数据
			List<String> groupSoucePre = (List<String>) savedInstanceState.getSerializable("groupSouce");
			if(groupSoucePre != null && groupSoucePre.size()>0){
				this.main_groupSouce = groupSoucePre;
			}
			HashMap<String, List<SubconCountDetail>> childSoucePre = (HashMap<String, List<SubconCountDetail>>) savedInstanceState.getSerializable("childSouce");
			if(groupSoucePre != null && groupSoucePre.size()>0){
				this.main_childSouce = childSoucePre;
			}
			this.isEmpty = savedInstanceState.getBoolean("isEmpty");
		}
		// initView must run first because initListView can start the load task, whose onPreExecute
		// disables the buttons that initView looks up.
		initView(view);
		initListView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no finished task
		// touches this fragment's views once it is destroyed.
		if(dataSouceAsyncTask != null){
			dataSouceAsyncTask.cancel(true);
		}
		if(fileExportExcelAsyncTask != null){
			fileExportExcelAsyncTask.cancel(true);
			fileExportExcelAsyncTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		//保存filename
		if(filename != null)
			outState.putSerializable("FileName", filename);
		//保存数据源
		if(main_groupSouce.size()>0){
			// The cast is needed because the field is declared as List; it always holds an
			// ArrayList, which is Serializable. Only non-empty collections are stored, so an empty
			// result is reloaded after recreation.
			outState.putSerializable("groupSouce",(Serializable) this.main_groupSouce);
		}
		if(main_childSouce.size()>0){
			outState.putSerializable("childSouce", this.main_childSouce);
		}
		outState.putBoolean("isEmpty", isEmpty);
		super.onSaveInstanceState(outState);
	}

	private void initView(View view) {
		include_null_view = view.findViewById(R.id.subcon_include_null);
		// The placeholder stays hidden until a load finds no groups or fails for lack of a
		// filename.
		include_null_view.setVisibility(View.GONE);
		exportBtn = (Button) view.findViewById(R.id.subcon_detail_export_btn);
		deleteBtn = (Button) view.findViewById(R.id.subcon_detail_delete_btn);
		
		exportBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
	}

	private void initListView(View view) {
		expandableListView = (ExpandableListView) view.findViewById(R.id.subcon_detail_list);
		// The adapter starts with the same list and map instances as the fragment. Later loads and
		// deletes reassign its fields to keep both in step.
		expandableListAdapter = new ExpandableListAdapter(main_groupSouce,main_childSouce);
		expandableListView.setAdapter(expandableListAdapter);
		initDataSouce();
	}
	/**
	 * A reload starts when either collection is empty. For example, a restore that brings back
	 * three groups but no child map still queries the database.
	 */
	void initDataSouce(){
		//数据为空时从数据库加载
		if(main_groupSouce.size() == 0 || main_childSouce.size() == 0){
			dataSouceAsyncTask = new DataSouceAsyncTask();
			dataSouceAsyncTask.execute("");
		}else{
			if(main_groupSouce.size() == 0){
				include_null_view.setVisibility(View.VISIBLE);
				expandableListView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Group keys in display order, plus a map from each group key to its records; the adapter
	 * expects a map entry for every group key, because it calls size() on the result of get().
	 */
	private List<String> main_groupSouce = new ArrayList<String>();
	private HashMap<String, List<SubconCountDetail>> main_childSouce = new HashMap<String, List<SubconCountDetail>>();
	class DataSouceAsyncTask extends AsyncTask<String, String, String>{
		/**
		 * The background thread fills these fields, and only onPostExecute on the UI thread copies
		 * them into the fragment's collections.
		 */
		private List<String> loadedGroupSouce;
		private HashMap<String, List<SubconCountDetail>> loadedChildSouce;
		@Override
		protected void onPreExecute() {
			// The buttons stay disabled while the lists load, so export and delete never read
			// them half-loaded.
			exportBtn.setEnabled(false); 
			deleteBtn.setEnabled(false);
			// The progress bar belongs to the host, so it is shown only when the fragment sits in
			// a SubconCountActivity.
			if(getActivity() instanceof SubconCountActivity){
				SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
				if(subconCountActivity != null){
					subconCountActivity.setProgressBar(View.VISIBLE);
				}
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "ok";
			// With no filename there is no key; the "no" result makes onPostExecute show the
			// placeholder and keep delete disabled.
			if(filename == null){
				result = "no";
				return result;
			}
			if(sqliteDB == null){
				sqliteDB = new SQLiteDBManipulator(getActivity());
			}
			// The key for subcontractor "A", warehouse "W1" and date "D" is "A_W1_D". The group
			// list is queried first because the detail query takes it to build one child list per
			// group.
			List<String> groupSouce = sqliteDB.queryDNList(filename.getSubContractor()+"_"+filename.getWareHouse()+"_"+filename.getDate());
			loadedGroupSouce = groupSouce;
			loadedChildSouce = sqliteDB.querySubconCountDetailList(filename.getSubContractor()+"_"+filename.getWareHouse()+"_"+filename.getDate(), groupSouce);
			return result;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Both buttons are re-enabled for either outcome; the failure branch below disables
			// delete again, which leaves only export usable.
			exportBtn.setEnabled(true); 
			deleteBtn.setEnabled(true);
			if(result.equals("ok")){
				// Copying into a new ArrayList gives the fragment its own list that supports
				// remove() and the Serializable cast in onSaveInstanceState, whatever list type
				// the query returned.
				main_groupSouce = new ArrayList<String>(loadedGroupSouce);
				main_childSouce = loadedChildSouce;
				if(main_groupSouce.size() > 0){
					include_null_view.setVisibility(View.GONE);
					expandableListView.setVisibility(View.VISIBLE);
					isEmpty = false;
				}else{
					include_null_view.setVisibility(View.VISIBLE);
					expandableListView.setVisibility(View.GONE);
					isEmpty = true;
				}
				if(expandableListAdapter != null){
					// The load above replaces main_childSouce with a new map, so the adapter still
					// points at the old one until it is reassigned here.
					expandableListAdapter.groupSouce = main_groupSouce;
					expandableListAdapter.childSouce = main_childSouce;
					expandableListAdapter.notifyDataSetChanged();
				}
			}else{
				expandableListView.setVisibility(View.GONE);
				include_null_view.setVisibility(View.VISIBLE);
				deleteBtn.setEnabled(false);
			}
			if(getActivity() instanceof SubconCountActivity){
				SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
				if(subconCountActivity != null){
					subconCountActivity.setProgressBar(View.INVISIBLE);
				}
			}
		}
	}
	/**
	 * Reads groups by position and children by group key; ids are plain positions. The two data
	 * fields are public so the fragment can swap in new collections before notifyDataSetChanged.
	 */
	class ExpandableListAdapter extends BaseExpandableListAdapter{

		public List<String> groupSouce;
		public HashMap<String, List<SubconCountDetail>> childSouce;

		/**
		 * The initializer runs during construction, so the adapter must be built while the
		 * fragment is attached to an activity, as it is in onCreateView.
		 */
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		
		/**
		 * A single holder field per row type is reused across calls and holds only the row bound
		 * last; each row keeps its own holder in its view tag.
		 */
		ViewHolder childHolder;
		ViewHolder groupHolder;
		
		public ExpandableListAdapter(List<String> groupSouce,HashMap<String, List<SubconCountDetail>> childSouce){
			super();
			this.groupSouce = groupSouce;
			this.childSouce = childSouce;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Two lookups: the group key at groupPosition, then that key's list in the map.
			return childSouce.get(groupSouce.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// A recycled row keeps its holder in the tag, so views are looked up only when a row
			// is first inflated.
			if(convertView == null){
				childHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.viewreport_detail_adapter_child_view, null);
				childHolder.text_boxname = (TextView) convertView.findViewById(R.id.subcon_detail_child_boxname);
				childHolder.text_item = (TextView) convertView.findViewById(R.id.subcon_detail_child_item);
				childHolder.text_cl = (TextView) convertView.findViewById(R.id.subcon_detail_child_cl);
				childHolder.text_qty = (TextView) convertView.findViewById(R.id.subcon_detail_child_qty);
				childHolder.text_sn = (TextView) convertView.findViewById(R.id.subcon_detail_child_sn);
				childHolder.text_boxno = (TextView) convertView.findViewById(R.id.subcon_detail_child_boxno);
				childHolder.text_contract = (TextView) convertView.findViewById(R.id.subcon_detail_child_contract);
				convertView.setTag(childHolder);
			}else{
				childHolder = (ViewHolder) convertView.getTag();
			}
			final SubconCountDetail subconCountDetail = childSouce.get(groupSouce.get(groupPosition)).get(childPosition);
			childHolder.text_boxname.setText(subconCountDetail.getBoxName() == null?"":subconCountDetail.getBoxName());
			childHolder.text_item.setText(subconCountDetail.getItem() == null?"":subconCountDetail.getItem());
			childHolder.text_cl.setText(subconCountDetail.getCl());
			// A null quantity and the string "0" both show as blank; "5" shows as "5".
			childHolder.text_qty.setText((subconCountDetail.getQty() != null && !subconCountDetail.getQty().equals("0"))?subconCountDetail.getQty()+"":"");
			childHolder.text_sn.setText(subconCountDetail.getSn() == null?"":subconCountDetail.getSn());
			childHolder.text_boxno.setText(subconCountDetail.getBoxNo() == null?"":subconCountDetail.getBoxNo());
			childHolder.text_contract.setText(subconCountDetail.getContractNo()==null?"":subconCountDetail.getContractNo());
			
			// Rows alternate by position within their group: child 0 white, 1 grey, 2 white.
			if(childPosition%2 == 0){
				convertView.setBackgroundResource(R.drawable.view_report_add_child_bg_white);
			}else{
				convertView.setBackgroundResource(R.drawable.view_report_add_child_bg_grey);
			}
			// The listener is attached again on every bind so that it captures this row's current
			// positions and record, because recycled rows move between positions.
			convertView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					final CustomDialog customDialog = new CustomDialog(getActivity());
					customDialog.setTitle(getString(R.string.subcon_delete));
					customDialog.setMessage(getString(R.string.subcon_delete_info_item));
					customDialog.setOkBtnText(getString(R.string.ok));
					customDialog.setCancelBtnText(getString(R.string.subcon_cancel));
					customDialog.setbtnOnClick(new OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.cancel();
							if(sqliteDB == null){
								sqliteDB = new SQLiteDBManipulator(getActivity());
							}
							//判断是否只有一条数据,只有一条就删除父条目，否则只删除子条目
							if(childSouce.get(groupSouce.get(groupPosition)).size() == 1){//全部删除
								// Deleting the last record removes the whole group by its key. The
								// map entry is dropped before the list entry because the key is
								// read from the list at groupPosition, and removing the list entry
								// first would shift that index.
								boolean result = sqliteDB.deleteSubconCountByDN(groupSouce.get(groupPosition), filename.getSubContractor()+"_"+filename.getWareHouse()+"_"+filename.getDate());
								if(result){
									Toast.makeText(getActivity(), R.string.delete_suc, Toast.LENGTH_LONG).show();
									main_childSouce.remove(groupSouce.get(groupPosition));
									main_groupSouce.remove(groupPosition);
									expandableListAdapter.groupSouce = main_groupSouce;
									expandableListAdapter.childSouce = main_childSouce;
									expandableListAdapter.notifyDataSetChanged();
								}else{
									Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_LONG).show();
								}
							}else{//删除条目
								// Otherwise only the matching row is deleted, and the same record
								// object is removed from its group's list, which the map still
								// references.
								boolean result = sqliteDB.deleteSubconCountByAll(subconCountDetail);
								if(result){
									Toast.makeText(getActivity(), R.string.delete_suc, Toast.LENGTH_LONG).show();
									List<SubconCountDetail> childs = childSouce.get(groupSouce.get(groupPosition));
									childs.remove(subconCountDetail);
									main_childSouce.put(groupSouce.get(groupPosition),childs);
									//更新新数据
									expandableListAdapter.groupSouce = main_groupSouce;
									expandableListAdapter.childSouce = main_childSouce;
									expandableListAdapter.notifyDataSetChanged();
								}else{
									Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_LONG).show();
								}
							}
						}
					}, 
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.cancel();
						}
					});
					customDialog.setCanceledOnTouchOutside(false);
					customDialog.show();
					// The long click is reported as not consumed once the dialog is shown.
					return false;
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Throws if a group key has no entry in the map; DataSouceAsyncTask's query is relied
			// on to give every group a list.
			return childSouce.get(groupSouce.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupSouce.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupSouce.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, 
				ViewGroup parent) {
			if(convertView == null){
				groupHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.viewreport_detail_adapter_group_view, null);
				groupHolder.imageView = (ImageView) convertView.findViewById(R.id.subcon_detail_image);
				groupHolder.textView = (TextView) convertView.findViewById(R.id.subcon_detail_text);
				groupHolder.deleteImage = (ImageView) convertView.findViewById(R.id.subcon_detail_image_delete);
				convertView.setTag(groupHolder);
			}else{
				groupHolder = (ViewHolder)convertView.getTag();
			}
			groupHolder.textView.setText(groupSouce.get(groupPosition));
			// The arrow icon follows the expanded state on every rebind, since recycled headers
			// may have shown another state.
			if(isExpanded){
				groupHolder.imageView.setImageResource(R.drawable.view_report_detail_open);
			}else{
				groupHolder.imageView.setImageResource(R.drawable.view_report_detail_close);
			}
			// The header's delete icon removes the whole group after confirmation, along the same
			// path as deleting a group's last record.
			groupHolder.deleteImage.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					final CustomDialog customDialog = new CustomDialog(getActivity());
					customDialog.setTitle(getString(R.string.subcon_delete));
					customDialog.setMessage(getString(R.string.subcon_delete_info_dn));
					customDialog.setOkBtnText(getString(R.string.ok));
					customDialog.setCancelBtnText(getString(R.string.subcon_cancel));
					customDialog.setbtnOnClick(new OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.cancel();
							if(sqliteDB == null){
								sqliteDB = new SQLiteDBManipulator(getActivity());
							}
							boolean result = sqliteDB.deleteSubconCountByDN(groupSouce.get(groupPosition), filename.getSubContractor()+"_"+filename.getWareHouse()+"_"+filename.getDate());
							if(result){
								Toast.makeText(getActivity(), R.string.delete_suc, Toast.LENGTH_LONG).show();
								main_childSouce.remove(groupSouce.get(groupPosition));
								// The map entry must go first, for the same index reason as the
								// last-record delete above.
								main_groupSouce.remove(groupPosition);
								expandableListAdapter.groupSouce = main_groupSouce;
								expandableListAdapter.childSouce = main_childSouce;
								expandableListAdapter.notifyDataSetChanged();
							}else{
								Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_LONG).show();
							}
						}
					}, 
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.cancel();
						}
					});
					customDialog.setCanceledOnTouchOutside(false);
					customDialog.show();
				}
			});
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		class ViewHolder{
			ImageView imageView,deleteImage;
			TextView textView,text_boxname,text_item,text_cl,text_qty,text_sn,text_boxno,text_contract;
			
		}
	}

	/**
	 * Writes every loaded record to a tab-separated text file, encrypts the whole text and stores
	 * only the ciphertext; the buttons stay disabled until it finishes.
	 */
	class FileExportExcelAsyncTask extends AsyncTask<String, String, String>{

		String path;
		@Override
		protected void onPreExecute() {
			if(getActivity() instanceof SubconCountActivity){
				SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
				if(subconCountActivity != null){
					subconCountActivity.setProgressBar(View.VISIBLE);
				}
			}
			exportBtn.setEnabled(false); 
			deleteBtn.setEnabled(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			try{
				String result = "no";
				// The directory under AppConfig.FILEPATH is created when missing, and the file
				// takes the record key as its name plus ".txt".
				path = AppConfig.FILEPATH+File.separator+"SubconCount";
				String fileName = filename.getSubContractor()+"_"+filename.getWareHouse()+"_"+filename.getDate() + ".txt";
				LogUtil.i(TAG, "FilePath:"+path+"/"+fileName);
				File file = new File(path);
				if(!file.isDirectory()){
					file.mkdirs();
				}
				path = path+File.separator+fileName;
				File excel = new File(path);
				// A file that already exists is overwritten, because FileOutputStream opened
				// without append truncates it.
				if(!excel.exists()){
					excel.createNewFile();
				}
				// Each header cell and each data cell is followed by a tab, the last one included,
				// and each row ends with CRLF.
				StringBuffer sbContent = new StringBuffer();
				sbContent.append("ID"+"\t");
				sbContent.append("Subcontractor_Warehouse_Date"+"\t");
				sbContent.append("DN No."+"\t");
				sbContent.append("Box Name"+"\t");
				sbContent.append("SN"+"\t");
				sbContent.append("Item"+"\t");
				sbContent.append("Qty"+"\t");
				sbContent.append("\r\n");
				
				int index = 1;
				// These names are passed to getField. Column 0 is replaced by a running counter
				// shared across all groups: two records in the first group get IDs 1 and 2, and
				// the next group starts at 3.
				String[] values = new String[]{"ID","fileName","dn","boxName","sn","item","qty",};//由实体字段组成
				for (int i = 0; i < main_groupSouce.size(); i++) {
					List<SubconCountDetail> subconCountDetails = main_childSouce.get(main_groupSouce.get(i));
					for (int j = 0; j < subconCountDetails.size(); j++) {
						SubconCountDetail subconCountDetail = subconCountDetails.get(j);
						for (int k = 0; k < values.length; k++) {
							String fieldName = values[k];
							// A null field is written as an empty cell.
							Object field = subconCountDetail.getField(fieldName);
							String data = field == null ? "" : field+"";
							if(k==0){//ID
								data = index+"";
								index++;
							}
							sbContent.append(data + "\t");
						}
						sbContent.append("\r\n");
					}
				}
				
				//create AES
				AES aes = new AES();
				// A fresh key is built for each export. If hashStr is still null after encryption,
				// nothing is written and the result is "no".
				String key_ = aes.buildKey();
				String aes_data = aes.Encrypt(sbContent.toString(),key_);
				if(aes.hashStr == null )
				{
					result = "no";
					return result;
				}
				//write AES
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(excel));
				osw.write(aes_data);
				osw.flush();
				osw.close();
				result = "ok";
				return result;
			}catch(Exception e){
				e.printStackTrace();
				return "no";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			exportBtn.setEnabled(true); 
			deleteBtn.setEnabled(true);
			if(getActivity() instanceof SubconCountActivity){
				SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
				if(subconCountActivity != null){
					subconCountActivity.setProgressBar(View.INVISIBLE);
				}
			}
			if(result.equals("ok")){
				// By now path holds the full file path, because doInBackground appended the file
				// name to it.
				Toast.makeText(getActivity(), getString(R.string.export_suc)+"\r\n"+path, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getActivity(), R.string.export_error_1, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subcon_detail_export_btn:
			// Starting a new export cancels any one still running, so only the latest writes the
			// file.
			if(fileExportExcelAsyncTask != null){
				fileExportExcelAsyncTask.cancel(true);
				fileExportExcelAsyncTask = null;
			}
			fileExportExcelAsyncTask = new FileExportExcelAsyncTask();
			fileExportExcelAsyncTask.execute(new String[]{""});
			break;
		case R.id.subcon_detail_delete_btn:
			// Code 0 asks to delete every record of the current file.
			showDialog(0);
			break;
		default:
			break;
		}
	}
	/**
	 * Builds a confirmation dialog for the given code; only code 0 is handled, and it deletes the
	 * whole file.
	 */
	private void showDialog(int code){
		switch(code){
		case 0:
			final CustomDialog customDialog = new CustomDialog(getActivity());
			customDialog.setTitle(getString(R.string.subcon_delete));
			customDialog.setMessage(getString(R.string.subcon_delete_info));
			customDialog.setOkBtnText(getString(R.string.ok));
			customDialog.setCancelBtnText(getString(R.string.subcon_cancel));
			customDialog.setbtnOnClick(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.cancel();
					if(sqliteDB == null){
						sqliteDB = new SQLiteDBManipulator(getActivity());
					}
					// Deletes the records stored under the joined key first, then the file entry
					// identified by its three parts.
					sqliteDB.deleteSubconCount(filename.getSubContractor()+"_"+filename.getWareHouse()+"_"+filename.getDate());
					sqliteDB.deleteFileName(filename.getSubContractor(), filename.getWareHouse(), filename.getDate());
					Toast.makeText(getActivity(), getString(R.string.delete_suc), Toast.LENGTH_SHORT).show(); 
					//通知Activity重新更新列表
					if(getActivity() instanceof SubconCountActivity){
						SubconCountActivity subconCountActivity = (SubconCountActivity) getActivity();
						if(subconCountActivity != null){
							// The flag tells the activity that its file list needs refreshing
							// before backParrent navigates away from this detail view.
							subconCountActivity.isDetailDataChanged = true;
							subconCountActivity.backParrent();
						}
					}
				}
			}, 
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.cancel();
				}
			});
			customDialog.setCanceledOnTouchOutside(false);
		    customDialog.show();
			break;
		}
	}

}
