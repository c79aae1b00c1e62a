/*
 * Lets the user pick English, Turkish or Thai. onCreate marks the current choice with a check
 * image: the language saved through LanguageUtil if there is one, otherwise the device locale,
 * which is then saved and applied. The saved value is copied into tempLang. A tap sets language,
 * and changeLang either just finishes when it matches tempLang, or applies and saves the new code
 * before finishing. onDestroy calls updateAddress on the App object held in app.
 */
package com.huawei.it.configuration;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.App;
import com.huawei.it.utils.LanguageUtil;
import com.huawei.mjet.activity.MPActivity;

import java.util.Locale;

public class LanguageSettingActivity extends MPActivity implements View.OnClickListener
{
    private TextView language_english;

    private TextView language_tr;

    private TextView language_th;

    private String language;

    private ImageButton left_btn;

    private TextView center_text;

    App app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature has to come before content is set, which is why it runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setNavigationBarVisiable(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_language);
        app = (App) getApplication();
        initTopBar();
        language_english = (TextView) findViewById(R.id.setting_language_english);
        language_tr = (TextView) findViewById(R.id.setting_language_tr);
        language_th = (TextView) findViewById(R.id.setting_language_th);

        setListener();

        // With no saved language yet, setIc derives one from the locale and stores it. tempLang
        // stays empty in this case, so any later tap counts as a change.
        if (LanguageUtil.getLanguage(this) == null)
        {
            setIc();
        }
        else
        {
            language = LanguageUtil.getLanguage(this);
            if (language != null)
            {
                // Remembers the starting value so changeLang can tell a re-tap of the current
                // language from a real change.
                tempLang = language;
                if ("tr".equals(language))
                {
                    setTr();
                }
                else if ("th".equals(language))
                {
                    setTh();
                }
                else
                {
                    // Any saved value other than "tr" or "th" is shown as English.
                    setEnglish();
                }
            }
        }
    }

    void initTopBar()
    {
        View topview = findViewById(R.id.language_topbar_include);
        topview.setBackgroundResource(R.drawable.mjet_nav_bg_blue);
        left_btn = (ImageButton) topview.findViewById(R.id.topbar_left_btn);
        center_text = (TextView) topview.findViewById(R.id.topbar_center_text);
        center_text.setText(R.string.setting_language_title);
        left_btn.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				finish();	
			}
		});
    }

    private void setListener()
    {
        language_english.setOnClickListener(this);
        language_tr.setOnClickListener(this);
        language_th.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bar_button_left:
                finish();
                break;
            case R.id.setting_language_english:
                // Locale.ENGLISH.toString() yields "en", the same code setIc saves for English.
                language = Locale.ENGLISH.toString();
                break;
            case R.id.setting_language_tr:
                language = "tr";
                break;

            case R.id.setting_language_th:
                language = "th";
                break;
        }
        // Runs after every click. An unmatched id leaves language as it was, so changeLang does
        // nothing while it is null, or finishes the page if it still equals tempLang.
        changeLang();
    }

    private String tempLang = "";

    private void changeLang()
    {
        // A null or empty language means nothing was chosen, so the page stays open.
        if (language != null && !"".equals(language))
        {
            if (language.equals(tempLang))
            {
                finish();
            }
            else
            {
                // The system language is changed before the value is saved, and both use the same
                // code, for example "th".
                LanguageUtil.changeSystemLanguage(this, language);
                LanguageUtil.saveLanguage(this, language);
                finish();
            }

            
        }
    }

    /**
     * setTr, setTh and setEnglish each put the check image on one of the three rows and clear the
     * other two, so exactly one row looks selected.
     */
    private void setTr()
    {
        ((ImageView) findViewById(R.id.setting_iv_english)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.setting_iv_th)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.setting_iv_tr)).setImageResource(R.drawable.setting_language_checked);
    }
    private void setTh()
    {
        ((ImageView) findViewById(R.id.setting_iv_english)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.setting_iv_tr)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.setting_iv_th)).setImageResource(R.drawable.setting_language_checked);
    }

    private void setEnglish()
    {
        ((ImageView) findViewById(R.id.setting_iv_english)).setImageResource(R.drawable.setting_language_checked);
        ((ImageView) findViewById(R.id.setting_iv_tr)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.setting_iv_th)).setImageDrawable(null);
    }


    /**
     * The locale's language code picks the row. Anything other than "tr" or "th", say "de", falls
     * back to English and is stored as "en".
     */
    private void setIc()
    {
        Configuration config = getResources().getConfiguration();
        String lang = config.locale.getLanguage();
        if ("tr".equals(lang))
        {
            setTr();
        }
        else if ("th".equals(lang))
        {
            setTh();
        }
        else
        {
            setEnglish();
            lang = Locale.ENGLISH.toString();
        }
        LanguageUtil.saveLanguage(this, lang);
        LanguageUtil.changeSystemLanguage(this, lang);
    }

	@Override
	protected void onDestroy() {
		// Runs on every close, including after changeLang has saved a new language, and before
		// super.onDestroy.
		app.updateAddress();
		super.onDestroy();
	}
    
    
}
