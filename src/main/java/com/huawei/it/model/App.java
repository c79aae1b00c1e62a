/*
 * Application object that holds process-wide state: the UI language, the latest coordinates and
 * their street address, the open activities, and a counter for notification ids. On startup it
 * applies the saved language and wires two location sources: a LocationClient with the inner
 * MyLocationListenner, and the platform GPS LocationManager with locationListener. Every fix from
 * either source overwrites the Latitude and Longitude strings and calls GetAddress. GetAddress
 * reverse-geocodes the point over HTTP on a new thread, stores the text in addrStr and posts
 * LOCATION_RESULT to whichever Handler was last given to setHandler. Activities register
 * themselves so they can later be finished in bulk or by screen type.
 */
package com.huawei.it.model;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.huawei.ces.R;
import com.huawei.it.subconcount.ViewReportAddFragment;
import com.huawei.it.subconcount.ViewReportConfirmFragment;
import com.huawei.it.subconcount.ViewReportHistoryFragment;
import com.huawei.it.utils.CrashHandler;
import com.huawei.it.utils.LanguageUtil;
import com.huawei.it.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application {

	/**
	 * Starts as "en" but is overwritten in onCreate and can become null when no language is saved,
	 * which is why every GetAddress caller falls back to "en".
	 */
	public String currentLanguageStr = "en";

	/**
	 * Stays an empty string until the first fix arrives, so an early updateAddress sends a query
	 * with blank coordinates.
	 */
	public String Latitude = "";
	public String Longitude = "";

	public String phoneNumber;
	public String username;

	/**
	 * Holds the localized loading text until a geocode succeeds, then the formatted address; it is
	 * written from GetAddress worker threads.
	 */
	public String addrStr;
	// 定位SDK的核心类
	public MyLocationListenner myListener = new MyLocationListenner();
	public LocationClient mLocationClient = null;

	private LocationManager lm;

	/**
	 * Notification id for the next showNotification call; the first one uses 1000, the next 1001,
	 * so earlier notifications are not replaced.
	 */
	public int notificationid = 1000;

	NotificationManager nm;

	/**
	 * Lock object and message target for LOCATION_RESULT; the default is created on the thread
	 * that constructs App.
	 */
	public Handler handler = new Handler();

	/**
	 * Index 0 is the most recently added activity.
	 */
	public List<Activity> listActivitys = new ArrayList<Activity>();

	public boolean isFinish = false;

	/**
	 * A null argument is ignored, so the previous handler keeps receiving location messages.
	 */
	public void setHandler(Handler mHandler) {
		if (mHandler != null) {
			synchronized (handler) {
				handler = mHandler;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		CrashHandler.getInstance().init(getApplicationContext());

		// LanguageUtil.getLanguage may return null here, in which case the system language is left
		// unchanged.
		currentLanguageStr = LanguageUtil.getLanguage(this);
		if (currentLanguageStr != null) {
			LogUtil.d("APP", "onCreate..........." + LanguageUtil.getLanguage(this));
			LanguageUtil.changeSystemLanguage(this, LanguageUtil.getLanguage(this));
		}
		// Shows the loading text until the first geocode result replaces it.
		addrStr = this.getString(R.string.app_location_loading);

		// 声明LocationClient类
		mLocationClient = new LocationClient(this);
		// 注册监听函数
		mLocationClient.registerLocationListener(myListener);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Asks for GPS updates at most every 1800000 ms (30 minutes) and after at least 5000
		// metres of movement; callbacks run on this thread's looper.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1800000, 5000, locationListener);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can reset the locale, so the saved language is applied again and
		// the placeholder is reloaded in that language; a resolved address is dropped until the
		// next geocode.
		if (LanguageUtil.getLanguage(this) != null) {
			LogUtil.d("APP", "onConfigurationChanged..........." + LanguageUtil.getLanguage(this));
			LanguageUtil.changeSystemLanguage(this, LanguageUtil.getLanguage(this));
			addrStr = this.getString(R.string.app_location_loading);
		}
	}

	public synchronized void addActivity(Activity activity) {
		if (!listActivitys.contains(activity)) {
			// Duplicates are skipped, and new activities go to the front of the list.
			listActivitys.add(0, activity);
		}
	}

	public synchronized void destoryAllActivity() {
		try {
			// finish() only requests closing, so entries are cleared from the list explicitly
			// afterwards.
			for (Activity activity : listActivitys) {
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
				}
			}
			listActivitys.clear();
		} catch (Exception e) {
		}
	}

	public synchronized void destorySubconActivity() {
		isFinish = false;
		for (Activity activity : listActivitys) {
			if (activity != null && !activity.isFinishing()) {
				// Only the three report screens are finished; their entries stay in listActivitys
				// until removeActivity is called for them.
				if (activity instanceof ViewReportConfirmFragment || activity instanceof ViewReportAddFragment
						|| activity instanceof ViewReportHistoryFragment) {
					activity.finish();
				}
			}
		}
	}

	public synchronized void removeActivity(Activity activity) {
		if (listActivitys.contains(activity)) {
			listActivitys.remove(activity);
		}
	}

	@Override
	public void onTerminate() {
		isFinish = false;
		destoryAllActivity();
		// nm is still null if showNotification never ran, and then there is nothing to cancel.
		if (nm != null) {
			nm.cancelAll();
		}
		super.onTerminate();
	}

	/**
	 * Keeps currentLanguageStr in line with the saved language, or "en" when none is saved. It
	 * then re-geocodes the last stored coordinates, which are still empty strings if no fix has
	 * arrived yet.
	 */
	public void updateAddress() {
		if (LanguageUtil.getLanguage(this) != null) {
			if (!LanguageUtil.getLanguage(this).equals(currentLanguageStr)) {
				currentLanguageStr = LanguageUtil.getLanguage(this);

			}

		} else {
			currentLanguageStr = "en";
		}
		// If addrStr still ends with one of three fixed suffixes, one of them "Locating...", it is
		// reloaded so the placeholder follows the current language.
		if (addrStr.endsWith("Locating...") || addrStr.endsWith("ตำแหน่ง") || addrStr.endsWith("Lokasyon...")) {
			addrStr = this.getString(R.string.app_location_loading);
		}
		GetAddress(Latitude, Longitude, currentLanguageStr == null ? "en" : currentLanguageStr);
	}

	/*** 定位SDK监听函数 ***/
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// String.valueOf gives the plain double text, for example 22.5431 becomes
				// "22.5431".
				Latitude = new StringBuilder(String.valueOf(location.getLatitude())).toString();
				Longitude = new StringBuilder(String.valueOf(location.getLongitude())).toString();
				GetAddress(Latitude, Longitude, currentLanguageStr == null ? "en" : currentLanguageStr);
				// LOCATION_RESULT is sent at once with the old addrStr, and again by GetAddress
				// when the address resolves, so each fix can produce two messages.
				synchronized (handler) {
					handler.sendEmptyMessage(AppConfig.LOCATION_RESULT);
				}
			}

		}

		/**
		 * Updates the coordinates and address like onReceiveLocation but posts no message
		 * directly; only the geocode result notifies the handler.
		 */
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation != null) {
				Latitude = new StringBuilder(String.valueOf(poiLocation.getLatitude())).toString();
				Longitude = new StringBuilder(String.valueOf(poiLocation.getLongitude())).toString();
				GetAddress(Latitude, Longitude, currentLanguageStr == null ? "en" : currentLanguageStr);

			}
		}

	}

	private LocationListener locationListener = new LocationListener() {

		// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			default:
				break;
			}
		}

		// Provider被enable时触发此函数，比如GPS被打开
		public void onProviderEnabled(String provider) {
			// Uses the provider's cached fix to geocode right away instead of waiting up to 30
			// minutes; it is null when the provider has none.
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				Latitude = new StringBuilder(String.valueOf(location.getLatitude())).toString();
				Longitude = new StringBuilder(String.valueOf(location.getLongitude())).toString();
				GetAddress(Latitude, Longitude, currentLanguageStr == null ? "en" : currentLanguageStr);

			}
		}

		// Provider被disable时触发此函数，比如GPS被关闭
		public void onProviderDisabled(String provider) {
		}

		// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		public void onLocationChanged(Location location) {
			if (location != null) {
				Latitude = new StringBuilder(String.valueOf(location.getLatitude())).toString();
				Longitude = new StringBuilder(String.valueOf(location.getLongitude())).toString();
				GetAddress(Latitude, Longitude, currentLanguageStr == null ? "en" : currentLanguageStr);

			}
		}
	};

	/**
	 * Each call starts its own thread with nothing cancelling older ones, so when calls overlap
	 * the one that finishes last decides addrStr. The parameters hide the fields of the same
	 * names, so the coordinates are fixed at call time.
	 */
	public void GetAddress(final String Latitude, final String Longitude, final String lang) {
		new Thread() {

			@Override
			public void run() {
				try {
					String getGoogleGps = lang;
					if (getGoogleGps == null) {
						getGoogleGps = "en";
					}
					// Builds a reverse-geocoding query from the coordinate strings and language,
					// for example latlng=22.5,114.0&language=en.
					String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&language=%s&sensor=true",
							Latitude, Longitude, getGoogleGps);
					HttpGet httpRequest = new HttpGet(url);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObject = new JSONObject(strResult);
						// Any status other than "OK" is only logged, so addrStr keeps its previous
						// text.
						if (jsonObject.get("status") == null || !jsonObject.get("status").equals("OK")) {
							LogUtil.d("GoogleGps", "Json is null");
						} else {
							JSONArray jsonArray = jsonObject.getJSONArray("results");
							// Only the first result's formatted_address is used.
							JSONObject obj = jsonArray.getJSONObject(0);
							addrStr = obj.get("formatted_address").toString();
							synchronized (handler) {
								handler.sendEmptyMessage(AppConfig.LOCATION_RESULT);
							}

							LogUtil.d("AddressGeocoderAsyncTask", "..." + jsonObject.toString());

						}
					} else {
						LogUtil.d("GoogleGps", "请求错误");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}

		}.start();
	}

	public void showNotification(String msg, SiteDetail siteDetail) {
		// The NotificationManager is fetched once and reused, and onTerminate cancels through it.
		if (nm == null)
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(), 0);

		// siteDetail must not be null; with site id "S123" and msg "uploaded" the text is "S123
		// uploaded".
		String message = siteDetail.getSiteId() + " " + msg;
		notification.icon = R.drawable.notification;
		notification.when = System.currentTimeMillis();
		notification.tickerText = message;
		// A 24-hour clock with no date, for example "09:05".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		// 获取当前时间
		String timeStr = sdf.format(new Date());
		RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.notification_layout);
		rv.setTextViewText(R.id.notification_msg, message);
		rv.setTextViewText(R.id.notification_time, timeStr);
		notification.contentView = rv;
		notification.contentIntent = contentIntent;
		notification.defaults = Notification.DEFAULT_SOUND;
		nm.notify(notificationid, notification);
		// Incremented only after notify succeeds; if notify throws, the id is reused.
		notificationid++;
	}
}
