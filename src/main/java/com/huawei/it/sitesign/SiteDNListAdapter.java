/*
 * Binds a list of DownLoadDN records to rows that show the DN number, the inventory code, a
 * shortened RAD value and a check icon, and lets the user toggle each record's selection. getView
 * fills each row from the shared list. It wires both the icon and the row body to flip the
 * record's select flag, so selection state lives in the DownLoadDN objects rather than in the
 * views. getSelectDN later reads those flags back to collect the checked records in list order.
 */
package com.huawei.it.sitesign;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.DownLoadDN;

import java.util.ArrayList;
import java.util.List;

public class SiteDNListAdapter extends BaseAdapter {            
	
	private Context mContext;
	private ViewHolder holder;
	/**
	 * The list is held by reference, so changes the caller makes to it show on the next refresh;
	 * getCount, getView and getSelectDN all index into it.
	 */
	private List<DownLoadDN> list_dn;

	public SiteDNListAdapter(Context context, List<DownLoadDN> list) {
		this.mContext = context;
		this.list_dn = list;
	}

	public int getCount() {
		return list_dn.size();
	}

	public Object getItem(int position) {
		return list_dn.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its child views are cached in a ViewHolder stored as the
		// row's tag; recycled rows reuse that holder instead of looking the views up again.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.dn_item_view, null);
			holder = new ViewHolder();
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.tv_dname = (TextView) convertView.findViewById(R.id.tv_dname);
			holder.tv_dfrom = (TextView) convertView.findViewById(R.id.tv_dfrom);
			holder.tv_rad = (TextView) convertView.findViewById(R.id.tv_rad);
			holder.layout_content = (RelativeLayout) convertView.findViewById(R.id.content_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Odd positions get the second selector and even positions the first, giving alternating
		// row backgrounds; it is set on every call because a recycled row may come from the other
		// parity.
		if (position % 2 != 0) {
			convertView.setBackgroundResource(R.drawable.site_item_selector2);
		} else {
			convertView.setBackgroundResource(R.drawable.site_item_selector);
		}
		
		
		 final DownLoadDN current_dn = list_dn.get(position);
		holder.tv_dname.setText(current_dn.getDnNo());
		holder.tv_dfrom.setText(current_dn.getInventoryCode());
		// A query flag of 1 blanks the RAD column; otherwise at most the first 10 characters are
		// shown, so a 12-character value ABCDEFGHIJKL appears as ABCDEFGHIJ.
		if(current_dn.getQueryFlag() == 1){
			holder.tv_rad.setText("");
		}else{
			if(current_dn.getRad().length() > 10){
				holder.tv_rad.setText(current_dn.getRad().substring(0,10));
			}else{
				holder.tv_rad.setText(current_dn.getRad());
			}
		}
		// The icon is set from the record's flag on each bind, since a recycled row may still show
		// the previous record's state.
		if (current_dn.isSelect()) {
			holder.iv_check.setImageResource(R.drawable.dn_ck_selected);
		}else {
			holder.iv_check.setImageResource(R.drawable.dn_ck_default);
		}
		
		// Listeners are replaced on every bind and capture the current record, so a recycled row
		// toggles the record it now shows.
		holder.iv_check.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean isSelect = current_dn.isSelect();
				if (!isSelect) {
					((ImageView) v).setImageResource(R.drawable.dn_ck_selected);
					current_dn.setSelect(true);
				} else {
					((ImageView) v).setImageResource(R.drawable.dn_ck_default);
					current_dn.setSelect(false);
				}
			}
		});
		
		// Tapping the row body toggles the same flag as tapping the icon, and updates the iv_check
		// found inside the clicked view.
		holder.layout_content.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ImageView check = (ImageView) v.findViewById(R.id.iv_check);
				boolean isSelect = current_dn.isSelect();
				if (!isSelect) {
					check.setImageResource(R.drawable.dn_ck_selected);
					current_dn.setSelect(true);
				} else {
					check.setImageResource(R.drawable.dn_ck_default);
					current_dn.setSelect(false);
				}
			}
		});
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView iv_check;
		TextView tv_dname;
		TextView tv_dfrom;
		TextView tv_rad;
		RelativeLayout layout_content;
	}

	/**
	 * Builds a new list of the records whose select flag is true, in adapter order; when none are
	 * checked it returns an empty list.
	 */
	public List<DownLoadDN> getSelectDN() {
		List<DownLoadDN> list_ck = new ArrayList<DownLoadDN>();
		for (int i = 0; i < list_dn.size(); i++) {
			DownLoadDN dn = list_dn.get(i);
			if (dn.isSelect()) {
				list_ck.add(dn);
			}
		}
		return list_ck;
	}
	
}
