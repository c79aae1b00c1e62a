/*
 * Shows one item's detail page: item name, model and unit from an ItemDetails, and quantity,
 * serial number and an editable memo from a SiteCountDetail. The pager adapter creates it, passes
 * data through setData and the footer visibility through setFootViewVisibility; onCreateView then
 * builds the database helper, binds the views and fills them. Save writes the trimmed memo back to
 * the database. Delete asks for confirmation in a dialog and, on OK, deletes the row, sets result
 * code 3 and finishes the activity. Both objects and the footer state are kept across recreation
 * through the saved instance state.
 */
package com.huawei.it.sitecount;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;

/***
 * 详情Fragment
 * 
 *
 */
public class ItemDetailFragment extends Fragment {

	/**
	 * setData must be called before the fragment is attached, or the fragment is restored from its
	 * saved state. onCreateView builds the database helper from mContext.
	 */
	private Context mContext;
	private TextView item, modelName,unit,qty,sn;
	private EditText memo;
	private LinearLayout save, delete;
	private SiteCountDetail siteCountDetail;
	private SQLiteDBManipulator db;
	/**
	 * Kept in a field so the shared click listener can dismiss it when its OK or cancel button is
	 * pressed.
	 */
	private CustomDialog dialog;
	private ItemDetails itemDetails;

	private RelativeLayout foot_layout;
	/**
	 * Holds a View visibility constant that initData applies to the footer; the default 0 is
	 * View.VISIBLE.
	 */
	private int foot_state;// 底部按钮栏的可见性

	/**
	 * One listener serves the two footer buttons and the two dialog buttons, told apart by view
	 * id.
	 */
	private View.OnClickListener viewOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.item_detail_save_btn:
				saveSiteCount();
				Toast.makeText(mContext, getString(R.string.save_suc),
						Toast.LENGTH_LONG).show();
				break;

			case R.id.item_detail_delete_btn:
				showDeleteDialog();
				break;

			case R.id.delete_ok:
				dialog.dismiss();
				deletSiteCount();
				// setResult has to come before finish so that code 3 is returned to the activity
				// that started this one.
				getActivity().setResult(3);
				getActivity().finish();
				break;

			case R.id.delete_cancel:
				dialog.dismiss();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A fragment recreated by the system gets no setData call, so its data comes back from the
		// saved state and the context from its activity.
		if (savedInstanceState != null) {
			mContext = getActivity();
			siteCountDetail = (SiteCountDetail) savedInstanceState.getSerializable("SiteCountDetail");
			itemDetails = (ItemDetails) savedInstanceState.getSerializable("ItemDetails");
			foot_state = savedInstanceState.getInt("foot_state");
		}
		// Built here rather than in setData so a restored fragment also gets a helper, using the
		// context set just above.
		db = new SQLiteDBManipulator(mContext);
		View view = inflater.inflate(R.layout.item_detail_main_view, null);
		// initView must run first because initData writes into the views that it looks up.
		initView(view);
		initData();
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so onCreateView can restore them when the system recreates the fragment without a
		// setData call.
		outState.putSerializable("SiteCountDetail", siteCountDetail);
		outState.putSerializable("ItemDetails", itemDetails);
		outState.putInt("foot_state", foot_state);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only stores the references; it has to be called before the view is created for them to be
	 * shown.
	 */
	public void setData(Context c, SiteCountDetail s, ItemDetails item) {
		mContext = c;
		siteCountDetail = s;
		itemDetails = item;
	}

	/****
	 * 初始化数据
	 */
	private void initData() {
		// Either object may be null; a page with no stored row leaves the quantity, serial and
		// memo fields as the layout sets them.
		if (itemDetails != null) {
			item.setText(itemDetails.getItem());
			modelName.setText(itemDetails.getModelName());
			unit.setText(itemDetails.getUnit());
		}
		if (siteCountDetail != null) {
			qty.setText(String.valueOf(siteCountDetail.getQty()));
			sn.setText(siteCountDetail.getSn());
			memo.setText(siteCountDetail.getMemo());
		}

		// Applied on each view creation, so a value set through setFootViewVisibility takes effect
		// only then.
		foot_layout.setVisibility(foot_state);
	}

	public void setFootViewVisibility(int v) {
		foot_state = v;
	}

	/***
	 * 初始化视图
	 * 
	 * @param v
	 */
	private void initView(View v) {
		item = (TextView) v.findViewById(R.id.item_detail_item_name);
		modelName = (TextView) v.findViewById(R.id.item_detail_model_name);
		unit = (TextView) v.findViewById(R.id.item_detail_Unit);
		qty = (TextView) v.findViewById(R.id.item_detail_qty);
		sn = (TextView) v.findViewById(R.id.item_detail_sn);
		memo = (EditText) v.findViewById(R.id.item_detail_memo_edit);
		
		save = (LinearLayout) v.findViewById(R.id.item_detail_save_btn);
		delete = (LinearLayout) v.findViewById(R.id.item_detail_delete_btn);

		foot_layout = (RelativeLayout) v
				.findViewById(R.id.item_detail_foot_layout);

		save.setOnClickListener(viewOnclick);
		delete.setOnClickListener(viewOnclick);
	}

	/****
	 * 显示删除确认对话框
	 */
	private void showDeleteDialog() {
		// A new dialog is built on each delete press and replaces the one held before.
		dialog = new CustomDialog(mContext);
		dialog.setTitle(getString(R.string.delete));
		// Both dialog buttons route to viewOnclick, which matches them by the delete_ok and
		// delete_cancel ids.
		dialog.setbtnOnClick(viewOnclick, viewOnclick);
		dialog.setMessage(getString(R.string.item_detail_delete_dailog_msg));
		// Touches outside the dialog cannot cancel it, so the user has to pick OK or cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 保存备注
	 */
	private void saveSiteCount() {
		if (siteCountDetail != null) {
			// Only the memo comes from the screen; the rest of the row object is written back as
			// it was loaded.
			siteCountDetail.setMemo(memo.getText().toString().trim());
			db.updateSiteCountDetailBySiteIDAndItem(siteCountDetail);
		}
	}

	// 删除站点盘点明细
	private void deletSiteCount() {
		if (siteCountDetail != null) {
			// The row is picked out by its site detail id, item and serial number together.
			db.deleteSiteCountDetailBySiteIDAndItem(
					siteCountDetail.getSite_detail_t_id(),
					siteCountDetail.getItem()
					, siteCountDetail.getSn());
		}
	}

}
