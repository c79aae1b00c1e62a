/*
 * Shows the app's about screen. onCreate inflates the layout, sets up the blue top bar and reads
 * the package's version info. One onClick then handles the version button, the introduction entry
 * and the top-bar back button. versionName is read once in onCreate and kept in a field for the
 * toast.
 */
package com.huawei.it.configuration;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.mjet.activity.MPActivity;

public class AboutActivity extends MPActivity implements View.OnClickListener
{
	private ImageButton left_btn;
	private TextView center_text;
	
	/**
	 * Stays empty if the package lookup fails, so the toast then shows an empty string.
	 */
	private String versionName = "";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setNavigationBarVisiable(false);
		setContentView(R.layout.setting_about);
		initTopBar();
		
		findViewById(R.id.setting_about_btn).setOnClickListener(this);
		findViewById(R.id.setting_about_intro).setOnClickListener(this);
		// Fallback used when the lookup throws, so the label then reads "1.0". A versionCode of 12
		// would read "12.0".
		int versionCode = 1;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.setting_about_version)).setText(versionCode + ".0");
	}
	
	void initTopBar()
	{
		View topview = findViewById(R.id.about_topbar_include);
		topview.setBackgroundResource(R.drawable.mjet_nav_bg_blue);
        left_btn = (ImageButton) topview.findViewById(R.id.topbar_left_btn);
        center_text = (TextView) topview.findViewById(R.id.topbar_center_text);
        center_text.setText(R.string.setting_about_title);
        left_btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.setting_about_btn:
				Toast.makeText(this, versionName, Toast.LENGTH_SHORT).show();
				break;
			case R.id.setting_about_intro:
				// Started without extras, so FeaturesActivity reads its backCode as 0 and its back
				// button only finishes.
				Intent intent = new Intent(this, FeaturesActivity.class);
				startActivity(intent);
				break;
			case R.id.topbar_left_btn:
				finish();
				break;
		}
		
	}
}
