/*
 * Checks how the application object handles location fixes and notifications under Robolectric,
 * after each test resets the test server. The location test installs a main-looper handler that
 * records each message's what, feeds one simulated GPS fix and waits until the address text and
 * three messages arrive. The notification test posts two notifications for one site and checks
 * their text, icon, ids and removal on terminate.
 */
package com.huawei.it.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	/**
	 * Builds a fix for the given provider, stamped with the current time.
	 */
	private static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void locationFixesSetTheCoordinatesAndTheAddress() {
		AppTestSupport.login(AppTestSupport.HW_USER);
		App app = (App) RuntimeEnvironment.getApplication();
		List<Integer> messages = new ArrayList<>();
		app.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// reaches both the Baidu client the home page started and the app's own GPS listener
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.0602, 28.9877));
		// waitFor polls until both the resolved address and exactly three handler messages are in.
		assertTrue(AppTestSupport.waitFor(() -> "Buyukdere Ave. 12, Sisli, Istanbul, Turkey".equals(app.addrStr)
				&& messages.size() == 3));
		// Coordinates are kept as strings printed from the fix's doubles.
		assertEquals("41.0602", app.Latitude);
		assertEquals("28.9877", app.Longitude);
		assertEquals("[833, 833, 833]", messages.toString());
	}

	@Test
	public void notificationsShowTheSiteAndStack() {
		AppTestSupport.login(AppTestSupport.HW_USER);
		App app = (App) RuntimeEnvironment.getApplication();
		SiteDetail site = new SiteDetail();
		site.setSiteId("IST-LTE-0001");
		app.showNotification("report submitted", site);
		app.showNotification("DN signed", site);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, nm.size());
		// Ids count up from 1000: the first notification gets 1000 and the second 1001.
		Notification first = nm.getNotification(1000);
		assertEquals("IST-LTE-0001 report submitted", first.tickerText.toString());
		assertEquals(R.drawable.notification, first.icon);
		// The message is also set in the custom content view, inflated here against the app.
		TextView msg = (TextView) first.contentView.apply(app, null).findViewById(R.id.notification_msg);
		assertEquals("IST-LTE-0001 report submitted", msg.getText().toString());
		assertEquals("IST-LTE-0001 DN signed", nm.getNotification(1001).tickerText.toString());
		// Terminating the app cancels every notification it posted, leaving the manager empty.
		app.onTerminate();
		assertEquals(0, nm.size());
	}
}
