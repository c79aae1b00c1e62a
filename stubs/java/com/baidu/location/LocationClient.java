// Stand-in for the Baidu location SDK: takes fixes from Android's LocationManager (network
// provider when enabled, else GPS) and hands each one to the registered listeners. A second
// start() only replaces the request, as the same relay listener is used.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	private final LocationListener relay = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude());
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(bdLocation);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		locationManager.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
	}

	public void stop() {
		locationManager.removeUpdates(relay);
	}
}
