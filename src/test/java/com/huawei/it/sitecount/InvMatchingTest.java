/*
 * Opens the matching tab of the count screen for an HW user and checks how counted rows are
 * grouped against the downloaded stock, that a pull-to-refresh downloads the stock again, and that
 * tapping a row opens its detail page. The test waits for the stock, reads the groups from the
 * expandable list adapter, ages the stock and drags the list with pull, then follows the surplus
 * row into InvDetailActivity and reads its first pager page.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.custom.XExpandableListView;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvMatchingTest {

	private SiteDetail site;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 1);
		CountSteps.storeCount(site, "02310ABC", "2162978TTM31B3071144", "1.0");
		CountSteps.storeCount(site, "04150101", "", "30.0");
		CountSteps.storeCount(site, "99990001", "", "1.0");
	}

	@Test
	public void theDownloadedStockIsMatchedRefreshedByAPullAndShownItemByItem() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		// Five stored stock rows mean the download has finished, so the adapter is read only after
		// this.
		assertTrue(AppTestSupport.waitFor(() -> stock().size() == 5));
		INVMatchingActivity matching = CountSteps.tab(count, INVMatchingActivity.class, "1").get();
		XExpandableListView groups = (XExpandableListView) matching.findViewById(R.id.expandableListView1);
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		// Group 0 holds three rows and group 1 two, while group 2 stays empty; the wait covers the
		// matching running after the download.
		assertTrue(AppTestSupport.waitFor(() -> adapter.getChildrenCount(0) == 3 && adapter.getChildrenCount(1) == 2));
		assertEquals(0, adapter.getChildrenCount(2));
		View surplus = adapter.getChildView(1, 0, false, null, groups);
		assertEquals("04150101", text(surplus, R.id.item_list_item_text));
		// 04150101 was counted at 30.0 against a stock of 25.0, giving a difference of 5.0.
		assertEquals("5.0", text(surplus, R.id.item_list_difference_text));

		// ageStock moves the stored download time back, so a fresh download shows up as a larger
		// timestamp than the one captured here.
		CountSteps.ageStock("181117D1D1D76", 2);
		long aged = Long.parseLong(stock().get(0).getDownloadTime());
		pull(groups, 300);
		assertTrue(AppTestSupport.waitFor(() -> {
			List<SystemItemDetail> rows = stock();
			// Besides the five rows with a newer time, the list's state must be back to 0 before
			// the groups are counted again.
			return rows.size() == 5 && Long.parseLong(rows.get(0).getDownloadTime()) > aged && groups.getState() == 0;
		}));
		assertEquals(3, adapter.getChildrenCount(0));

		// The row view fetched before the refresh is clicked, and it still opens the detail for
		// 04150101.
		surplus.performClick();
		Intent open = CountSteps.next(matching);
		assertEquals(InvDetailActivity.class.getName(), open.getComponent().getClassName());
		InvDetailActivity detail = CountSteps.open(InvDetailActivity.class, open);
		// Idling lets the detail's fragment and pager attach before the first page is read.
		shadowOf(Looper.getMainLooper()).idle();
		View page = CountSteps.page(detail.getSupportFragmentManager().getFragments().get(0), R.id.subcon_viewpager, 0);
		assertEquals("04150101", text(page, R.id.item_text));
		assertEquals("30.0", text(page, R.id.count_qty_text));
		assertEquals("25.0", text(page, R.id.inv_qty_text));
		assertEquals("5.0", text(page, R.id.disc_text));
		assertEquals("Surplus", text(page, R.id.statu_text));
	}

	private List<SystemItemDetail> stock() {
		return CountSteps.db().querySystemItemDetailList("181117D1D1D76", 0, 10);
	}

	/** Drags the list down by the given distance and lets go, as a pull to refresh does. */
	private static void pull(View list, int distance) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves in 30-pixel steps from y 10 to 10 + distance: with 300 that is 11 moves ending at
		// 310, all events sharing one timestamp.
		for (int y = 10; y <= 10 + distance; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
	}

	/**
	 * Casts to TextView, so a view of another type throws ClassCastException and an id that is not
	 * found throws NullPointerException.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
