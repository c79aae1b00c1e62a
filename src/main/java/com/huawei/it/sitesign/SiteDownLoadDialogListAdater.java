/*
 * Shows site records as rows with the contract number and physical site code, and sizes the
 * containing list so that two rows are visible. Each call inflates a new row. For the first row it
 * waits for layout, reads the measured row height, and sets the parent's height to twice that when
 * there are at least two items.
 */
package com.huawei.it.sitesign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.SiteDetail;

import java.util.List;

public class SiteDownLoadDialogListAdater extends BaseAdapter {

	private Context context;

	private List<SiteDetail> siteDetailList;

	public SiteDownLoadDialogListAdater(Context context,
			List<SiteDetail> siteDetailList) {
		this.context = context;
		this.siteDetailList = siteDetailList;
	}

	@Override
	public int getCount() {

		return siteDetailList.size();
	}

	@Override
	public Object getItem(int position) {
		return siteDetailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// convertView is not reused, so each call builds and binds a new row.
		final View view = LayoutInflater.from(context).inflate(
				R.layout.site_download_list_adapter_view, null);
		TextView text1 = (TextView) view.findViewById(R.id.site_download_list_text1);
		TextView text2 = (TextView) view.findViewById(R.id.site_download_list_text2);
		text1.setText(siteDetailList.get(position).getContractNo());
		text2.setText(siteDetailList.get(position).getPhysicalSiteCode());
		// Only the row at position 0 is measured, and its height stands for every row.
		if (position == 0) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int mHeaderViewHeight = view.getHeight();
					// The listener removes itself on its first run, so the resize happens once per
					// inflation of the first row.
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					android.view.ViewGroup.LayoutParams params = parent
							.getLayoutParams();
					// With a 60-pixel row and three items, the parent becomes 120 pixels tall and
					// shows two rows; with one item, its height is left unchanged.
					if (getCount() >= 2) {
						params.height = (mHeaderViewHeight * 2);
						parent.setLayoutParams(params);
					}
				}
			});
		}
		return view;
	}

}
