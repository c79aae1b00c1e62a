/*
 * Receives provider callbacks for a GeoLocation. Each new fix is written into its location field
 * and locationUpdated is set, which ends the polling loop. The provider status callbacks only log.
 */
package com.huawei.mjet.geo;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.huawei.mjet.common.LogTools;

final class GeoLocationListener implements LocationListener {

	/**
	 * The GeoLocation whose shared fields this listener updates.
	 */
	private GeoLocation location ;

	/**
	 * 构造函数。 <br />	
	 * 
	 * @param geoLocation 实例 <br />	
	 * 
	 */
	GeoLocationListener(GeoLocation geoLocation) {
		this.location = geoLocation;
	}

	public final void onLocationChanged(Location loc) {
		//当前坐标改变，记录新位置
		this.location.location = loc;
		// Without this flag the polling thread treats any location as stale and keeps retrying.
		this.location.locationUpdated = true;
		LogTools.d("Location","onLocationChanged");
		LogTools.d("Location","onLocationChanged Latitude"+loc.getLatitude());
		LogTools.d("Location","onLocationChanged location"+loc.getLongitude());
	}

	/**
	 * 位置提供者失效时调用。
	 */
	public final void onProviderDisabled(String provider) {
		LogTools.d("Location","onProviderDisabled");
	}

	/**
	 * 位置提供者打开时调用。
	 */
	public final void onProviderEnabled(String provider) {
		LogTools.d("Location","onProviderEnabled");
	}

	/**
	 * 定位提供者状态更新时调用。
	 */
	public final void onStatusChanged(String provider, int status, Bundle bundle) {
		LogTools.d("Location","onStatusChanged");
	}

}
