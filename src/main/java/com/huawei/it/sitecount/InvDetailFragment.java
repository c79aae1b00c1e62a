/*
 * Shows one inventory item: the item code and serial number from its SystemItemDetail, the model,
 * unit and description looked up in the local SQLite store, the quantities, and a status label.
 * The item and site detail come in through the setters and are saved to the instance state, so a
 * fragment recreated by the framework gets them back in onCreateView. The stored user_purview
 * value decides which quantity rows are shown and what they hold.
 */
package com.huawei.it.sitecount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;

public class InvDetailFragment extends Fragment {

	private SystemItemDetail systemItemDetail;

	private SiteDetail siteDetail;

	private TextView item_text, model_text, unit_text, desc_text, sn_text,
			count_qty_text, inv_qty_text, disc_text, statu_text;

	private SQLiteDBManipulator sqliteDB;

	private String purview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			systemItemDetail = (SystemItemDetail) savedInstanceState
					.getSerializable("SystemItemDetail");
			siteDetail = (SiteDetail) savedInstanceState
					.getSerializable("SiteDetail");
		}

		// An unset purview falls back to "HW", which shows every row with full values.
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("mjet_preferences",
						Context.MODE_APPEND);
		purview = sharedPreferences.getString("user_purview", "HW");

		View view = inflater.inflate(R.layout.inv_detail_view, null);
		initView(view);
		initData();
		return view;
	}

	public void setSystemItemDetail(SystemItemDetail systemItemDetail) {
		this.systemItemDetail = systemItemDetail;

	}

	public void setSiteDetail(SiteDetail siteDetail) {
		this.siteDetail = siteDetail;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (systemItemDetail != null) {
			outState.putSerializable("SystemItemDetail", systemItemDetail);
		}
		if (siteDetail != null) {
			outState.putSerializable("SiteDetail", siteDetail);
		}
		super.onSaveInstanceState(outState);
	}

	private void initView(View parent) {
		item_text = (TextView) parent.findViewById(R.id.item_text);
		model_text = (TextView) parent.findViewById(R.id.model_text);
		unit_text = (TextView) parent.findViewById(R.id.unit_text);
		desc_text = (TextView) parent.findViewById(R.id.desc_text);
		sn_text = (TextView) parent.findViewById(R.id.sn_text);
		count_qty_text = (TextView) parent.findViewById(R.id.count_qty_text);
		inv_qty_text = (TextView) parent.findViewById(R.id.inv_qty_text);
		disc_text = (TextView) parent.findViewById(R.id.disc_text);
		statu_text = (TextView) parent.findViewById(R.id.statu_text);
		
		// Any purview other than exactly "HW" hides the inventory quantity and difference rows
		// together with their divider lines.
		if(!"HW".equals(purview)){
		    ((RelativeLayout) parent.findViewById(R.id.inv_qty_text_layout)).setVisibility(View.GONE);
		    ((RelativeLayout) parent.findViewById(R.id.disc_text_layout)).setVisibility(View.GONE);
		    ((TextView) parent.findViewById(R.id.inv_qty_text_line)).setVisibility(View.GONE);
		    ((TextView) parent.findViewById(R.id.disc_text_line)).setVisibility(View.GONE);
		}
	}

	private void initData() {
		if(sqliteDB == null){
			sqliteDB = new SQLiteDBManipulator(getActivity());
		}
		
		// systemItemDetail must be set by now, or the lookups below throw. When the store has no
		// details for the item, the model, unit and description views keep their layout text.
		ItemDetails itemDetails = sqliteDB.queryItemDetailsByItem(systemItemDetail.getItem());
		if(itemDetails!=null){
			model_text.setText(itemDetails.getModelName());
			unit_text.setText(itemDetails.getUnit());
			desc_text.setText(itemDetails.getDescription());
		}
		item_text.setText(systemItemDetail.getItem());
		sn_text.setText(systemItemDetail.getSerialNo());

		// Flag 4 forces the book quantity to zero on the item object itself, which is the same
		// object held in the pager's list.
		if (systemItemDetail.getFlag() == 4) {
			systemItemDetail.setQty("0.0");
		}

		// A purview ending in SUBC sees only the difference, shown as the count. Otherwise the
		// count is the difference plus the book quantity, with a null quantity counted as 0. For
		// example, a difference of 2.0 with quantity "3" shows count 5.0, inventory 3.0 and
		// difference 2.0.
		if (purview.endsWith("SUBC")) {
			inv_qty_text.setText("--");
			disc_text.setText("--");
			count_qty_text.setText(new StringBuilder().append(
					systemItemDetail.getDifference()).toString());
		} else {
			count_qty_text.setText(new StringBuilder().append(
					systemItemDetail.getDifference()
							+ Double.parseDouble(systemItemDetail.getQty() == null ? "0"
									: systemItemDetail.getQty()))
					.toString());
			inv_qty_text.setText(new StringBuilder()
					.append(Double.parseDouble(systemItemDetail.getQty() == null ? "0"
							: systemItemDetail.getQty()))
					.toString());
			disc_text.setText(new StringBuilder().append(
					systemItemDetail.getDifference()).toString());
		}

		// Flag 0 maps to loss, flag 1 to same, and flags 2 and 4 to surplus; any other flag leaves
		// the status view unchanged.
		if (systemItemDetail.getFlag() == 0) {// 丢失
			statu_text.setText(R.string.loss);
		} else if (systemItemDetail.getFlag() == 1) {
			statu_text.setText(R.string.same);
		} else if (systemItemDetail.getFlag() == 2
				|| systemItemDetail.getFlag() == 4) {// 盘盈
			statu_text.setText(R.string.surplus);
		}
	}

}
