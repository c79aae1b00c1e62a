/*
 * Checks the count screen for an already counted site against the stock the server returns for its
 * CES site. setUp clears the server state and storage, then stores one site with two counts. The
 * test opens the count screen as the HW user and waits for five stock rows to be stored. It then
 * checks the top-right menu, the result tab and the matching tab, whose grouped totals come from
 * comparing the counts with that stock. The `text` helper is package-private so that other tests
 * in this package can use it.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.SiteDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteCountActivityTest {

	/**
	 * Set in setUp for every test; it holds the site that the two counts are stored against.
	 */
	private SiteDetail site;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 1);
		// The counts are a serial-numbered item and a quantity-only item with an empty serial;
		// these make up the two rows of the result list.
		CountSteps.storeCount(site, "02310ABC", "2162978TTM31B3071144", "1.0");
		CountSteps.storeCount(site, "04150101", "", "25.0");
	}

	@Test
	public void aSiteFromTheListShowsItsCountsAndTheirMatchAgainstTheDownloadedStock() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		// The matching tab compares against this stored stock, so its group totals are only
		// checked once all five rows for the CES site have arrived.
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.db().querySystemItemDetailList("181117D1D1D76", 0, 10).size() == 5));

		count.findViewById(R.id.right_btn).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// For this user the menu keeps its submit area hidden, so export is the only action the
		// test checks.
		assertEquals(View.GONE, menu.getContentView().findViewById(R.id.submit_layout).getVisibility());
		assertEquals("Export result", text(menu.getContentView(), R.id.export));
		menu.dismiss();

		// Tab "0" holds the result list and tab "1" the matching view; `get()` returns the
		// activity built for that tab.
		CountResultActivity result = CountSteps.tab(count, CountResultActivity.class, "0").get();
		assertEquals("IST-LTE-0001", text(result.getWindow().getDecorView(), R.id.item_add_main_siteid_txt));
		assertEquals("Details", text(result.getWindow().getDecorView(), R.id.detail_btn));
		ListView counted = (ListView) result.findViewById(R.id.system_count_count_result_list_view);
		// One row for each of the two counts stored in setUp.
		assertEquals(2, counted.getCount());

		INVMatchingActivity matching = CountSteps.tab(count, INVMatchingActivity.class, "1").get();
		ExpandableListView groups = (ExpandableListView) matching.findViewById(R.id.expandableListView1);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// The adapter fills in the background. The wait ends when the Loss and Same groups hold 3
		// + 1 = 4 children together, and only then are the labels read.
		assertTrue(AppTestSupport.waitFor(() -> adapter.getChildrenCount(0) + adapter.getChildrenCount(2) == 4));
		assertEquals("Loss(3)", text(adapter.getGroupView(0, false, null, groups), R.id.name));
		assertEquals("Surplus(0)", text(adapter.getGroupView(1, false, null, groups), R.id.name));
		assertEquals("Same(1)", text(adapter.getGroupView(2, false, null, groups), R.id.name));
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
	 * absent under `root`.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
