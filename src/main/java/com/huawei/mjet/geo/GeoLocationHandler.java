/*
 * Handler bound to the creating thread's Looper; the GeoLocation argument is unused.
 */
package com.huawei.mjet.geo;

import android.os.Handler;

final class GeoLocationHandler extends Handler{

	/**类的构造函数。
	 *
	 * @param  geoLocation 实例
	 */
	GeoLocationHandler(GeoLocation geoLocation)
    {
         super();
    }
}
