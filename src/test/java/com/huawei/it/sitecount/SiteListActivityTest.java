/*
 * Covers the subcontractor's site list. setUp stores three sites in different states: one with two
 * counts, one submitted, and one temporary site queued for the background. The tests check each
 * row's state text, the search filter, the row popup menu (site info and delete) and the clear
 * button. Rows are reached through `row`, which scrolls a position into view and idles the main
 * looper before returning the on-screen child. For this reason every lookup by site ID goes
 * through `position` and then `row`. Deleting a site is expected to remove its database record,
 * its counts and its report file.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.utils.FileOprationUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteListActivityTest {

	/**
	 * The counted site, kept so its keys, id and report name can be checked after deletion.
	 */
	private SiteDetail counting;
	/**
	 * The temporary site, which has an empty CES id; its report file name comes from this object.
	 */
	private SiteDetail queued;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		counting = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 1);
		CountSteps.storeCount(counting, "02310ABC", "2162978TTM31B3071144", "1.0");
		CountSteps.storeCount(counting, "04150101", "", "5.0");
		// Its state text reads " Submitted"; only the state text is asserted for it.
		CountSteps.storeSite("IST-LTE-0002", "181107000STRG1", 0, 3);
		queued = CountSteps.storeSite("20240101001", "", 1, 4);
	}

	@Test
	public void listShowsEachSiteStatusSearchesOpensSiteInfoAndDeletesASiteWithItsCounts() throws Exception {
		Intent intent = CountSteps.fromHome(AppTestSupport.SUBC_USER);
		// With these sites stored, the subcontractor's home tile leads to the list instead of the
		// download screen.
		assertEquals(SiteListActivity.class.getName(), intent.getComponent().getClassName());
		SiteListActivity list = CountSteps.open(SiteListActivity.class, intent);
		ListView rows = (ListView) list.findViewById(R.id.site_list_view);
		assertEquals(3, rows.getCount());
		// The state text starts with a space, and its count follows the two counts stored for this
		// site.
		assertEquals(" Counted 2 records", state(rows, "IST-LTE-0001"));
		assertEquals(" Submitted", state(rows, "IST-LTE-0002"));
		assertEquals("Submitting in background", state(rows, "20240101001"));

		list.findViewById(R.id.site_search_input_btn).performClick();
		((EditText) list.findViewById(R.id.site_list_search_editview)).setText("LTE-0001");
		// The search filter takes effect only after the main looper runs; without the idle, the
		// row count would still be 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());

		// After filtering, the only remaining row is at position 0.
		menu(rows, 0, R.id.site_info);
		Intent info = CountSteps.next(list);
		assertEquals(SiteDetailActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("IST-LTE-0001", ((SiteDetail) info.getSerializableExtra("SiteDetail")).getSiteId());

		// A report file is created first so the test can prove that deleting the site also removes
		// it; `createNewFile` returning true shows it was not already there.
		File report = new File(AppConfig.REPORTPATH, FileOprationUtil.getReportName(counting));
		assertTrue(report.createNewFile());
		menu(rows, 0, R.id.site_delete);
		// Deleting asks for confirmation in a dialog; `delete_ok` confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows.getCount());
		// The site is looked up by all four of its keys, and its counts are checked by id.
		assertNull(CountSteps.db().QuerySite("IST-LTE-0001", counting.getProjectCode(), counting.getContractNo(),
				counting.getPhysicalSiteId()));
		assertEquals(0, CountSteps.db().querySiteCountDetailCount(counting.getId()));
		assertFalse(report.exists());
	}

	@Test
	public void aTemporarySiteOffersSiteEntryIsDeletedWithItsReportAndItsQueuedStateCanBeCleared() throws Exception {
		SiteListActivity list = CountSteps.open(SiteListActivity.class,
				CountSteps.fromHome(AppTestSupport.SUBC_USER));
		ListView rows = (ListView) list.findViewById(R.id.site_list_view);
		// The clear button on the queued row resets its state; idling lets the list redraw before
		// the state text is read again.
		row(rows, "20240101001").findViewById(R.id.clear_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once its queued state is cleared, the temporary site shows a count of 0, since no counts
		// were stored for it.
		assertEquals(" Counted 0 records", state(rows, "20240101001"));

		// Looked up by site ID because the test does not rely on the row order.
		int position = position(rows, "20240101001");
		menu(rows, position, R.id.site_info);
		Intent entry = CountSteps.next(list);
		assertEquals(SiteDownloadFragment.class.getName(), entry.getComponent().getClassName());
		// For a temporary site, site info opens the site entry screen (mode 5) instead of the
		// detail screen.
		assertEquals(5, entry.getIntExtra("intentCode", 0));

		File report = new File(AppConfig.REPORTPATH, FileOprationUtil.getReportName(queued));
		assertTrue(report.createNewFile());
		menu(rows, position, R.id.site_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting one of the three sites leaves 2 rows.
		assertEquals(2, rows.getCount());
		assertFalse(report.exists());
	}

	/** Taps the row's menu icon, then the given entry of the popup it shows. */
	private static void menu(ListView rows, int position, int entry) {
		row(rows, position).findViewById(R.id.site_list_item_info_iamge).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(entry).performClick();
	}

	/**
	 * A linear scan by site ID over the adapter items; it fails the test with an AssertionError
	 * when no row matches.
	 */
	private static int position(ListView rows, String siteId) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (siteId.equals(((SiteDetail) rows.getItemAtPosition(i)).getSiteId())) {
				return i;
			}
		}
		throw new AssertionError("no row " + siteId);
	}

	/** The row on screen, scrolled into view. */
	private static View row(ListView rows, int position) {
		// A ListView only has child views for visible rows, so the row is first scrolled into view
		// and laid out. The child index is relative to the first visible row: position 2 with row
		// 1 at the top gives child 1.
		rows.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	private static View row(ListView rows, String siteId) {
		return row(rows, position(rows, siteId));
	}

	/**
	 * The state label of the row with this site ID.
	 */
	private static String state(ListView rows, String siteId) {
		return ((TextView) row(rows, siteId).findViewById(R.id.site_list_item_state_text)).getText().toString();
	}
}
