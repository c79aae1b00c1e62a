/*
 * Runs InvMatchingUnit on one stored site and checks how stocked and counted items fall into its
 * three result lists, once for an "HW" user and once for a "SUBC" user. setUp stores a site, five
 * stock rows for the CES site id and five count rows, including an item counted twice and one
 * never stocked. match stores the user purview in preferences, starts matching and collects the
 * lists the unit sends through a main-looper handler until it reports it is done. describe reduces
 * each list to a sorted item=difference/flag string for exact comparison.
 */
package com.huawei.it.dbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.it.AppTestSupport;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.it.sitecount.CountSteps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvMatchingUnitTest {

	private static final String CES = "181117D1D1D76";
	private SiteDetail site;

	@Before
	public void setUp() {
		site = CountSteps.storeSite("IST-LTE-0001", CES, 0, 1);
		stock("02310ABC", "1", "2162978TTM31B3071144");
		stock("02310ABC", "1", "2102310ABC10G4000124");
		stock("04150101", "25", "");
		stock("14130188", "2.5", "");
		stock("0302A1B2", "1", "02A1B2C3D4E5F6G7");
		// Only the first of the two stocked serials of 02310ABC is counted, and 0302A1B2 is not
		// counted at all.
		CountSteps.storeCount(site, "02310ABC", "2162978TTM31B3071144", "1.0");
		// 04150101 is counted in two rows, 20 + 5, against a stock of 25.
		CountSteps.storeCount(site, "04150101", "", "20.0");
		CountSteps.storeCount(site, "04150101", "", "5.0");
		CountSteps.storeCount(site, "14130188", "", "3.0");
		// 99990001 is counted but has no stock row.
		CountSteps.storeCount(site, "99990001", "", "2.0");
	}

	@Test
	public void hwUsersMatchByItemAndQuantity() {
		List<List<SystemItemDetail>> result = match("HW");
		// A stock of 2 against one counted serial gives -1.0 for 02310ABC, and the uncounted
		// 0302A1B2 gives -1.0 against its stock of 1.
		assertEquals("{02310ABC=-1.0/0, 0302A1B2=-1.0/0}", describe(result.get(0)));
		// 3.0 counted minus 2.5 stocked gives 0.5 for 14130188, and 99990001 keeps its full
		// counted 2.0.
		assertEquals("{14130188=0.5/2, 99990001=2.0/4}", describe(result.get(2)));
		// The two counts, 20 + 5, exactly meet the stock of 25, so the difference is 0.0.
		assertEquals("{04150101=0.0/1}", describe(result.get(1)));
	}

	@Test
	public void subcontractorsMatchByItemOnly() {
		List<List<SystemItemDetail>> result = match("SUBC");
		// For SUBC, every item both stocked and counted lands in the same list whatever the
		// quantity. Its expected difference equals the counted total: 1.0, 20 + 5 = 25.0 and 3.0.
		// Only the uncounted item is a loss, with 0.0.
		assertEquals("{0302A1B2=0.0/0}", describe(result.get(0)));
		assertEquals("{99990001=2.0/4}", describe(result.get(2)));
		assertEquals("{02310ABC=1.0/1, 04150101=25.0/1, 14130188=3.0/1}", describe(result.get(1)));
	}

	/** Runs the matching as the given user and returns the lists it reports: loss, same, surplus. */
	private List<List<SystemItemDetail>> match(String purview) {
		RuntimeEnvironment.getApplication().getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE).edit()
				.putString("user_purview", purview).commit();
		List<List<SystemItemDetail>> lists = new ArrayList<>();
		// Three null slots let the handler set each list at its arg1 index (0 loss, 1 same, 2
		// surplus) in whatever order the lists arrive.
		for (int i = 0; i < 3; i++) {
			lists.add(null);
		}
		// A one-element array is used because the anonymous handler can capture only an
		// effectively final variable yet must flip the flag.
		boolean[] over = new boolean[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == InvMatchingUnit.MATCHING_QUERY_DATA) {
					lists.set(msg.arg1, (List<SystemItemDetail>) msg.obj);
				} else if (msg.what == InvMatchingUnit.MATCHING_QUERY_DATA_OVER) {
					over[0] = true;
				}
			}
		};
		new InvMatchingUnit(RuntimeEnvironment.getApplication(), handler).startMatching(CES, site.getId());
		// The lists are returned only after the finish message; a list that was never sent stays
		// null.
		assertTrue(AppTestSupport.waitFor(() -> over[0]));
		return lists;
	}

	private static void stock(String item, String qty, String sn) {
		SystemItemDetail row = new SystemItemDetail();
		row.setCesSiteId(CES);
		row.setProjectCode("TRNFCSWC140401743457745");
		row.setItem(item);
		row.setQty(qty);
		row.setSerialNo(sn);
		row.setDownloadTime(String.valueOf(System.currentTimeMillis()));
		CountSteps.db().saveSystemItemDetail(row);
	}

	/** item=difference/flag of each entry, sorted by item. */
	private static String describe(List<SystemItemDetail> list) {
		// A TreeMap sorts by item, so the string does not depend on the order the unit returns; an
		// item listed twice would keep only its last entry.
		Map<String, String> out = new TreeMap<>();
		for (SystemItemDetail s : list) {
			out.put(s.getItem(), s.getDifference() + "/" + s.getFlag());
		}
		return out.toString();
	}
}
