/*
 * Settings menu screen that routes taps on its rows to overridable actions: feedback, about,
 * custom settings, logout and upgrade. A "fromLogin" boolean extra hides the logout row. Feedback
 * opens MPFeedbackActivity, upgrade starts an MPUpgradeTask on the upgrade URL, and logout asks
 * for confirmation first. The about and custom-setting actions and the post-logout hook are empty
 * here for subclasses to fill in.
 */
package com.huawei.mjet.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.system.MPUpgradeTask;
import com.huawei.mjet.utility.MPUtility;

public class MPSettingsActivity extends MPActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(CR.getLayoutId(this, "mjet_settings"));
        Bundle extraData = getIntent().getExtras();
        boolean fromLogin = false;
        // Without extras, fromLogin stays false and the logout row is shown.
        if(extraData != null && !extraData.isEmpty()){
        	fromLogin = extraData.getBoolean("fromLogin");
        }

		findViewById(CR.getIdId(this, "more_setting")).setOnClickListener(this);
		findViewById(CR.getIdId(this, "more_feedback")).setOnClickListener(this);
		findViewById(CR.getIdId(this, "more_about")).setOnClickListener(this);
		View logoutView = findViewById(CR.getIdId(this, "more_logout"));
		logoutView.setOnClickListener(this);
		findViewById(CR.getIdId(this, "more_update")).setOnClickListener(this);
		if (fromLogin) {
			logoutView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click and compared in turn; a view that matches none of
		// the five does nothing.
		if (v.getId() == CR.getIdId(this, "more_setting")) {
			openCustomSetting(this);
		} else if (v.getId() == CR.getIdId(this, "more_feedback")) {
			openFeedback(this);
		} else if (v.getId() == CR.getIdId(this, "more_about")) {
			openAbout(this);
		} else if (v.getId() == CR.getIdId(this, "more_logout")) {
			logout(this);
		} else if (v.getId() == CR.getIdId(this, "more_update")) {
			upgrade(this);
		} 
	}
	
	
	protected void exitSystem(final Context context){	
		final MPSettingsActivity activity = this;
		new AlertDialog.Builder(context)
		.setTitle(CR.getStringsId(context, "mjet_exitsystem_title"))
		.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				System.exit(0);
				ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				am.killBackgroundProcesses(activity.getApplication().getPackageName());
			}
		})
		.setNegativeButton(CR.getStringsId(context, "mjet_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).create().show();
	}
	
	protected void logout(final Context context) {
		final MPSettingsActivity activity = this;
		new AlertDialog.Builder(context)
		.setTitle(CR.getStringsId(context, "mjet_logout_title"))
        .setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	// Finishes the screen, logs out through MPUtility, then calls the logOutSuccessed
            	// hook, which is empty in this class.
            	activity.finish();
            	MPUtility.logout(activity);
				activity.logOutSuccessed();
            }
        })
		.setNegativeButton(CR.getStringsId(context, "mjet_cancel"), null).create().show();
	}
	
	protected void logOutSuccessed() {		
	}	
	
	/**
	 * Empty here, so the about row does nothing unless a subclass overrides this.
	 */
	protected void openAbout(Context context) {
		
	}

	/**
	 * Likewise empty, so the custom-setting row needs a subclass override to do anything.
	 */
	protected void openCustomSetting(Context context){
		
	}
	
	protected void upgrade(Context context) {
		// Each tap starts a new upgrade task with the URL from ServiceUrl.
		String apkUrl = ServiceUrl.getUpgradeUrl(context);
		MPUpgradeTask upgradeTask = new MPUpgradeTask(context);
		upgradeTask.execute(apkUrl);
	}

	protected void openFeedback(Context context) {
		// The intent is built from this activity but started through the given context; onClick
		// passes this activity itself.
		Intent intent = new Intent(MPSettingsActivity.this, MPFeedbackActivity.class);
		context.startActivity(intent);
	}
}
