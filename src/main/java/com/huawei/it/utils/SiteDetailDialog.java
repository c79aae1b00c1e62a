/*
 * Shows one site's id, name, address, project code, contract number and physical site code in the
 * site_info_layout text views.
 */
package com.huawei.it.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.SiteDetail;

public class SiteDetailDialog extends AlertDialog{

	private SiteDetail detail;
	
	public SiteDetailDialog(Context context) {
		super(context);
	}
	
	public SiteDetailDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Only this constructor sets detail; a dialog built with either of the other two throws in
	 * onCreate when shown.
	 */
	public SiteDetailDialog(Context context, int theme,SiteDetail detail) {
		super(context, theme);
		this.detail=detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_info_layout);

		// Fails before any view is filled when no site was supplied.
		if(detail==null){
			throw new NullPointerException("detail不能为空");
		}
		((TextView)findViewById(R.id.tv_info_sid)).setText(detail.getSiteId());
		((TextView)findViewById(R.id.tv_info_name)).setText(detail.getSiteName());
		((TextView)findViewById(R.id.tv_info_address)).setText(detail.getAddress());
		((TextView)findViewById(R.id.tv_info_code)).setText(detail.getProjectCode());
		((TextView)findViewById(R.id.tv_info_contract)).setText(detail.getContractNo());
		((TextView)findViewById(R.id.tv_info_physical)).setText(detail.getPhysicalSiteCode());
	}

}
