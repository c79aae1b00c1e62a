/*
 * Typed read and save helpers over a private SharedPreferences file named by the caller. Reads
 * give defValue when the key is absent; reading a key stored under another type throws
 * ClassCastException.
 */
package com.huawei.mjet.datastorage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain SharedPreferences named by the file argument; values are stored as given.
 */
public class MPPreferences {

	private static SharedPreferences getPreferences(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static String read(Context context, String file, String key, String defValue) {
		return getPreferences(context, file).getString(key, defValue);
	}

	public static boolean read(Context context, String file, String key, boolean defValue) {
		return getPreferences(context, file).getBoolean(key, defValue);
	}

	public static long read(Context context, String file, String key, long defValue) {
		return getPreferences(context, file).getLong(key, defValue);
	}

	/**
	 * A null value removes the key.
	 */
	public static void save(Context context, String file, String key, String value) {
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		getPreferences(context, file).edit().putString(key, value).commit();
	}

	public static void save(Context context, String file, String key, boolean value) {
		getPreferences(context, file).edit().putBoolean(key, value).commit();
	}

	public static void save(Context context, String file, String key, long value) {
		getPreferences(context, file).edit().putLong(key, value).commit();
	}
}
