/*
 * Tests MPUtility.geoLocation against Robolectric's LocationManager and a shadow Geocoder whose
 * answers come from a static list that each test sets. Each test logs in and turns the network
 * provider on. It then calls geoLocation with a delegate that appends to a thread-safe list,
 * usually simulates one fix, and waits for the first result. A success is a map with Latitude,
 * Longitude and, when the geocoder returns addresses, an Address key. A failure is the string
 * "fail".
 */
package com.huawei.mjet.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.utility.MPUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoLocationTest.DeviceGeocoder.class)
public class GeoLocationTest {

	/** The device's geocoder: answers every position with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so its value is shared by every test in this class loader. When it is null,
		 * getFromLocation returns null; otherwise a copy is returned, so changes to the returned
		 * list never reach this field.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses == null ? null : new ArrayList<>(addresses);
		}
	}

	/**
	 * Both callbacks append to one list, so a test can tell success (a HashMap) from failure
	 * ("fail") and can see how many results arrived.
	 */
	private static GeoLocationDelegate recorder(List<Object> results) {
		return new GeoLocationDelegate() {
			public void geoLocationSucceed(HashMap<String, Object> locationInfo) {
				results.add(locationInfo);
			}

			public void geoLocationFail() {
				results.add("fail");
			}
		};
	}

	/**
	 * Enables the network provider so that geoLocation has a provider to listen to. The manager is
	 * returned so the test can later push a fix through it.
	 */
	private static LocationManager networkOn(MainActivity home) {
		LocationManager manager = (LocationManager) home.getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return manager;
	}

	/**
	 * The fix is stamped with the current time, and the tests compare its latitude and longitude
	 * with delta 0 against the values in the result map.
	 */
	private static void simulateFix(LocationManager manager) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(41.0602);
		fix.setLongitude(28.9877);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	@Test
	public void aFixGivesLatitudeLongitudeAndAddress() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		LocationManager manager = networkOn(home);
		Address address = new Address(Locale.US);
		// The expected Address "Turkey, Istanbul, Sisli" is the country, admin area and feature
		// name joined with nothing added between them. The ", " separators therefore come from the
		// trailing text of the first two fields.
		address.setCountryName("Turkey, ");
		address.setAdminArea("Istanbul, ");
		address.setFeatureName("Sisli");
		DeviceGeocoder.addresses = Collections.singletonList(address);
		List<Object> results = new CopyOnWriteArrayList<>();
		MPUtility.geoLocation(home, recorder(results), null);
		simulateFix(manager);
		assertTrue(AppTestSupport.waitFor(() -> !results.isEmpty()));
		HashMap<?, ?> info = (HashMap<?, ?>) results.get(0);
		assertEquals(41.0602, (Double) info.get("Latitude"), 0);
		assertEquals(28.9877, (Double) info.get("Longitude"), 0);
		assertEquals("Turkey, Istanbul, Sisli", info.get("Address"));
	}

	@Test
	public void noFixWithinItsTriesIsAFailure() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		networkOn(home);
		List<Object> results = new CopyOnWriteArrayList<>();
		HashMap<String, Object> options = new HashMap<String, Object>();
		// With tryNum set to 0 and no simulated fix, the only result is one "fail", as the
		// comparison with "[fail]" requires.
		options.put("tryNum", 0);
		MPUtility.geoLocation(home, recorder(results), options);
		assertTrue(AppTestSupport.waitFor(() -> !results.isEmpty()));
		assertEquals("[fail]", results.toString());
	}

	@Test
	public void aFixTheGeocoderCannotNameStillGivesItsPosition() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		LocationManager manager = networkOn(home);
		// Null makes the shadow geocoder return null, so the result must keep the position but
		// have no Address key.
		DeviceGeocoder.addresses = null;
		List<Object> results = new CopyOnWriteArrayList<>();
		MPUtility.geoLocation(home, recorder(results), null);
		simulateFix(manager);
		assertTrue(AppTestSupport.waitFor(() -> !results.isEmpty()));
		// Puts back the default empty list before the assertions, so a failing assertion does not
		// leave null behind for later tests.
		DeviceGeocoder.addresses = Collections.emptyList();
		HashMap<?, ?> info = (HashMap<?, ?>) results.get(0);
		assertEquals(41.0602, (Double) info.get("Latitude"), 0);
		assertFalse(info.containsKey("Address"));
	}
}
