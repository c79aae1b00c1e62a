/*
 * Tests ScanOperation.updateSNData against the app database. It covers how batch codes, serials
 * and structured labels become count rows, how an unstored site gets its ID on its first scan, and
 * how an unreadable code asks to be keyed in. Every test uses a plain resumed Activity as the
 * screen, so toasts, dialogs and started intents can be read from it. Sites are stored through
 * CountSteps, and rows are read back by site ID.
 */
package com.huawei.it.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CountSteps;
import com.huawei.it.sitecount.KeyInActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanOperationTest {

	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void batchCodesAddUpWithoutSerialAndASerialIsCountedOnlyOnce() {
		SiteDetail site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 0);
		ScanOperation scans = new ScanOperation(screen, site, null);
		// A batch code toasts sn_pici and is stored with an empty serial. A second batch of the
		// same item adds to that row, giving 2.0.
		scans.updateSNData("100415010112345678", true, "1.0");
		assertEquals(screen.getString(R.string.sn_pici), ShadowToast.getTextOfLatestToast());
		scans.updateSNData("100415010198765432", true, "1.0");
		scans.updateSNData("2102310ABC10G4000123", true, "1.0");
		// The same serial in other letter case is refused with sn_check. A repeat of the exact
		// serial adds nothing, so it stays at 1.0.
		scans.updateSNData("2102310abc10g4000123", true, "1.0");
		assertEquals(screen.getString(R.string.sn_check), ShadowToast.getTextOfLatestToast());
		scans.updateSNData("2102310ABC10G4000123", true, "1.0");

		List<SiteCountDetail> rows = CountSteps.db().querySiteCountDetailList(site.getId());
		assertEquals(2, rows.size());
		assertEquals("04150101", row(rows, "").getItem());
		assertEquals("2.0", row(rows, "").getQty());
		assertEquals("1.0", row(rows, "2102310ABC10G4000123").getQty());
		// Scanning moves the site to status 1.
		assertEquals(1, CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus());
	}

	@Test
	public void aTemporarySiteIsStoredOnItsFirstScanAndKeepsItsOwnCounts() {
		// A1 and A12 are both stored. The counting object for A1 has no ID yet (-1), and its scan
		// must not land on A12, which ends with no rows.
		CountSteps.storeSite("A1", "", 1, 0);
		SiteDetail later = CountSteps.storeSite("A12", "", 1, 1);
		SiteDetail counting = new SiteDetail();
		counting.setId(-1);
		counting.setSiteId("A1");
		counting.setProjectCode("TRNFCSWC140401743457745");
		counting.setIsCreated(1);
		counting.setDownloadTime(String.valueOf(System.currentTimeMillis() + 1));
		SiteDetail fresh = new SiteDetail();
		fresh.setId(-1);
		fresh.setSiteId("B7");
		fresh.setIsCreated(1);

		// The label carries both serial and item, so the stored item is 02310XYZ from its P field.
		new ScanOperation(screen, counting, null).updateSNData("[)>\u001E06\u001DS2102310XYZ10H1000007\u001DP02310XYZ", true, "1.0");
		// B7 is in no table. Its first scan stores it and writes the new ID back into fresh, as
		// the equality below shows.
		new ScanOperation(screen, fresh, null).updateSNData("02A1B2C3D4E5F6G7", true, "1.0");

		assertEquals(0, CountSteps.db().querySiteCountDetailCount(later.getId()));
		assertEquals("02310XYZ", CountSteps.db().querySiteCountDetailList(counting.getId()).get(0).getItem());
		SiteDetail stored = CountSteps.db().querySiteList("B7").get(0);
		assertEquals(stored.getId(), fresh.getId());
		assertEquals("0302A1B2", CountSteps.db().querySiteCountDetailList(stored.getId()).get(0).getItem());
	}

	@Test
	public void aCodeWithoutAnItemAsksToKeyItIn() {
		SiteDetail site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 0);
		ScanOperation scans = new ScanOperation(screen, site, null);
		// A code that gives no item opens the key-in dialog. While that dialog is open, a valid
		// serial stores nothing.
		scans.updateSNData("XYZ-NOT-A-CODE", true, "1.0");
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.dialog_message),
				((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		scans.updateSNData("2102310ABC10G4000123", true, "1.0");
		assertEquals(0, CountSteps.db().querySiteCountDetailCount(site.getId()));

		// OK closes the dialog and opens KeyInActivity with the unreadable code as its sn extra.
		// Nothing else is started.
		ask.findViewById(R.id.delete_ok).performClick();
		Intent keyIn = shadowOf(screen).getNextStartedActivity();
		assertEquals(KeyInActivity.class.getName(), keyIn.getComponent().getClassName());
		assertEquals("XYZ-NOT-A-CODE", keyIn.getStringExtra("sn"));
		assertFalse(ask.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static SiteCountDetail row(List<SiteCountDetail> rows, String sn) {
		for (SiteCountDetail row : rows) {
			if (row.getSn().equals(sn)) {
				return row;
			}
		}
		// A missing serial fails the test. Batch rows are found by the empty serial.
		throw new AssertionError("no row " + sn);
	}
}
