package com.huawei.mjet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.customview.MPImageButton;
import com.huawei.mjet.geo.GeoLocationDelegate;
import com.huawei.mjet.request.ErrorInterface;
import com.huawei.mjet.request.MPDealError;
import com.huawei.mjet.utility.MPUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base activity for the framework. It wraps content in a navigation bar panel unless that is
 * turned off, routes barcode results to overridable hooks, and reruns loginSucceed after a cookie
 * timeout.
 */
public class MPActivity extends Activity implements GeoLocationDelegate{
    private boolean navigationBarVisible = true;
    /**
     * Static, so every MPActivity shares this flag. The first one to resume after it is set clears
     * it and gets the loginSucceed call.
     */
    protected static boolean isCookieTimeOut = false;
    protected ErrorInterface dealError = new MPDealError(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any setContentView call. Subclasses make that call only after
		// super.onCreate, so the order holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Log output is switched on only in debug mode.
		boolean isDebug = Commons.isDebugMode(this);
		if (isDebug){
			LogTools.switchOn();
		}else{
			LogTools.switchOff();
		}
	}

	/**
	 * 	when call barcode scanning module, main app should overwrite this method 
	 */
	protected void mpBarcodeSucceed(String barcode) {	
	}
	/**
	 * when call barcode batch scanning module, main app should overwrite this method
	 */
	protected void mpBarcodeSucceed(ArrayList<String> barCodeList) {
	}
	/**
	 * when module geolocation successful get the location information, the main app should overwrite this method
	 * @param  result the location information
	 */
	@Override
	public void geoLocationSucceed(HashMap<String, Object> result) {
	}
	
	/**
	 * when module geolocation fail to get the location information, the main app should overwrite this method
	 * 
	 */
	@Override
	public void geoLocationFail(){
	}
	
	
	/**
	 * deliver the results of the barcode scanning modules
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code REQUEST_BARCODE delivers one scanned string and REQEUST_BARCODE_IN_BULK_MODE a
		// list; both read the "result" extra. A missing intent gives null for a single scan and an
		// empty list for a batch. A result other than RESULT_OK calls neither hook.
		switch (requestCode) {
		case MPUtility.REQUEST_BARCODE:
			if (resultCode == RESULT_OK) {
				mpBarcodeSucceed(data != null ? data.getStringExtra("result") : null);
			}
			break;
		case MPUtility.REQEUST_BARCODE_IN_BULK_MODE:
			if (resultCode == RESULT_OK) {
				mpBarcodeSucceed(data != null ? data.getStringArrayListExtra("result") : new ArrayList<String>());
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * override setContentView method, implement default navigation bar
	 */
	@Override
	public void setContentView(int layoutResID) {
		// The bar flag is read at call time, so setNavigationBarVisiable must come before this
		// call to have any effect.
		if (navigationBarVisible) {
			super.setContentView(CR.getLayoutId(this, "mjet_activity_panel"));
			LinearLayout panelContent = (LinearLayout) findViewById(CR.getIdId(this, "panel_content"));
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// Inflated with no parent, so the layout's own root size attributes are dropped and
			// the content fills the panel.
			panelContent.addView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResID, null), lp);
			// Runs after the panel is set, since the bar views it styles exist only then.
			applyBarStyle();
		} else {
			super.setContentView(layoutResID);
		}
	}
	
	/**
	 * Passing false skips the bar outright. Passing true still depends on navigationBarVisible,
	 * because it goes through setContentView(int).
	 */
	public void setContentView(int layoutResID, boolean naviVisible) {
		if(naviVisible){
			setContentView(layoutResID);
		} else {
			super.setContentView(layoutResID);
		}
	}

	@Override
	public void setContentView(View view) {
		if (navigationBarVisible) {
			super.setContentView(CR.getLayoutId(this, "mjet_activity_panel"));
			LinearLayout panelContent = (LinearLayout) findViewById(CR.getIdId(this, "panel_content"));
			panelContent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			applyBarStyle();
		} else {
			super.setContentView(view);
		}
	}
	/**
	 * apply navigation bar style
	 */
	private void applyBarStyle() {
		// Needs the panel layout in place, because the bar views are used without null checks.
		if (navigationBarVisible) {
			View barLayout = findViewById(CR.getIdId(this, "bar_title"));
			barLayout.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_nav_bg"));

			MPImageButton barButtonLeft = getBarButtonLeft();
			barButtonLeft.setImageResource(CR.getDrawableId(this, "mjet_back_icon"));
			barButtonLeft.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_left_button_selector"));
			barButtonLeft.setTextSize(25);

			MPImageButton barButtonRight = getBarButtonRight();
			barButtonRight.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_right_button_selector"));
			barButtonRight.setTextSize(25);
		}
	}
	/**
	 * get the TextView which defined in the layout file
	 */
	public TextView getTextViewMiddle() {
		return (TextView) findViewById(CR.getIdId(this, "bar_title_text"));
	}
	/**
	 * get the left button which defined in the layout file
	 */
	public MPImageButton getBarButtonLeft() {
		return (MPImageButton) findViewById(CR.getIdId(this, "bar_button_left"));
	}
	/**
	 * get the right button which defined in the layout file
	 */
	public MPImageButton getBarButtonRight() {
		return (MPImageButton) findViewById(CR.getIdId(this, "bar_button_right"));
	}

	/**
	 * Returns false when the current layout has no bar title, for example when content was set
	 * without the panel.
	 */
	public boolean setBarTitleText(String msg) {
		TextView tvTitle = (TextView) findViewById(CR.getIdId(this, "bar_title_text"));
		if (tvTitle != null) {
			tvTitle.setText(msg);
			return true;
		}

		return false;
	}

	/**
	 * show or hide the left button which defined in the layout file
	 * @param isShow
	 */
	public void showBarButtonLeft(boolean isShow) {
		MPImageButton leftButtonWidget = getBarButtonLeft();

		if (leftButtonWidget != null) {
			if (isShow) {
				leftButtonWidget.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the button's space in the bar, unlike GONE.
				leftButtonWidget.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 *  show or hide the right button which defined in the layout file
	 * @param isShow
	 */
	public void showBarButtonRight(boolean isShow) {
		MPImageButton rightButtonWidget = getBarButtonRight();
		if (rightButtonWidget != null) {
			if (isShow) {
				rightButtonWidget.setVisibility(View.VISIBLE);
			}else {
				rightButtonWidget.setVisibility(View.INVISIBLE);
			}
		}	
	}

	
	protected void loginSucceed(){	
	}
	//设置cookie失效
	public void setCookieTimeOut(boolean isCookieTimeOut) {
		// Writes the shared static flag, so it affects whichever MPActivity resumes next, not only
		// this one.
		MPActivity.isCookieTimeOut = isCookieTimeOut;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before calling the hook, so each timeout triggers loginSucceed once.
		if (isCookieTimeOut) {
			isCookieTimeOut = false;
			loginSucceed();
		}
	}
	/**
	 * Replaces the left button's icon and click handler with a home icon that calls
	 * MPUtility.openW3m. Needs the bar panel, since the button is used without a null check.
	 */
	protected void showW3HomeButton(){
		showBarButtonLeft(true);
		MPImageButton w3Button = getBarButtonLeft();
		w3Button.setImageResource(CR.getDrawableId(MPActivity.this, "mjet_home"));
		w3Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MPUtility.openW3m(MPActivity.this);
			}
		});
	}

	protected void setNavigationBarVisiable(boolean navigationBarVisible) {
		this.navigationBarVisible = navigationBarVisible;
	}
}
