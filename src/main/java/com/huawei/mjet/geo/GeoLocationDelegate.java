package com.huawei.mjet.geo;

import java.util.HashMap;

/**
 * 定位成功与失败之后的处理接口
 */
public interface GeoLocationDelegate {
	/*定位成功*/
	public void geoLocationSucceed(HashMap<String, Object> locationInfo);
	/*失败*/
	public void geoLocationFail();
}
