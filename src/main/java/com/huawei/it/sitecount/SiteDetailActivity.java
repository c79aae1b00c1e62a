/*
 * Shows the fields of a SiteDetail passed in under the "SiteDetail" extra and hands a replacement
 * back to the caller. onCreate reads the extra, then initView wires the header buttons and
 * initData fills the text views from detail. A RESULT_OK reply to the MSG_REPLACE_SITEDETIAL
 * request from SiteDownloadFragment swaps in the new detail, sets isChange and refills the views.
 * Leaving by the left button or back calls setExistParmar, which returns the new detail with
 * RESULT_OK only after such a swap, and RESULT_CANCELED otherwise.
 */
package com.huawei.it.sitecount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.mjet.customview.MPImageButton;

public class SiteDetailActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	
	private MPImageButton left_Image,right_Image;

    private TextView title_txt;
    
    private static final int MSG_REPLACE_SITEDETIAL = 1025;
    
    /**
     * Set only when a download reply carried a new detail; decides which result setExistParmar
     * reports.
     */
    private boolean isChange = false;
    
    private SiteDetail detail;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_info);
		mContext = this;
		// detail must be set before initData, which reads it without a null check, so callers have
		// to supply this extra.
		detail = (SiteDetail)getIntent().getSerializableExtra("SiteDetail");
		initView();
		initData();
	}
    
    public void initView(){
        
    	title_txt = (TextView)findViewById(R.id.head_title);
        left_Image = (MPImageButton)findViewById(R.id.left_btn);
		right_Image = (MPImageButton)findViewById(R.id.right_btn);
		right_Image.setTextSize(getResources().getDimension(R.dimen.item_add_mian_text_size));
		// The update button starts hidden, so the right_btn branch of onClick runs only once the
		// button is made visible.
		right_Image.setVisibility(View.GONE);
		right_Image.setTextColor(getResources().getColor(R.color.white));
		right_Image.setText(getString(R.string.update));
		left_Image.setOnClickListener(this);
		right_Image.setOnClickListener(this);
    }
    
    public void initData(){
    	((TextView)findViewById(R.id.tv_info_sid)).setText(detail.getSiteId());
    	((TextView)findViewById(R.id.tv_info_name)).setText(detail.getSiteName());
    	((TextView)findViewById(R.id.tv_info_address)).setText(detail.getAddress());
    	((TextView)findViewById(R.id.tv_info_code)).setText(detail.getProjectCode());
    	((TextView)findViewById(R.id.tv_info_contract)).setText(detail.getContractNo());
    	((TextView)findViewById(R.id.tv_info_physical)).setText(detail.getPhysicalSiteCode());
    	title_txt.setText(getString(R.string.site_detail));
    }
    
	@Override
	public void onClick(View v) {

		switch(v.getId()){
			case R.id.left_btn:
				setExistParmar();
				this.finish();
				break;
			case R.id.right_btn:
	             Intent intent =new Intent(mContext,SiteDownloadFragment.class);
	             intent.putExtra("SiteDetail", detail);
	             intent.putExtra("intentCode", 5);
	             // The request code lets onActivityResult recognise this reply among any others.
	             startActivityForResult(intent, MSG_REPLACE_SITEDETIAL);
				break;
		
		}
	}
	
	/**
	 * Must run before finish so the caller receives the result.
	 */
	private void setExistParmar(){
		
		if(isChange)
		{
			Intent intent = new Intent();
			intent.putExtra("SiteDetail", detail);
			setResult(Activity.RESULT_OK,intent);
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
		}
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case MSG_REPLACE_SITEDETIAL:
			if (resultCode == RESULT_OK)
			{
				SiteDetail newDetail = (SiteDetail)data.getSerializableExtra("SiteDetail");
				// A RESULT_OK reply without a detail keeps the old one and leaves isChange as it
				// was, though the views are still refilled.
				if(newDetail!=null){
				    isChange = true;
				    detail = newDetail;
				}
				initData();
			}
			break;
		}

	}
	

	
	@Override
	   public void onBackPressed() {
		// The result is set first because super.onBackPressed finishes the activity.
		setExistParmar();
	    super.onBackPressed();
	}    
	
}
