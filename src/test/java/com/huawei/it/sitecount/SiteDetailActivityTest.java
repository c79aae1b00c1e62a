/*
 * Follows a site from download to its detail screen. The HW user types a site ID that matches two
 * sites, picks the second one from the list, and opens the count screen from the download screen's
 * next intent. The result tab's detail button starts SiteDetailActivity for a result. The test
 * builds that activity from the captured intent and checks the fields shown and how the back
 * button ends the screen.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.sitesign.SiteDownloadFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SiteDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
	}

	@Test
	public void theCountScreenShowsTheDetailsOfItsDownloadedSite() {
		SiteDownloadFragment download = CountSteps.open(SiteDownloadFragment.class,
				CountSteps.fromHome(AppTestSupport.HW_USER));
		((EditText) download.findViewById(R.id.query_site_id)).setText("IST-LTE-0002");
		// For this ID the server returns more than one site, so the screen shows a pick list
		// rather than moving on at once; the wait covers that background lookup.
		download.findViewById(R.id.btn_download).performClick();
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.pickList() != null));
		ListView sites = CountSteps.pickList();
		// Row 1 is the second match; every field asserted below belongs to this record and not to
		// row 0.
		sites.performItemClick(sites.getAdapter().getView(1, null, sites), 1, 1);
		SiteCountActivity count = CountSteps.open(SiteCountActivity.class, CountSteps.next(download));
		CountResultActivity result = CountSteps.tab(count, CountResultActivity.class, "0").get();
		// The detail button starts SiteDetailActivity for a result; `nextForResult` checks the
		// target class and hands back the intent it was started with.
		result.findViewById(R.id.detail_btn).performClick();
		ShadowActivity.IntentForResult open = CountSteps.nextForResult(result, SiteDetailActivity.class);
		SiteDetailActivity detail = CountSteps.open(SiteDetailActivity.class, open.intent);

		assertEquals("Site details", text(detail, R.id.head_title));
		// The ID, name, address, project code, contract and physical ID all come from the picked
		// download, which reaches this screen through the count screen's intent.
		assertEquals("IST-LTE-0002", text(detail, R.id.tv_info_sid));
		assertEquals("Kadikoy Rooftop (power)", text(detail, R.id.tv_info_name));
		assertEquals("Bagdat Cd. 40, Kadikoy, Istanbul", text(detail, R.id.tv_info_address));
		assertEquals("TRNFCSWC140401743457745", text(detail, R.id.tv_info_code));
		assertEquals("98-601TR00124341914634002", text(detail, R.id.tv_info_contract));
		assertEquals("81113011A1932", text(detail, R.id.tv_info_physical));
		// The detail screen is read-only, so its right header button is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.right_btn).getVisibility());

		// The left button finishes without setting a result, so the code stays RESULT_CANCELED.
		detail.findViewById(R.id.left_btn).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
	}

	/**
	 * Reads a TextView's text from the whole activity rather than from one view subtree.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
