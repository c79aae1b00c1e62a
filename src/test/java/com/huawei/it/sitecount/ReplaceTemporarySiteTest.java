/*
 * Checks how a temporary site with counts of its own is replaced by a downloaded site from three
 * entry points: the count tab's Enter site button, the matching tab's download form, and the site
 * list's info popup. Each test stores the temporary site and runs the download against the test
 * server reset in setUp. It then checks in the database which site now holds the temporary site's
 * count, and in the first test, that counting continues on the new site.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReplaceTemporarySiteTest {

	/**
	 * Project code typed into the download form, and the code under which the second test expects
	 * no created site to remain.
	 */
	private static final String PROJECT = "TRNFCSWC140401743457745";
	private SiteDetail temporary;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
	}

	private void temporarySite(String siteId) {
		// The CES site id is left empty, and one counted serial is stored so its move to the new
		// site can be checked.
		temporary = CountSteps.storeSite(siteId, "", 1, 1);
		CountSteps.storeCount(temporary, "02310ABC", "2110093XKF39H1028247", "1.0");
	}

	@Test
	public void theCountScreenReplacesItsTemporarySiteByTheDownloadedOneAndKeepsCountingOnIt() {
		temporarySite("TMP-77");
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		CountResultActivity result = tab.get();
		TextView detail = (TextView) result.findViewById(R.id.detail_btn);
		assertEquals("Enter site", detail.getText().toString());
		detail.performClick();
		ShadowActivity.IntentForResult entry = CountSteps.nextForResult(result, SiteDownloadFragment.class);
		// Enter site starts the download screen for a result with intentCode 5.
		assertEquals(5, entry.intent.getIntExtra("intentCode", 0));
		SiteDownloadFragment download = CountSteps.open(SiteDownloadFragment.class, entry.intent);
		((EditText) download.findViewById(R.id.query_project_code)).setText(PROJECT);
		((EditText) download.findViewById(R.id.query_site_id)).setText("IST-LTE-0001");
		download.findViewById(R.id.btn_download).performClick();
		// The download does not finish inside the click, so the test polls until the screen is
		// finishing with RESULT_OK.
		assertTrue(AppTestSupport.waitFor(download::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		// The download's result is handed to the count tab by hand, since Robolectric does not
		// deliver it between screens.
		shadowOf(result).receiveResult(entry.intent, Activity.RESULT_OK, shadowOf(download).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Details", detail.getText().toString());
		assertEquals("IST-LTE-0001", ((TextView) result.findViewById(R.id.item_add_main_siteid_txt)).getText().toString());
		// One site is left, the downloaded one with CES id and status 1, and it holds the
		// temporary site's single count.
		assertEquals(1, CountSteps.db().querySiteList(null).size());
		SiteDetail real = CountSteps.db().querySiteList("IST-LTE-0001").get(0);
		assertEquals("181117D1D1D76", real.getCesSiteId());
		assertEquals(1, real.getSiteStatus());
		assertEquals(1, CountSteps.db().querySiteCountDetailCount(real.getId()));
		// The new CES id also brings its five stock rows.
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.db().querySystemItemDetailList("181117D1D1D76", 0, 10).size() == 5));

		Handler scanner = ReflectionHelpers.getField(result, "handler");
		byte[] line = "2102310ABC10G4000126\r\n".getBytes(StandardCharsets.US_ASCII);
		// Feeds a CRLF-terminated serial to the screen's private handler as message 2 with its
		// byte length, the way this test expects scanned input to arrive.
		scanner.obtainMessage(2, line.length, -1, line).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		List<SiteCountDetail> rows = CountSteps.db().querySiteCountDetailList(real.getId());
		assertEquals(2, rows.size());
		// The new row is saved under the downloaded site's id, and the list now shows both rows.
		assertEquals("IST-LTE-0001", rows.get(0).getSite_id());
		assertEquals(2, ((ListView) result.findViewById(R.id.system_count_count_result_list_view)).getCount());
	}

	@Test
	public void theMatchingTabLooksTheTemporarySiteUpOrLetsTheUserEnterItsCodes() throws Exception {
		// a downloaded site of the same site id keeps its own counts
		SiteDetail namesake = CountSteps.storeSite("IST-LTE-0009", "181117D1D1D99", 0, 1);
		CountSteps.storeCount(namesake, "04150101", "", "2.0");
		// The pause keeps the two sites from being stored within the same millisecond.
		Thread.sleep(5);
		temporarySite("IST-LTE-0009");
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		CountSteps.tab(count, CountResultActivity.class, "0");
		INVMatchingActivity matching = CountSteps.tab(count, INVMatchingActivity.class, "1").get();
		View entry = matching.findViewById(R.id.download_site_layout);
		// The matching tab shows the download form, prefilled with the temporary site's id.
		assertTrue(AppTestSupport.waitFor(() -> entry.getVisibility() == View.VISIBLE
				&& matching.findViewById(R.id.subcon_add_top_layout_include).getVisibility() == View.VISIBLE));
		assertEquals("IST-LTE-0009", ((EditText) matching.findViewById(R.id.query_site_id)).getText().toString());

		((EditText) matching.findViewById(R.id.query_site_id)).setText("IST-LTE-0002");
		matching.findViewById(R.id.btn_download).performClick();
		// Downloading with a different site id opens a pick list, and its first entry is chosen.
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.pickList() != null));
		ListView sites = CountSteps.pickList();
		sites.performItemClick(sites.getAdapter().getView(0, null, sites), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// No created site stays under PROJECT, and the count screen now holds IST-LTE-0002 with
		// isCreated 0 and the moved count, while the namesake keeps its own count.
		assertTrue(CountSteps.db().querySiteByCreated("IST-LTE-0009", PROJECT).isEmpty());
		SiteDetail real = count.getSiteDetail();
		assertEquals("IST-LTE-0002", real.getSiteId());
		assertEquals(0, real.getIsCreated());
		assertEquals(1, CountSteps.db().querySiteCountDetailCount(real.getId()));
		assertEquals(1, CountSteps.db().querySiteCountDetailCount(namesake.getId()));
		assertEquals(View.VISIBLE, matching.findViewById(R.id.expandableListView1).getVisibility());
	}

	@Test
	public void aTemporarySiteWithTheCesIdOfTheDownloadedSiteBecomesThatSiteOnTheCountScreen() {
		// This temporary site already carries the CES id, so opening the tabs is enough: it keeps
		// its database id and count, is no longer created, and gets the project name.
		temporary = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 1, 1);
		CountSteps.storeCount(temporary, "02310ABC", "2110093XKF39H1028247", "1.0");
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		CountSteps.tab(count, CountResultActivity.class, "0");
		CountSteps.tab(count, INVMatchingActivity.class, "1");
		assertTrue(AppTestSupport.waitFor(() -> count.getSiteDetail().getIsCreated() == 0));
		assertEquals("Istanbul LTE Expansion", count.getSiteDetail().getProjectName());
		assertEquals(temporary.getId(), count.getSiteDetail().getId());
		assertEquals(1, CountSteps.db().querySiteCountDetailCount(temporary.getId()));
	}

	@Test
	public void theSiteListEntryReplacesTheTemporarySiteToo() {
		temporarySite("TMP-78");
		SiteListActivity list = CountSteps.open(SiteListActivity.class, CountSteps.fromHome(AppTestSupport.SUBC_USER));
		ListView rows = (ListView) list.findViewById(R.id.site_list_view);
		// Idling first lets the list lay out its rows, so getChildAt(0) is not null.
		shadowOf(Looper.getMainLooper()).idle();
		// The first row's info icon opens a popup whose site_info entry starts the download
		// screen.
		rows.getChildAt(0).findViewById(R.id.site_list_item_info_iamge).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.site_info).performClick();
		SiteDownloadFragment download = CountSteps.open(SiteDownloadFragment.class, CountSteps.next(list));
		((EditText) download.findViewById(R.id.query_project_code)).setText("THNFGBMO140401743457614");
		((EditText) download.findViewById(R.id.query_site_id)).setText("BKK-MC-0102");
		download.findViewById(R.id.btn_download).performClick();
		assertTrue(AppTestSupport.waitFor(download::isFinishing));

		// Another project and site still leave a single site, with the new CES id and the
		// temporary site's one count.
		List<SiteDetail> sites = CountSteps.db().querySiteList(null);
		assertEquals(1, sites.size());
		assertEquals("2011300THBK01", sites.get(0).getCesSiteId());
		assertEquals(1, CountSteps.db().querySiteCountDetailCount(sites.get(0).getId()));
	}
}
