/*
 * Tests the site download screen in the modes used for counting. From the home tile in mode 1, a
 * typed site is downloaded, stored and opened on the count screen, even after an expired session.
 * An ID with several matches leads to a pick list. An unknown ID, or an empty ID while offline,
 * leads to a temporary site instead. A failed download, driven straight through the screen's
 * handler, must close the loading dialog and offer counting a temporary site. Each case follows
 * the download screen's next started intent and reads its SiteDetail extra.
 */
package com.huawei.it.sitesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;

import com.huawei.it.AppTestSupport;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CountSteps;
import com.huawei.it.sitecount.SiteCountActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteDownloadCountModesTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
	}

	@Test
	public void homeTileDownloadsTheSiteTaskAndOpensItsCountScreen() {
		Intent intent = CountSteps.fromHome(AppTestSupport.SUBC_USER);
		assertEquals(SiteDownloadFragment.class.getName(), intent.getComponent().getClassName());
		// The home tile opens the download screen in mode 1.
		assertEquals(1, intent.getIntExtra("intentCode", 0));
		SiteDownloadFragment screen = CountSteps.open(SiteDownloadFragment.class, intent);

		// Types the project code and site ID, downloads, and returns the intent the screen starts
		// next.
		Intent count = CountSteps.download(screen, "TRNFCSWC140401743457745", "IST-LTE-0001");

		assertEquals(SiteCountActivity.class.getName(), count.getComponent().getClassName());
		SiteDetail site = (SiteDetail) count.getSerializableExtra("SiteDetail");
		assertEquals("181117D1D1D76", site.getCesSiteId());
		// A positive id means the site was saved before the count screen opens; `isCreated` 0
		// marks a downloaded site, and only the first stored site is checked.
		assertTrue(site.getId() > 0);
		assertTrue(screen.isFinishing());
		SiteDetail stored = new SQLiteDBManipulator(RuntimeEnvironment.getApplication()).querySiteList(null).get(0);
		assertEquals("Sisli Tower", stored.getSiteName());
		assertEquals(0, stored.getIsCreated());
	}

	@Test
	public void anExpiredSessionLogsInAgainAndTheTypedSiteIsStillDownloaded() throws Exception {
		SiteDownloadFragment screen = CountSteps.open(SiteDownloadFragment.class,
				CountSteps.fromHome(AppTestSupport.SUBC_USER));
		// The expired session forces a login first; the typed site must still be downloaded
		// afterwards.
		AppTestSupport.expireSessions();
		Intent count = CountSteps.download(screen, "THNFGBMO140401743457614", "BKK-MC-0102");
		assertEquals("2011300THBK01", ((SiteDetail) count.getSerializableExtra("SiteDetail")).getCesSiteId());
	}

	@Test
	public void severalSitesArePickedFromAListAndAnUnknownSiteIsCountedAsATemporarySite() {
		SiteDownloadFragment screen = CountSteps.open(SiteDownloadFragment.class,
				CountSteps.fromHome(AppTestSupport.HW_USER));
		((EditText) screen.findViewById(R.id.query_site_id)).setText("IST-LTE-0002");
		screen.findViewById(R.id.btn_download).performClick();
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.pickList() != null));
		ListView list = CountSteps.pickList();
		// Two sites match this ID; row 1 is the one with contract ...002 and CES id STRG2.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("98-601TR00124341914634002", ((SiteDetail) list.getAdapter().getItem(1)).getContractNo());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		SiteDetail picked = (SiteDetail) CountSteps.next(screen).getSerializableExtra("SiteDetail");
		assertEquals("181107000STRG2", picked.getCesSiteId());

		// Mode 3 with a `siteID` extra presets the ID, so the download can start without typing.
		screen = CountSteps.open(SiteDownloadFragment.class, new Intent(screen, SiteDownloadFragment.class)
				.putExtra("intentCode", 3).putExtra("siteID", "IST-LTE-9999"));
		screen.findViewById(R.id.btn_download).performClick();
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		Dialog notFound = ShadowDialog.getLatestDialog();
		// Unknown ID: the not-found dialog's `delete_cancel` choice counts the site as a temporary
		// one.
		assertEquals(screen.getString(R.string.site_download_msg_4),
				((TextView) notFound.findViewById(R.id.dialog_message)).getText().toString());
		notFound.findViewById(R.id.delete_cancel).performClick();
		SiteDetail temporary = (SiteDetail) CountSteps.next(screen).getSerializableExtra("SiteDetail");
		assertEquals("IST-LTE-9999", temporary.getSiteId());
		assertEquals(1, temporary.getIsCreated());
		// Id -1 and `isCreated` 1: the temporary site is built in memory and not yet stored.
		assertEquals(-1, temporary.getId());
	}

	@Test
	public void withoutNetworkAnEmptySiteIdGetsAGeneratedTemporaryId() {
		Intent intent = CountSteps.fromHome(AppTestSupport.SUBC_USER);
		// The network is turned off before the screen opens.
		CountSteps.network(false);
		SiteDownloadFragment screen = CountSteps.open(SiteDownloadFragment.class, intent);
		((EditText) screen.findViewById(R.id.query_site_id)).setText("");
		screen.findViewById(R.id.btn_download).performClick();

		SiteDetail temporary = (SiteDetail) CountSteps.next(screen).getSerializableExtra("SiteDetail");
		// The generated ID is today's date in yyyyMMdd form followed by "001".
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "001", temporary.getSiteId());
		assertTrue(temporary.isCreateAutoAdd());
		assertEquals(1, temporary.getIsCreated());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aFailedDownloadClosesTheLoadingDialogAndOffersATemporarySite() {
		SiteDownloadFragment screen = CountSteps.open(SiteDownloadFragment.class,
				CountSteps.fromHome(AppTestSupport.SUBC_USER));
		// Shows the loading dialog by hand and captures it, so the test can check that it is
		// closed.
		screen.showLoadingDialog();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Posts message 21 with an `errMsg` string straight to the screen's handler, then idles
		// the main looper so it is handled before the dialogs are checked.
		Message failed = screen.handler.obtainMessage(21);
		failed.getData().putString("errMsg", screen.getString(R.string.site_dn_submit_fail));
		failed.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(loading.isShowing());
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// The offer dialog's `delete_cancel` button carries the label for counting without a
		// download.
		assertEquals(screen.getString(R.string.site_download_dialog_count),
				((Button) offer.findViewById(R.id.delete_cancel)).getText().toString());
	}
}
