package com.huawei.it.utils;

import android.content.Context;

import com.huawei.mjet.utility.MPUtility;

/**
 * changeSystemLanguage comes from MPUtility. The chosen language is kept under its own key: the
 * framework's "system_lanuage" defaults to "en" and is overwritten while the login page is shown.
 */
public class LanguageUtil extends MPUtility {

	private static final String PREFS_NAME = "app_language";
	private static final String KEY_LANGUAGE = "language";

	public static String getLanguage(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
	}

	public static void saveLanguage(Context context, String lang) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, lang).commit();
	}
}
