/*
 * Main settings page built on MPSettingsActivity. Its rows for language, upgrade check and about,
 * and its logout button, are all routed through the shared listener bcl, which also handles the
 * top-bar back button. The "backCode" extra, 274 when absent, decides the page's mode. With 274
 * the logout button is hidden and leaving opens LoginActivity with the caller's "login_not_force"
 * flag; otherwise leaving sets RESULT_OK. onResume reapplies the saved language and sets every
 * label again, so texts are reloaded from resources when the user returns from
 * LanguageSettingActivity.
 */
package com.huawei.it.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.utils.LanguageUtil;
import com.huawei.mjet.activity.MPSettingsActivity;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.system.MPUpgradeTask;
import com.huawei.mjet.utility.MPUtility;

/**
 * 系统设置页面
 */
public class SettingActivity extends MPSettingsActivity
{

    private ImageButton left_btn;

    private TextView center_text;

    /**
     * Set to this activity in initView, and passed as the context to the upgrade, about and logout
     * overrides.
     */
    private Context mContext;

    private int backCode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Called before super.onCreate, as in LanguageSettingActivity.
        setNavigationBarVisiable(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_new_main);
        // The default of 274 means a page started without the extra behaves like the 274 case: no
        // logout button, and back opens LoginActivity.
        backCode = getIntent().getIntExtra("backCode", 274);
        initTopBar();
        initView();
    }

    void initTopBar()
    {
        View topview = findViewById(R.id.setting_topbar_include);
        topview.setBackgroundResource(R.drawable.mjet_nav_bg_blue);
        left_btn = (ImageButton) topview.findViewById(R.id.topbar_left_btn);
        center_text = (TextView) topview.findViewById(R.id.topbar_center_text);
        center_text.setText(R.string.setting_title);
        // The back button shares bcl, whose topbar_left_btn case mirrors the KEYCODE_BACK handling
        // in onKeyDown.
        left_btn.setOnClickListener(bcl);
    }

    @Override
    protected void onResume()
    {
        // Reapplies the stored language on each resume, before initLanguage re-reads the strings.
        if (LanguageUtil.getLanguage(this) != null)
        {
            LanguageUtil.changeSystemLanguage(this, LanguageUtil.getLanguage(this));
        }
        // Visibility is decided on every resume from the backCode captured in onCreate.
        if (backCode == 274)
        {
            findViewById(R.id.setting_logout_btn).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.setting_logout_btn).setVisibility(View.VISIBLE);
        }
        initLanguage();
        super.onResume();
    }

    private void initView()
    {
        mContext = this;
        findViewById(R.id.layout_language).setOnClickListener(bcl);
        findViewById(R.id.layout_update).setOnClickListener(bcl);
        findViewById(R.id.layout_about).setOnClickListener(bcl);
        findViewById(R.id.setting_logout_btn).setOnClickListener(bcl);
    }

    View.OnClickListener bcl = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.layout_language:
                    Intent languageIntent = new Intent(SettingActivity.this, LanguageSettingActivity.class);
                    languageIntent.putExtra("backCode", backCode);
                    startActivity(languageIntent);
                    break;
                case R.id.layout_update:
                    upgrade(mContext);
                    break;
                case R.id.layout_about:
                    openAbout(mContext);
                    break;
                case R.id.setting_logout_btn:
                    logout(mContext);
                    break;
                case R.id.topbar_left_btn:
                    if (backCode == 274)
                    {
                        Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                        intent.putExtra("login_not_force",getIntent().getBooleanExtra("login_not_force", false));
                        startActivity(intent);
                    }
                    else
                    {
                        // The caller receives RESULT_OK with an empty intent.
                        setResult(Activity.RESULT_OK, new Intent());
                    }
                    finish();
                    break;
            }
        }
    };

    /*
     * 初始化多语言
     */
    void initLanguage()
    {
        ((TextView) findViewById(R.id.setting_ic_language_text)).setText(R.string.setting_language);
        ((TextView) findViewById(R.id.layout_update_text)).setText(R.string.setting_upgrade);
        ((TextView) findViewById(R.id.layout_about_text)).setText(R.string.setting_about);
        ((TextView) findViewById(R.id.setting_logout_btn)).setText(R.string.setting_logout);
        // center_text is assigned in initTopBar, which onCreate calls before onResume can reach
        // this line.
        center_text.setText(R.string.setting_title);
    }

    /**
     * 监听返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (backCode == 274)
                {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("login_not_force",getIntent().getBooleanExtra("login_not_force", false));
                    startActivity(intent);
                }else{
                    setResult(Activity.RESULT_OK, new Intent());
                }
                finish();
                break;
        }
        // After finish the key is still passed to super, and its result is returned.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void logOutSuccessed()
    {
        // Only delegates to the base class. The logout dialog calls it after MPUtility.logout.
        super.logOutSuccessed();
    }

    /**
     * 打开关于窗口
     * 
     * @param ctx
     *            上下文对象
     */
    @Override
    protected void openAbout(Context ctx)
    {
        // The base implementation runs first, then AboutActivity is opened.
        super.openAbout(ctx);
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * 检查更新
     * 
     * @param ctx
     *            上下文对象
     */
    @Override
    protected void upgrade(Context ctx)
    {
        // The upgrade URL comes from ServiceUrl for this context and is handed to a new
        // MPUpgradeTask started with execute.
        String upgradeUrl = ServiceUrl.getUpgradeUrl(ctx);
        MPUpgradeTask upgrandTask = new MPUpgradeTask(ctx);
        upgrandTask.execute(upgradeUrl);
    }

    /**
     * 注销当前登录用户
     * 
     * @param ctx
     *            上下文对象
     */
    @Override
    protected void logout(Context ctx)
    {
        // Nothing is logged out until the positive button is pressed. The negative button has no
        // listener and only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx).setTitle(R.string.mjet_logout_title);
        dialog.setPositiveButton(R.string.mjet_alert_dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // On confirm the dialog closes and this page finishes. Only then do
                // MPUtility.logout and logOutSuccessed run, in that order.
                dialog.dismiss();
                finish();
                MPUtility.logout(SettingActivity.this);
                logOutSuccessed();
            }
        }).setNegativeButton(R.string.subcon_cancel, null).create().show();
    }
}
