/*
 * Finds the device position once and reports it through a GeoLocationDelegate. getCurrentLocation
 * picks a provider and registers GeoLocationListener. It then starts a worker thread that polls
 * until the listener has flagged a fix or the retries run out. The worker fills locationInfo with
 * coordinates and a geocoded address, then posts success or failure through the handler. The
 * listener and worker share the location and locationUpdated fields.
 */
package com.huawei.mjet.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.widget.Toast;

import com.huawei.mjet.common.LogTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Location Manager
 */
public class GeoLocation {

	private Context context;
	/**
	 * Receives the result; when null the worker still polls but posts nothing.
	 */
	GeoLocationDelegate delegate;
	/**
	 * Only the "tryNum" key is read, as an Integer retry limit; a null map or missing key means 3.
	 */
	HashMap<String, Object> options;
	
	
	public GeoLocation(Context context,GeoLocationDelegate delegate,HashMap<String, Object> options) {
		super();

		this.context = context;
		this.delegate = delegate;
		this.options = options;
	}

	String provider;
	Location location = null;
	/**
	 * The handler binds to the Looper of the thread constructing GeoLocation, so delegate
	 * callbacks run on that thread, which must have a Looper.
	 */
	Handler handler = new GeoLocationHandler(this);
	boolean locationResolved = false;  

	/**
	 * 取到的位置信息，在此线程中张贴
	 */
	HashMap<String, Object> locationInfo = null;

	/**
	 * 是否有更新位置
	 */
	boolean locationUpdated = false;
	
	/**
	 * Writes each new fix into location and sets locationUpdated, which the polling loop waits
	 * for.
	 */
	LocationListener locationListener = new GeoLocationListener(this) ;

	/**
	 * location tool
	 */
	public void getCurrentLocation() {
		// 获取location服务
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// 供解析地址使用
		Geocoder coder = new Geocoder(context);
		boolean network = false;
		// 获取所有可用的位置提供器
		List<String> providers = locationManager.getProviders(true);

		for (String provider : providers) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				this.provider = LocationManager.GPS_PROVIDER;
			}
			if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				this.provider = LocationManager.NETWORK_PROVIDER;
				network = true;
			}

		}
		// Network wins whenever it is enabled, whatever order the providers come in; GPS is used
		// only when network is absent.
		if (network) {
			this.provider = LocationManager.NETWORK_PROVIDER;
		}

		// 获取当前位置信息
		if (provider != null && LocationManager.NETWORK_PROVIDER.equals(provider)) {
			// access network
			// 获取最新的它的一个位置信息
			location = locationManager.getLastKnownLocation(provider);
			locationManager.requestLocationUpdates(provider, 300, 0, locationListener );
		} else if (provider != null && LocationManager.GPS_PROVIDER.equals(provider)) {
			// 获取最新的它的一个位置信息
			location = locationManager.getLastKnownLocation(provider);
			locationManager.requestLocationUpdates(provider, 300, 0, locationListener );
		} else {

			// With no usable provider the method ends here without any delegate callback.
			Toast.makeText(context, "当前没有可用的网络或者使用网络定位开关未打工或者GPS没有打开", 500).show();
			return;
		}

		// 轮询位置，结果通过handler回调delegate
		Thread thread = new Thread() {
			private final LocationManager manager = locationManager;
			private final Geocoder geocoder = coder;

			public final void run() {
				Integer retries = options == null ? null : (Integer)options.get("tryNum");
				// 默认尝试3次
				int maxRetries  = retries == null ? 3 : (int) retries;
				// With the default of 3, the loop sleeps at most three times, about 9 seconds, and
				// gives up on the fourth miss.
				int retry = 0;
				do {
					// 取得最近的位置信息
					location = manager.getLastKnownLocation(provider);
					// A fix counts only after the listener has fired at least once; a cached
					// last-known location alone keeps the loop waiting.
					if (location == null || !locationUpdated) {
						retry++;
						// 尝试超过最大次数
						if (retry > maxRetries) {
							manager.removeUpdates(locationListener);
							break;
						}

						try {
							// 睡眠3秒
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						continue;
					}
					// 获取到，移除
					manager.removeUpdates(locationListener);

					break;
				} while (true);
				if (location != null) {
					locationInfo = new HashMap<String, Object>();
					LogTools.d("location","---------------"+location.getLatitude());
					// 存放Latitude信息
					locationInfo.put("Latitude", location.getLatitude());
					// 存放Longitude信息
					locationInfo.put("Longitude", location.getLongitude());

					// 获取Address信息
					try {
								double latitude = location.getLatitude();
								double longiture = location.getLongitude();
								//根据经纬度，位置信息
								List<Address> addList = geocoder.getFromLocation(latitude, longiture, 2);

								// Each address overwrites the "Address" key, so with two results
								// the second one is kept.
								for (int i=0;addList != null && i<addList.size();i++) {

									Address add = addList.get(i);
									//存放Address信息
									locationInfo.put("Address", add.getCountryName()+add.getAdminArea() + add.getFeatureName() );
								}

					} catch (IOException e) {}
				}
				// locationInfo is non-null only if a fix was found; if geocoding throws
				// IOException it still holds the coordinates.
				if (locationInfo != null && delegate != null) {
					locationResolved = true;
					handler.post(new Runnable() {

						public final void run() {
							delegate.geoLocationSucceed(locationInfo);
						}
					});
				}
				if (!locationResolved && delegate != null)
					handler.post(new Runnable() {

						public final void run() {
							delegate.geoLocationFail();
						}
					});
			}

		};
		thread.start();

	}

}
