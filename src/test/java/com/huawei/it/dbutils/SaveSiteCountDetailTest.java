/*
 * Stores six count entries for one site through CountSteps and checks how they are merged when
 * read back through SQLiteDBManipulator. Entries with the same item and serial, whatever their
 * letter case, must end up as one row whose quantity is the sum. That row must read back in upper
 * case.
 */
package com.huawei.it.dbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CountSteps;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveSiteCountDetailTest {

	@Test
	public void quantitiesOfTheSameItemAndSerialAreSummedWhateverTheCase() {
		SiteDetail site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 1);
		SQLiteDBManipulator db = CountSteps.db();
		assertTrue(CountSteps.storeCount(site, "04150101", "", "2.0"));
		assertTrue(CountSteps.storeCount(site, "04150101", "", "3.5"));
		assertTrue(CountSteps.storeCount(site, "02310abc", "", "1.0"));
		assertTrue(CountSteps.storeCount(site, "02310ABC", "", "2.0"));
		assertTrue(CountSteps.storeCount(site, "02310ABC", "2135205rrw71o3379970", "1.0"));
		assertTrue(CountSteps.storeCount(site, "02310ABC", "2121953NYX92B8194553", "1.0"));

		List<SiteCountDetail> rows = db.querySiteCountDetailList(site.getId());
		// Six saves give four rows. 04150101 sums to 2.0 + 3.5 = 5.5, and 02310abc with 02310ABC,
		// both without a serial, sums to 1.0 + 2.0 = 3.0. Each distinct serial keeps its own row.
		assertEquals(4, rows.size());
		assertEquals("5.5", qty(rows, "04150101", ""));
		assertEquals("3.0", qty(rows, "02310ABC", ""));
		// This serial was saved in lower case, so finding it under the upper-case string shows it
		// is stored upper-cased.
		assertEquals("1.0", qty(rows, "02310ABC", "2162978TTM31B3071144"));
		assertEquals("1.0", qty(rows, "02310ABC", "2121953NYX92B8194553"));
	}

	private static String qty(List<SiteCountDetail> rows, String item, String sn) {
		for (SiteCountDetail row : rows) {
			// Exact equals is used, so a row kept in lower case would not be found and the
			// caller's assertion would see null.
			if (row.getItem().equals(item) && row.getSn().equals(sn)) {
				return row.getQty();
			}
		}
		return null;
	}
}
