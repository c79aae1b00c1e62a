package com.huawei.mjet.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.huawei.mjet.datastorage.MPFile;
import com.huawei.mjet.datastorage.MPPreferences;
import com.huawei.mjet.datastorage.MPShareStorage;
import com.huawei.mjet.encode.MPEncode;
import com.huawei.mjet.utility.MPUtility;
import com.huawei.mjet.zip.MPZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: Commons
 * @Description: Public static method used for building MJet framework.
 * 
 */
public class Commons {

	/**
	 * 
	 * @param source
	 *            source - source url
	 * @return String - path with extension
	 */
	public static String parUrl2Path(String source) {

		String path = "";

		try {

			// MD5 conversion plus the extension of the source
			path = MPEncode.getMD5Encrypt(source) + getExtension(source);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return path;
	}

	/**
	 * The extension of a URL's last path segment, with its dot, or "" when it has none. The host
	 * and the query are not taken.
	 */
	public static String getExtension(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		return dot >= 0 ? segment.substring(dot) : "";
	}

	/**
	 * get mobile file path
	 * 
	 * @param context
	 * @return path
	 */
	public static File getMobileFilePath(Context context) {

		// The root of all internal storages
		String dataPath = context.getApplicationInfo().dataDir + "/" + Contant.MOBILE_PATH;
		File path = new File(dataPath);
		if (!path.exists()) {

			path.mkdirs();
			// Only the owner can read and write; others may pass through to a file that is
			// shared, such as the cached video
			MPFile.chmodFile(path.getAbsolutePath(), "711");
		}
		return path;
	}

	/**
	 * get the version
	 * 
	 * @return version
	 */
	public static String getVersionValue(Context context) {

		String strVer = "";
		try {

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			strVer = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return strVer;
	}

	/**
	 * get language
	 * <p>
	 * en ch
	 * </p>
	 * 
	 * @param context
	 * @return language
	 */
	public static String getLanguage(Context context) {

		return MPPreferences.read(context, Contant.MJET_PREFERENCES, Contant.SYSTEM_LANUAGE, "en");
	}

	/**
	 * save language
	 * 
	 * @param context
	 * @param lang
	 *            "en", "cn"
	 */
	public static void saveLanguage(Context context, String lang) {

		MPPreferences.save(context, Contant.MJET_PREFERENCES, Contant.SYSTEM_LANUAGE, lang);
	}

	/**
	 * get SSO cookie
	 * 
	 * @return cookie
	 */
	public static String getSSOCookie(Context context) {

		CookieSyncManager.createInstance(context.getApplicationContext());

		CookieManager cookieManager = CookieManager.getInstance();

		String cookies = cookieManager.getCookie(MPUtility.getProxy(context));
		if (cookies == null) {

			cookies = "";
		}
		if (Commons.isUniportal(context)) {

			String filecookies = MPPreferences.read(context, Contant.MJET_PREFERENCES, Contant.SSO_COOKIE, "");
			if (cookies.equals("")) {

				cookies = filecookies;
			}
		} else {
			String filecookies = MPShareStorage.read(context, Contant.SSO_COOKIE, "");

			if (filecookies.equals("") && cookies.equals("")) {

				cookies = filecookies;
			} else {

				if (cookies.equals("")) {

					if (filecookies.indexOf(";") != -1) {

						String[] saveCookies = filecookies.split("[;]");
						CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context
								.getApplicationContext());
						cookieManager = CookieManager.getInstance();
						cookieSyncManager.startSync();

						for (String str : saveCookies) {

							String endStr = str + ";" + "Path=/;";
							cookieManager.setCookie(MPUtility.getProxy(context), endStr);
						}

						cookieSyncManager.stopSync();
					}

					cookies = filecookies;
				}
			}
		}

		return cookies;
	}

	/**
	 * Save SSO cookie
	 * <p>
	 * Key - "SET-COOKIE"
	 * </p>
	 * 
	 * @param context
	 * @param conn
	 */
	public static void saveSSOCookie(Context context, HttpURLConnection conn) {

		CookieSyncManager syncManager = CookieSyncManager.createInstance(context.getApplicationContext());

		CookieManager cookieManager = CookieManager.getInstance();
		syncManager.startSync();
		int count = 1;
		while (true) {

			String key = conn.getHeaderFieldKey(count);

			count++;

			if (key == null) {

				break;
			}
			if (key.equalsIgnoreCase("SET-COOKIE")) {

				String cookies = conn.getHeaderField(count - 1);

				cookieManager.setCookie(MPUtility.getProxy(context), cookies);
			}
		}
		syncManager.stopSync();
		persistSSOCookie(context);
	}

	/**
	 * Save SSO cookie
	 * <p>
	 * Key - "SET-COOKIE"
	 * </p>
	 * 
	 * @param context
	 * @param response
	 */
	public static void saveSSOCookie(Context context, HttpResponse response) {

		CookieSyncManager syncManager = CookieSyncManager.createInstance(context.getApplicationContext());

		CookieManager cookieManager = CookieManager.getInstance();
		syncManager.startSync();
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {

			String name = header.getName();
			if (name.equalsIgnoreCase("SET-COOKIE")) {

				String value = header.getValue();
				cookieManager.setCookie(MPUtility.getProxy(context), value);
			}
		}

		syncManager.stopSync();
		persistSSOCookie(context);
	}

	private static void persistSSOCookie(Context context) {

		if (Commons.isUniportal(context)) {

			MPPreferences.save(context, Contant.MJET_PREFERENCES, Contant.SSO_COOKIE,
					Commons.getSSOCookie(context));
		} else {

			MPShareStorage.save(context, Contant.SSO_COOKIE, Commons.getSSOCookie(context));
		}
	}

	/**
	 * Clean the old cookies
	 * 
	 * @param context
	 */
	public static void clearCookies(Context context) {

		CookieSyncManager syncManager = CookieSyncManager.createInstance(context.getApplicationContext());
		syncManager.startSync();
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeAllCookie();

		syncManager.stopSync();
	}

	/**
	 * Clean old cookies
	 * 
	 * @param isDeleteSavedCookie
	 *            - deleted file
	 */
	public static void clearCookies(Context context, boolean isDeleteSavedCookie) {

		clearCookies(context);
		// 清理文件
		if (isDeleteSavedCookie) {

			if (Commons.isUniportal(context)) {

				MPPreferences.save(context, Contant.MJET_PREFERENCES, Contant.SSO_COOKIE, "");
			} else {

				MPShareStorage.save(context, Contant.SSO_COOKIE, "");
			}
		}
	}

	/**
	 * is using open proxy
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isUseOpenProxy(Context context) {

		Boolean useOpenProxy = false;
		if (Commons.isUniportal(context)) {

			useOpenProxy = MPPreferences.read(context, Contant.MJET_PREFERENCES, "use_open_proxy",
					false);
		} else {

			useOpenProxy = MPShareStorage.read(context, "use_open_proxy", false);
		}

		return useOpenProxy;
	}

	/**
	 * Get Phone UID
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhoneUid(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = "";
		if (telephonyManager != null) {

			imei = telephonyManager.getDeviceId();
		}
		if (imei == null) {

			imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		if (imei != null && !imei.matches("^[A-Za-z0-9]+$")) {

			return null;
		}
		return imei;
	}

	/**
	 * If mobile device opened state network </p>
	 * Network status detection
	 * 
	 * @param context
	 * @return ture -> online false -> offline
	 */
	public static boolean getConnectivityIsAvailable(Context context) {

		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cManager != null) {

			NetworkInfo[] info = cManager.getAllNetworkInfo();
			for (int i = 0; i < info.length; i++) {

				if (NetworkInfo.State.CONNECTED == info[i].getState()) {

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Used to detect the network that is awake and prompted
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getAlertOfNetWork(Context context) {

		if (getConnectivityIsAvailable(context)) {

			return true;
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getText(CR.getStringsId(context, "mjet_network_alert")));
			builder.setPositiveButton(context.getText(CR.getStringsId(context, "mjet_colse")),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			return false;
		}
	}

	/**
	 * Judge whether the response headers mark the content as encrypted
	 * 
	 * @param headers
	 * @return
	 */
	public static boolean isResponseEncoded(Map<String, List<String>> headers) {

		boolean is_Encoded = Boolean.valueOf(false);

		List<String> encrypts = headers.get("encrypt");
		if (encrypts != null && encrypts.size() > 0) {

			String encrypt = encrypts.get(0);

			if (encrypt.equals("Encrypted 1.0")) {

				is_Encoded = true;
			} else {

				is_Encoded = false;
			}
		}

		return is_Encoded;
	}

	/**
	 * 
	 * @param context
	 * @param content
	 * @return JSONObject
	 */
	public static JSONObject parseResult(Context context, String content) {

		return parseResult(context, content, false);
	}

	/**
	 * 
	 * @param context
	 * @param content
	 * @param isOnlyAES
	 *            whether the content is encoded (AES and gzip)
	 * @return JSONObject
	 */
	public static JSONObject parseResult(Context context, String content, boolean isOnlyAES) {

		JSONObject json = null;

		if (isOnlyAES) {

			content = parseEncoded(context, content);
		}

		try {

			json = new JSONObject(content);
		} catch (Exception e) {

			LogTools.e(e.getClass().getSimpleName(), Log.getStackTraceString(e));

			String errMsg = "{\"errorInfo\":\"(4936)"
					+ context.getString(CR.getStringsId(context, "mjet_alertdialog_str_un"))
					+ "\"}";

			try {

				json = new JSONObject(errMsg);
			} catch (JSONException e1) {

				LogTools.e("--parseResult--", e1);
			}
		}
		return json;
	}

	/**
	 * Get json data by decoding
	 * 
	 * @param context
	 * @param content
	 * @return
	 */
	public static String parseEncoded(Context context, String content) {

		String jsonStr = null;

		String aesPad = getAESKey(context);

		try {

			byte[] gzip = MPEncode.getAESDecrypt(aesPad, content);
			jsonStr = MPZip.gzipDecompress(gzip);
		} catch (Exception e) {

			LogTools.e(e.getClass().getSimpleName(), Log.getStackTraceString(e));

			if (content == null) {

				content = "";
			}

			// fall back to the undecoded content
			jsonStr = content;
		}
		return jsonStr;
	}

	private static String aesKey = "";

	/**
	 * Get AES encrypted key
	 * 
	 * @param context
	 * @return
	 */
	public static String getAESKey(Context context) {

		// 先取内存里的，节省时间
		if ("".equals(aesKey)) {

			if (Commons.isUniportal(context)) {

				String aes = MPPreferences.read(context, Contant.MJET_PREFERENCES,
						Contant.AES_KEY_SHAREDPROFERENCES_NAME, "");

				aesKey = aes;
			} else {

				String aes = MPShareStorage.read(context, Contant.AES_KEY_SHAREDPROFERENCES_NAME,
						"");

				aesKey = aes;
			}
		}

		return aesKey;
	}

	/**
	 * 
	 * @param context
	 * @param value
	 */
	public static void saveAESKey(Context context, String value) {

		aesKey = value;

		if (Commons.isUniportal(context)) {

			MPPreferences.save(context, Contant.MJET_PREFERENCES,
					Contant.AES_KEY_SHAREDPROFERENCES_NAME, value);
		} else {

			MPShareStorage.save(context, Contant.AES_KEY_SHAREDPROFERENCES_NAME, value);
		}
	}

	/**
	 * Get app download address
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppUrl(Context context) {

		String appUrl = "";
		if (!Commons.isUniportal(context)) {

			appUrl = MPShareStorage.read(
					context,
					new StringBuilder().append(context.getPackageName()).append("_download")
							.toString(), "");
		} else {

			if (properties.get("update_url") != null) {

				appUrl = (String) properties.get("update_url");
			}
		}
		return appUrl;
	}

	/**
	 * Get W3 update address
	 * 
	 * @param context
	 * @return
	 */
	public static String getW3updateUrl(Context context) {

		return "http://weblink-test.example/m/client/W3workspace.apk";
	}

	/**
	 * Cancel the task if it is running
	 * 
	 * @param task
	 */
	public static void cancelAsyncTask(AsyncTask task) {

		if (task != null && AsyncTask.Status.RUNNING == task.getStatus()) {

			task.cancel(true);
		}
	}

	/**
	 * Get address modify password
	 * 
	 * @param context
	 * @return
	 */
	public static String getChangePwdrUrl(Context context) {

		String url = "";
		if (!isDebugMode(context)) {

			url = "https://uniportal.example/uniportal/modifyInfo.do?actionFlag=toModifyPassword";
		} else {

			url = "https://uniportal-beta.example/uniportal/modifyInfo.do?actionFlag=toModifyPassword";
		}
		return url;
	}

	private static Properties properties = null;

	/**
	 * Get each message from the configuration file
	 * 
	 * @param context
	 * @return
	 */
	public static Properties loadSystemConfig(Context context) {

		if (null == properties) {

			Properties prop = new Properties();
			AssetManager assetManager = context.getResources().getAssets();

			try {

				InputStream stream = assetManager.open("mjet.properties");
				prop.load(stream);
			} catch (IOException e) {

				e.printStackTrace();
			}
			properties = prop;
			return properties;
		} else
			return properties;
	}

	/**
	 * According to the key to get the configuration file
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public static Class getClassFromConfig(Context context, String key) {

		Properties prop = loadSystemConfig(context);
		Class<?> obj = null;
		if (prop.get(key) != null) {

			String value = (String) prop.getProperty(key);
			try {

				obj = Class.forName(value);
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}

		}
		return obj;
	}

	/**
	 * Get unified authentication key(isUniportal / edm_type)
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isUniportal(Context context) {

		Properties prop = loadSystemConfig(context);

		if (prop.get("mjet_type") != null) {

			String value = (String) prop.get("mjet_type");
			if ("uniportal".equals(value)) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Get mode EDM to about the unifying parameters
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isEDMUniportal(Context context) {

		Properties prop = loadSystemConfig(context);

		if (prop.get("edm_type") == null || prop.get("edm_type").equals("uniportal")) {

			return true;
		}

		return false;
	}

	/**
	 * Get debug_mode
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isDebugMode(Context context) {

		Properties prop = loadSystemConfig(context);

		if (prop.get("debug_mode") != null && prop.get("debug_mode").equals("true")) {

			return true;
		}

		return false;
	}

	/**
	 * Get the theme style
	 * 
	 * @param context
	 * @return
	 */
	public static String getThemeName(Context context) {

		Properties prop = loadSystemConfig(context);
		if (prop.get("theme_name") != null) {

			return prop.getProperty("theme_name").toLowerCase();
		}
		return "red";
	}

	/**
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static int getThemeResourceId(Context context, String name) {

		String themeName = getThemeName(context);
		return CR.getDrawableId(context, name + '_' + themeName);
	}

	/**
	 * 
	 * @param know
	 * @return
	 */
	public static String getKnow(String know) {

		know += "JW/eTrT8Hrx/fUvPcgeCoGqP8czJkFy2/XtDfWzaQJ1crPZTU/jGPPUIYeG7bWM61UHsMvDFos8F/RJhnreYML52MwRE55aD8AC0UOs0UxGBtT0ByG874qM8nOanN2Homy/hsJjj/HzQZuQ/vWUQIDAQAB";
		return know;
	}

	/**
	 * Attachment directory (used to store downloaded attachments)
	 * 
	 * @param context
	 * @return
	 */
	public static File getAppAttachmentPath(Context context) {

		// The root of all internal storages
		String dataPath = context.getApplicationInfo().dataDir + File.separator
				+ Contant.STORE_ZIP_PATH + File.separator + Contant.ATTACHMENT_PATH;
		File path = new File(dataPath);
		if (!path.exists()) {

			path.mkdirs();
			// Only the owner can read and write; others may pass through to a downloaded file
			String dataPath2 = context.getApplicationInfo().dataDir + File.separator
					+ Contant.STORE_ZIP_PATH + File.separator;
			MPFile.chmodFile(dataPath2, "711");
			MPFile.chmodFile(dataPath2 + Contant.ATTACHMENT_PATH, "711");
		}
		return path;
	}

	/**
	 * @param params
	 * @param name
	 * @return value
	 */
	public static String getParamValueOfUrl(String params, String name) {

		String value = "";

		try {

			String[] strs = params.split("\\x3F");
			if (strs.length > 1) {

				params = strs[1];

				String[] param = params.split("\\x26");

				for (String keyvalue : param) {

					String[] str = keyvalue.split("\\x3D");

					if (str.length > 1) {

						String keyname = str[0];

						if (keyname.equalsIgnoreCase(name)) {

							value = str[1];
							return value;
						}
					}
				}
			}
		} catch (Exception e) {

			value = "";
		}
		return value;
	}

	/**
	 * Whether crash reports are sent for the given key
	 * 
	 * @param context
	 * @param title
	 * @return
	 */
	public static boolean isSendCrash(Context context, String title) {

		SharedPreferences sp = context.getSharedPreferences(Contant.MJET_PREFERENCES,
				Context.MODE_PRIVATE);
		boolean flag = sp.getBoolean(title, true);
		return flag;
	}

	/**
	 * Get the contents of the file w3_crash_log
	 * 
	 * @param context
	 * @return
	 */
	public static String getCrashLog(Context context) {

		String msg = getCrashFileString(Contant.CRASH_LOG_FILE_NAME, context);
		if (null == msg)
			msg = "";
		return msg;
	}

	/**
	 * Store files to persist
	 * 
	 * @param dataContent
	 * @param fileName
	 * @param context
	 */
	public static void saveCrashFile(Object dataContent, String fileName, Context context) {

		String filename = "cache.hw";
		if (null == fileName || "".equals(fileName)) {

			filename = "cache.hw";
		} else {

			filename = fileName + ".hw";
		}

		MPFile.writeObject(filename, dataContent, context);
	}

	/**
	 * Read the information from the persist file
	 * 
	 * @param fileName
	 * @param context
	 * @return
	 */
	public static String getCrashFileString(String fileName, Context context) {

		String filename = "cache.hw";
		if (null == fileName || "".equals(fileName)) {

			filename = "cache.hw";
		} else {

			filename = fileName + ".hw";
		}

		return (String) MPFile.readObject(filename, context);
	}

	/**
	 * MJet version
	 * 
	 * @return MJet version
	 */
	public static String getMjetVersion() {

		return "0.7";
	}

	/**
	 * display density independent pixel conversion
	 * 
	 * @param context
	 * @param dpValue
	 * @return int value
	 */
	public static int dip2px(final Context context, final float dpValue) {

		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Sp to px
	 * 
	 * @param context
	 * @param spValue
	 * @return
	 */
	public static int sp2px(Context context, float spValue) {

		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * px to sp
	 * 
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2sp(Context context, float pxValue) {

		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	/**
	 * Gets the status bar height
	 * 
	 * @return StatusHeight
	 */
	public static int getStatusHeight(Activity activity) {

		int statusHeight = 0;
		Rect visibleRect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
		statusHeight = visibleRect.top;
		if (0 == statusHeight) {

			Class<?> dimenClass;
			try {

				dimenClass = Class.forName("com.android.internal.R$dimen");

				Object dimenInstance = dimenClass.newInstance();

				int statusBarHeightId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance)
						.toString());
				statusHeight = activity.getResources().getDimensionPixelSize(statusBarHeightId);
			} catch (Exception e) {

				LogTools.e("getStatusHeight", e);
			}
		}
		return statusHeight;
	}

}
