/*
 * Drives CustomerCaptureActivity with codes shown to its camera or held before it, and checks
 * where each scan type leads. A site code, with its fields between |||| marks, opens a stored
 * site's count or sign screen. For an unknown site it goes to the download screen with the parsed
 * fields, or returns to that screen as a result. A serial number scanned with a site attached
 * becomes a count row of that site. storeSite seeds one downloaded site, and camera builds the
 * screen with the extras its callers pass.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.huawei.mjet.barcode.CaptureActivityTest.hold;
import static com.huawei.mjet.barcode.CaptureActivityTest.showCode;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.sitesign.SiteSubmitActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerCaptureActivityTest {

	/** The QR code on the site's cabinet (seed site IST-LTE-0001). */
	private static final String SITE_CODE = "||||DN-229046||||PJ-TRNFCSWC140401743457745||||CN-98-601TR00124341914634001"
			+ "||||SI-IST-LTE-0001||||PS-81113011A1930||||ID-181117D1D1D76||||";
	/**
	 * A serial whose characters 3 to 10 give the item 02310ABC, as the count tests assert.
	 */
	private static final String SN = "2102310ABC10G4000123";

	/**
	 * A fresh manipulator for each test, over the app's database.
	 */
	private SQLiteDBManipulator db;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		db = new SQLiteDBManipulator(RuntimeEnvironment.getApplication());
	}

	/** Stores site IST-LTE-0001 as a download would and returns it as the app reads it back. */
	private SiteDetail storeSite() {
		SiteDetail site = new SiteDetail();
		site.setProjectName("Istanbul LTE Expansion");
		site.setProjectCode("TRNFCSWC140401743457745");
		site.setContractNo("98-601TR00124341914634001");
		site.setSiteId("IST-LTE-0001");
		site.setSiteName("Sisli Tower");
		site.setPhysicalSiteCode("81113011A1930");
		site.setPhysicalSiteId("1111349YYWYN8");
		site.setCesSiteId("181117D1D1D76");
		site.setDownloadTime(String.valueOf(System.currentTimeMillis()));
		db.saveSite(site);
		// Assumes an empty database: the first listed site is the one just saved, now carrying its
		// id.
		return db.querySiteList(null).get(0);
	}

	/** The camera screen as its callers start it. */
	private static CustomerCaptureActivity camera(int type, SiteDetail site) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerCaptureActivity.class);
		// Every camera here runs in bulk mode; a site is attached only for counting scans.
		intent.putExtra("isBulkMode", true);
		intent.putExtra("type", type);
		if (site != null) {
			intent.putExtra("siteDetail", site);
		}
		return Robolectric.buildActivity(CustomerCaptureActivity.class, intent).setup().get();
	}

	private static SiteDetail siteOf(Intent intent, String key) {
		// Sites pass between screens as serializable extras; the key depends on the target screen,
		// SiteDetail or site.
		return (SiteDetail) intent.getSerializableExtra(key);
	}

	@Test
	public void scanningAStoredSitesCodeFromTheSiteListOpensItsCountScreen() {
		SiteDetail stored = storeSite();
		// Logs in and opens the site list from the home tile first, as a user reaching the list's
		// camera would.
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		home.findViewById(R.id.main_site_count).performClick();
		assertEquals(SiteListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// the site list's camera button
		CustomerCaptureActivity capture = camera(CustomerCaptureActivity.TYPE_SITE_INFO, null);
		showCode(capture, SITE_CODE);
		assertTrue(AppTestSupport.waitFor(capture::isFinishing));
		Intent next = shadowOf(capture).getNextStartedActivity();
		assertEquals(SiteCountActivity.class.getName(), next.getComponent().getClassName());
		// The count screen receives the stored row, with its id and saved name, not just the
		// fields read from the code.
		assertEquals(stored.getId(), siteOf(next, "SiteDetail").getId());
		assertEquals("Sisli Tower", siteOf(next, "SiteDetail").getSiteName());
	}

	@Test
	public void anUnknownSiteGoesToTheDownloadScreenOrBackToIt() {
		CustomerCaptureActivity list = camera(CustomerCaptureActivity.TYPE_SITE_INFO, null);
		// No site is stored here, so the code's fields alone fill the download request.
		hold(list, SITE_CODE, list::isFinishing);
		Intent download = shadowOf(list).getNextStartedActivity();
		assertEquals(SiteDownloadFragment.class.getName(), download.getComponent().getClassName());
		// intentCode is 3 for the count list camera and 4 for the sign list camera below.
		assertEquals(3, download.getIntExtra("intentCode", 0));
		SiteDetail site = siteOf(download, "SiteDetail");
		assertEquals("TRNFCSWC140401743457745", site.getProjectCode());
		assertEquals("98-601TR00124341914634001", site.getContractNo());
		assertEquals("IST-LTE-0001", site.getSiteId());
		assertEquals("81113011A1930", site.getPhysicalSiteCode());
		assertEquals("181117D1D1D76", site.getCesSiteId());

		CustomerCaptureActivity signList = camera(CustomerCaptureActivity.TYPE_SITE_INFO_SIGN, null);
		hold(signList, SITE_CODE, signList::isFinishing);
		assertEquals(4, shadowOf(signList).getNextStartedActivity().getIntExtra("intentCode", 0));

		// the download screen's own camera gets the site back to download it
		CustomerCaptureActivity onDownload = camera(CustomerCaptureActivity.TYPE_DOWNLOAD_SITE_COUNT, null);
		hold(onDownload, SITE_CODE, onDownload::isFinishing);
		// The download screen's camera starts nothing; it finishes with RESULT_OK and the parsed
		// site in the result intent.
		assertNull(shadowOf(onDownload).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(onDownload).getResultCode());
		assertEquals("IST-LTE-0001", siteOf(shadowOf(onDownload).getResultIntent(), "SiteDetail").getSiteId());
	}

	@Test
	public void aStoredSiteOpensItsSignScreenAndClosesTheDownloadScreen() {
		SiteDetail stored = storeSite();
		CustomerCaptureActivity signList = camera(CustomerCaptureActivity.TYPE_SITE_INFO_SIGN, null);
		hold(signList, SITE_CODE, signList::isFinishing);
		Intent sign = shadowOf(signList).getNextStartedActivity();
		assertEquals(SiteSubmitActivity.class.getName(), sign.getComponent().getClassName());
		// The sign screen reads the stored site under the key site.
		assertEquals(stored.getId(), siteOf(sign, "site").getId());

		CustomerCaptureActivity onDownload = camera(CustomerCaptureActivity.TYPE_DOWNLOAD_SITE_SIGN, null);
		hold(onDownload, SITE_CODE, onDownload::isFinishing);
		// On the download screen a known site ends with result code -2, and the sign screen is
		// started directly.
		assertEquals(-2, shadowOf(onDownload).getResultCode());
		assertEquals(SiteSubmitActivity.class.getName(), shadowOf(onDownload).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCodeThatIsNoSiteCodeIsIgnoredAndScanningGoesOn() {
		CustomerCaptureActivity capture = camera(CustomerCaptureActivity.TYPE_SITE_INFO_SIGN, null);
		// A code without the site fields starts nothing and leaves the camera open, so the next
		// code is still read.
		showCode(capture, "IST-LTE-0001");
		hold(capture, SITE_CODE, capture::isFinishing);
		Intent download = shadowOf(capture).getNextStartedActivity();
		assertEquals("IST-LTE-0001", siteOf(download, "SiteDetail").getSiteId());
		// Exactly one screen was started in total.
		assertNull(shadowOf(capture).getNextStartedActivity());
	}

	@Test
	public void eachSerialNumberTheCameraSeesBecomesACountRowOfTheSite() {
		SiteDetail stored = storeSite();
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		home.findViewById(R.id.main_site_count).performClick();
		assertEquals(SiteListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// the count screen's camera menu
		CustomerCaptureActivity capture = camera(CustomerCaptureActivity.TYPE_SCAN_BARCODE, stored);
		showCode(capture, SN);
		assertTrue(AppTestSupport.waitFor(() -> db.querySiteCountDetailList(stored.getId()).size() == 1));
		SiteCountDetail row = db.querySiteCountDetailList(stored.getId()).get(0);
		assertEquals(SN, row.getSn());
		assertEquals("02310ABC", row.getItem());
		assertEquals("1.0", row.getQty());
		assertEquals("IST-LTE-0001", row.getSite_id());
		// The site's status goes to 1 once it has a count row.
		assertEquals(1, db.querySiteList(null).get(0).getSiteStatus());
		// The camera stays open after a serial so that more can be scanned.
		assertFalse(capture.isFinishing());
	}

	@Test
	public void aSerialNumberHeldBeforeTheCameraIsCountedOnce() {
		SiteDetail stored = storeSite();
		CustomerCaptureActivity capture = camera(CustomerCaptureActivity.TYPE_SCAN_BARCODE, stored);
		// Holding the same serial in view gives repeated sightings; the sn_check toast appears,
		// and still only one row with quantity 1.0 exists.
		hold(capture, SN, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sn_check), ShadowToast.getTextOfLatestToast());
		List<SiteCountDetail> rows = db.querySiteCountDetailList(stored.getId());
		assertEquals(1, rows.size());
		assertEquals("1.0", rows.get(0).getQty());
	}

	@Test
	public void aLabelWithFieldsIsCountedByItsSerialAndItemAlsoWhenTheLastFieldEndsTheCode() {
		SiteDetail stored = storeSite();
		CustomerCaptureActivity capture = camera(CustomerCaptureActivity.TYPE_SCAN_BARCODE, stored);
		// The fields follow a header and are split by the ASCII group separator; the S field holds
		// the serial and ends the code with no separator after it.
		showCode(capture, "[)>\u001e06\u001dP02310ABC/01\u001dS2102310ABC10G4000124");
		assertTrue(AppTestSupport.waitFor(() -> db.querySiteCountDetailList(stored.getId()).size() == 1));
		SiteCountDetail row = db.querySiteCountDetailList(stored.getId()).get(0);
		assertEquals("2102310ABC10G4000124", row.getSn());
		// The item 02310ABC matches both the P field before /01 and characters 3 to 10 of the
		// serial.
		assertEquals("02310ABC", row.getItem());
	}

	@Test
	public void theFirstCountOfATemporarySiteStoresTheSite() {
		SiteDetail temporary = new SiteDetail();
		// An id of -1 and isCreated 1 describe a temporary site that is not yet in the database.
		temporary.setId(-1);
		temporary.setSiteId("TMP-0007");
		temporary.setProjectCode("TRNFCSWC140401743457745");
		temporary.setIsCreated(1);
		temporary.setDownloadTime(String.valueOf(System.currentTimeMillis()));
		CustomerCaptureActivity capture = camera(CustomerCaptureActivity.TYPE_SCAN_BARCODE, temporary);
		showCode(capture, SN);
		// The first count saves the site itself; waitFor polls until the site is listed.
		assertTrue(AppTestSupport.waitFor(() -> db.querySiteList(null).size() == 1));
		SiteDetail site = db.querySiteList(null).get(0);
		assertEquals("TMP-0007", site.getSiteId());
		assertEquals(1, site.getIsCreated());
		// The count row is linked to the id the site got when it was saved, not to -1.
		assertEquals(SN, db.querySiteCountDetailList(site.getId()).get(0).getSn());
	}
}
