/*
 * Reads and saves string and boolean values in one fixed private preferences file; a missing key
 * gives the default.
 */
package com.huawei.mjet.datastorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept for the non-uniportal mode, in a private preferences file of the app.
 */
public class MPShareStorage {

	/**
	 * Every call uses this one file, so values saved here are read back from the same place.
	 */
	private static final String FILE_NAME = "mjet_share_storage";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String read(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static boolean read(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void save(Context context, String key, String value) {
		// Commits synchronously on the calling thread.
		getPreferences(context).edit().putString(key, value).commit();
	}
}
