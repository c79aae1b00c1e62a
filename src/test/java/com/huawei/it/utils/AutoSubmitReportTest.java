/*
 * Checks that queued site counts are submitted in the background once the network returns. setUp
 * resets the fake server and stores two sites, each with one count row. After login, the tests
 * turn the network on and send the connectivity broadcast. They then poll the database until
 * IST-LTE-0001 reaches status 3 and IST-LTE-0042 reaches status 2. The upload record and the list
 * text are checked against those end states.
 */
package com.huawei.it.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CountSteps;
import com.huawei.it.sitecount.SiteListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoSubmitReportTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		// Both sites start with one count of item 04150101, so both list rows show as waiting.
		SiteDetail known = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 4);
		CountSteps.storeCount(known, "04150101", "", "25.0");
		SiteDetail unknown = CountSteps.storeSite("IST-LTE-0042", "181117ZZZZZ42", 0, 4);
		CountSteps.storeCount(unknown, "04150101", "", "3.0");
	}

	@Test
	public void reconnectingSubmitsEveryQueuedSiteInTheBackgroundAndTheListFollows() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		home.findViewById(R.id.main_site_count).performClick();
		SiteListActivity list = CountSteps.open(SiteListActivity.class, CountSteps.next(home));
		ListView rows = (ListView) list.findViewById(R.id.site_list_view);
		assertEquals("Submitting in background", state(rows, 0));
		assertEquals("Submitting in background", state(rows, 1));

		// Turning the network on is not enough by itself; the broadcast is what sets the queue
		// going.
		CountSteps.network(true);
		home.sendBroadcast(new Intent(MainActivity.CONNECTIVITY_CHANGE));
		// These are the end states the test waits for. The list below shows status 3 as Submitted
		// and status 2 as Submit failed.
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus() == 3
				&& CountSteps.db().querySiteList("IST-LTE-0042").get(0).getSiteStatus() == 2));

		// Only the first upload record is read, and its first site is IST-LTE-0001.
		JSONObject sent = new JSONObject(AppTestSupport.stored("siteCountReportUpload.jsonl").trim())
				.getJSONObject("siteCountReport").getJSONArray("Sites").getJSONObject(0);
		assertEquals("IST-LTE-0001", sent.getString("Site_ID"));
		// After that site was sent, 5 system item rows exist for the code it was stored with.
		assertEquals(5, CountSteps.db().querySystemItemDetailList("181117D1D1D76", 0, 10).size());
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are looked up by site ID rather than by index once the list has updated.
		assertEquals(" Submitted", state(rows, position(rows, "IST-LTE-0001")));
		assertEquals(" Submit failed", state(rows, position(rows, "IST-LTE-0042")));
	}

	@Test
	public void anExpiredSessionIsRenewedAndTheQueueGoesOn() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		// Sessions are expired before the queue runs, yet both sites reach the same end states.
		// The upload log holds one line, so renewing the session did not send the report twice.
		AppTestSupport.expireSessions();
		CountSteps.network(true);
		home.sendBroadcast(new Intent(MainActivity.CONNECTIVITY_CHANGE));
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus() == 3
				&& CountSteps.db().querySiteList("IST-LTE-0042").get(0).getSiteStatus() == 2));
		assertEquals(1, AppTestSupport.stored("siteCountReportUpload.jsonl").trim().split("\n").length);
	}

	private static int position(ListView rows, String siteId) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (((SiteDetail) rows.getItemAtPosition(i)).getSiteId().equals(siteId)) {
				return i;
			}
		}
		// A site missing from the list fails the test with its ID as the message.
		throw new AssertionError(siteId);
	}

	private static String state(ListView rows, int position) {
		// Runs pending main-thread work first, so getView renders the state text as it is now.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.site_list_item_state_text))
				.getText().toString();
	}
}
