/*
 * Covers viewing, editing and deleting the count rows of one site. setUp stores the site with
 * status 1 and three rows, one of them with no serial and a quantity of 25.0. Each test opens the
 * count screen as the subcontractor user, builds its result tab and works from that tab's list.
 * The helpers read a row back from the database by item, find the detail screen's view pager page
 * at a position, and read a text view.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CountRecordTest {

	private SiteDetail site;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		// Status 1 marks the site as counting; deleting all rows must bring it back to 0.
		site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 1);
		CountSteps.storeCount(site, "02310ABC", "2162978TTM31B3071144", "1.0");
		CountSteps.storeCount(site, "0302A1B2", "02Q7I8W4Z7L0K3C2", "1.0");
		CountSteps.storeCount(site, "04150101", "", "25.0");
	}

	@Test
	public void aCountRecordIsViewedItsMemoEditedAndItIsDeleted() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		ListView rows = (ListView) tab.get().findViewById(R.id.system_count_count_result_list_view);
		// rows stored within one millisecond may come in either order
		int at = 0;
		// Steps through the adapter until it reaches the row with item 0302A1B2; this fails with
		// an exception if the item is missing.
		while (!"0302A1B2".equals(((SiteCountDetail) rows.getAdapter().getItem(at)).getItem())) {
			at++;
		}
		rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
		Intent open = CountSteps.next(tab.get());
		assertEquals(ItemDetailActivity.class.getName(), open.getComponent().getClassName());
		ItemDetailActivity detail = CountSteps.open(ItemDetailActivity.class, open);
		shadowOf(Looper.getMainLooper()).idle();
		// The detail pager shows the same position as the clicked list row, so the page index is
		// at.
		View page = page(detail, at);
		assertEquals("0302A1B2", text(page, R.id.item_detail_item_name));
		assertEquals("02Q7I8W4Z7L0K3C2", text(page, R.id.item_detail_sn));
		assertEquals("1.0", text(page, R.id.item_detail_qty));

		((EditText) page.findViewById(R.id.item_detail_memo_edit)).setText(" behind the rack ");
		page.findViewById(R.id.item_detail_save_btn).performClick();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("behind the rack", record("0302A1B2").getMemo());

		page.findViewById(R.id.item_detail_delete_btn).performClick();
		// delete_ok confirms the dialog; the record is removed and the detail screen finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(null, record("0302A1B2"));
		// Pausing and resuming the tab makes it reload its list, which now has 2 rows.
		tab.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows.getCount());
	}

	@Test
	public void aRecreatedRecordScreenStillShowsAndSavesItsRecord() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		ListView rows = (ListView) tab.get().findViewById(R.id.system_count_count_result_list_view);
		String item = ((SiteCountDetail) rows.getAdapter().getItem(0)).getItem();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ActivityController<ItemDetailActivity> detail = Robolectric.buildActivity(ItemDetailActivity.class,
				CountSteps.next(tab.get())).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Rebuilds the detail screen as a configuration change would; the page must still show the
		// clicked record and save to it.
		detail.recreate();
		shadowOf(Looper.getMainLooper()).idle();

		View page = page(detail.get(), 0);
		assertEquals(item, text(page, R.id.item_detail_item_name));
		((EditText) page.findViewById(R.id.item_detail_memo_edit)).setText("spare");
		page.findViewById(R.id.item_detail_save_btn).performClick();
		assertEquals("spare", record(item).getMemo());
	}

	@Test
	public void allRecordsAreDeletedAtOnceAndTheSiteIsNoLongerCounting() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		// The title bar button opens a popup whose delete entry puts the count screen into
		// selection mode, showing Delete(0) and a check all box.
		count.findViewById(R.id.right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, count.findViewById(R.id.check_all).getVisibility());
		assertEquals("Delete(0)", text(count.getWindow().getDecorView(), R.id.delete_text));

		ListView rows = (ListView) tab.get().findViewById(R.id.system_count_count_result_list_view);
		// In selection mode, tapping a row selects it instead of opening it, giving Delete(1).
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertEquals("Delete(1)", text(count.getWindow().getDecorView(), R.id.delete_text));
		// check all selects all three rows, giving Delete(3).
		count.findViewById(R.id.check_all).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Delete(3)", text(count.getWindow().getDecorView(), R.id.delete_text));
		count.findViewById(R.id.delete_text).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(0, rows.getCount());
		assertEquals(0, CountSteps.db().querySiteCountDetailCount(site.getId()));
		// With no rows left, the site status goes back from 1 to 0.
		assertEquals(0, CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus());
	}

	/**
	 * Returns the first stored row of the site with that item, or null when no row has it.
	 */
	private SiteCountDetail record(String item) {
		List<SiteCountDetail> rows = CountSteps.db().querySiteCountDetailList(site.getId());
		for (SiteCountDetail row : rows) {
			if (row.getItem().equals(item)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Fragment pager pages carry the tag android:switcher:<pager id>:<position> and are found in
	 * the child fragment manager of the detail screen's first fragment.
	 */
	private static View page(ItemDetailActivity detail, int at) {
		return detail.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.subcon_viewpager + ":" + at).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
