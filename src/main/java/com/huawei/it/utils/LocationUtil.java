/*
 * Starts the given location client; a one-line wrapper around its start call.
 */
package com.huawei.it.utils;

import com.baidu.location.LocationClient;

public class LocationUtil {

	public static void startLocation(LocationClient client) {
		client.start();
	}
}
