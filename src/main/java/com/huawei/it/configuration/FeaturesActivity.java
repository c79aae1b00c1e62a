/*
 * Shows the features introduction page with a themed top bar, where the top-bar back button and
 * the hardware back key run the same logic. Both check the "backCode" extra of the starting
 * intent. When it equals 274, a LoginActivity is started first, passing on the caller's
 * "login_not_force" flag (false if absent). The page then finishes.
 */
package com.huawei.it.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.main.LoginActivity;
import com.huawei.mjet.common.Commons;

public class FeaturesActivity extends Activity
{
    private ImageButton left_btn;
    private TextView center_text;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_features);
        initTopBar();
    }

    void initTopBar()
    {
        View topview = findViewById(R.id.features_topbar_include);
        // The background comes from Commons.getThemeResourceId, looked up by the name
        // "mjet_nav_bg", unlike the other settings pages, which use a fixed blue drawable.
        topview.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_nav_bg"));
        left_btn = (ImageButton) topview.findViewById(R.id.topbar_left_btn);
        center_text = (TextView) topview.findViewById(R.id.topbar_center_text);
        center_text.setText(R.string.setting_features_title);
        left_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A missing extra reads as 0, so a page started without it just closes.
                if (getIntent().getIntExtra("backCode", 0) == 274)
                {
                    startActivity(new Intent(FeaturesActivity.this, LoginActivity.class).putExtra("login_not_force", getIntent().getBooleanExtra("login_not_force", false)));
                }
                finish();
            }
        });
    }

    /**
     * 处理按键监听接口
     * 
     * @param keyCode
     *            返回键的键码值
     * @param event
     *            按键事件对象
     * @return true表示按键事件不会继续向下传递，系统不会处理相关按键对应事件，开发者自行处理；false表示由系统处理该按键对应事件。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (getIntent().getIntExtra("backCode", 0) == 274)
                {
                    startActivity(new Intent(this, LoginActivity.class).putExtra("login_not_force", getIntent().getBooleanExtra("login_not_force", false)));
                }
                finish();
                break;
        }
        // The super call still runs after finish, and its return value is what this method
        // returns.
        return super.onKeyDown(keyCode, event);
    }
}
