/*
 * Tests the usage-event pipeline. MPUtility.meapLog adds rows that InsightManager.countForItems
 * counts, and MPUtility.sendMeapLog asks for InsightSyncService, which the test builds from the
 * recorded intent and runs. With a network, the rows are sent to the server and removed. With
 * mobile and Wi-Fi both reported as disconnected, the service stops itself, keeps every row and
 * sends nothing.
 */
package com.huawei.mjet.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.utility.MPUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InsightSyncServiceTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	/** Creates the sync service that sendMeapLog asked for, as the system would. */
	private static ServiceController<InsightSyncService> requestedSync() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(InsightSyncService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(InsightSyncService.class, started).create();
	}

	@Test
	public void usageEventsAreRecordedAndSyncedToTheServer() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		InsightManager insight = InsightManager.getInstance(home);
		// Reads the count first because earlier rows may already exist. The later assertion checks
		// that the two meapLog calls add exactly two.
		long before = insight.countForItems();
		MPUtility.meapLog(home, "open site count");
		MPUtility.meapLog(home, "insight_run_time,1418650000000,35");
		assertEquals(before + 2, insight.countForItems());
		MPUtility.sendMeapLog(home);
		requestedSync().startCommand(0, 1);
		assertTrue(AppTestSupport.waitFor(() -> insight.countForItems() == 0));
		String log = AppTestSupport.stored("insight.log");
		// The plain event is sent form-encoded as the section, with spaces turned into "+". The
		// "insight_run_time,<start>,<time>" event is sent with section "///" and its two numbers
		// as the starttime and time parameters (1418650000000 and 35).
		assertTrue(log, log.contains("muid=hw_engineer&section=open+site+count&cb="));
		assertTrue(log, log.contains("muid=hw_engineer&section=///&starttime=1418650000000&time=35&cb="));
	}

	@Test
	public void eventsStayStoredWhileTheServerCannotBeReached() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		InsightManager insight = InsightManager.getInstance(home);
		MPUtility.meapLog(home, "scan barcode");
		long count = insight.countForItems();
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Marks both connection types DISCONNECTED, so the service sees no connected network of
		// either kind.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					false, NetworkInfo.State.DISCONNECTED));
		}
		MPUtility.sendMeapLog(home);
		ServiceController<InsightSyncService> sync = requestedSync().startCommand(0, 1);
		// Waits for the service to stop itself. The unchanged count and the empty server log then
		// show that it gave up without sending.
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(sync.get()).isStoppedBySelf()));
		assertEquals(count, insight.countForItems());
		assertEquals("", AppTestSupport.stored("insight.log"));
	}
}
