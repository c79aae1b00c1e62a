/*
 * Tests the download screen when it is used for site signing. The public static helpers open it
 * from the home tile, either directly or through the sign list's right button in mode 4. They type
 * codes and download, then return the intent started once the screen finishes. The tests cover a
 * typed site opening its DN screen, refused IDs, a remembered site ID that clearing must forget,
 * and a scanned code passed back from the capture screen. They also cover an expired session that
 * logs in again, and a failed automatic login that offers the login page.
 */
package com.huawei.it.sitesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.custom.ToastUnit;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.CustomerCaptureActivity;
import com.huawei.it.utils.SiteSignWebServiceUtil;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteDownloadForSignTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		// Both singleton fields are set to null so each test starts with new instances.
		SiteSignWebServiceUtil.siteSignWebServiceUtil = null;
		ToastUnit.toastUnit = null;
	}

	/** Taps the home tile "site sign" and builds the screen it opens. */
	public static Activity openSiteSign(MainActivity home) throws Exception {
		home.findViewById(R.id.main_site_sign).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// The tile can open either the download screen or the sign list, so the activity class is
		// taken from the started intent.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	/** The download screen for signing: mode 2 from the home tile, or mode 4 from the sign list's right button. */
	public static Activity openDownload(MainActivity home) throws Exception {
		Activity screen = openSiteSign(home);
		// If the tile went straight to the download screen, that screen is returned as it is.
		if (screen instanceof SiteSignMainFragment) {
			screen.findViewById(R.id.site_list_heand_right_btn).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(SiteDownloadFragment.SITE_DOWNLOAD_SITE_SIGN, next.getIntExtra("intentCode", 0));
			screen = Robolectric.buildActivity(SiteDownloadFragment.class, next).setup().get();
		}
		return screen;
	}

	/** Types the codes, taps download and returns the screen's next started intent. */
	public static Intent typeAndDownload(Activity download, String projectCode, String siteId) {
		((EditText) download.findViewById(R.id.query_project_code)).setText(projectCode);
		((EditText) download.findViewById(R.id.query_site_id)).setText(siteId);
		download.findViewById(R.id.btn_download).performClick();
		// Waits until the screen finishes, which happens after a successful download; if it never
		// does, the test fails here before the intent is read.
		assertTrue(AppTestSupport.waitFor(download::isFinishing));
		return shadowOf(download).getNextStartedActivity();
	}

	@Test
	public void typedSiteIsDownloadedStoredAndOpensItsDnScreen() throws Exception {
		Activity download = openSiteSign(AppTestSupport.login(AppTestSupport.HW_USER));
		assertEquals(SiteDownloadFragment.class, download.getClass());
		// An empty project code; the site ID alone finds the site.
		Intent next = typeAndDownload(download, "", "IST-LTE-0001");

		assertEquals(SiteSubmitActivity.class.getName(), next.getComponent().getClassName());
		SiteDetail site = (SiteDetail) next.getSerializableExtra("site");
		assertEquals("181117D1D1D76", site.getCesSiteId());
		// The site handed to the DN screen is the one saved in the database.
		assertEquals(site.getId(), new SQLiteDBManipulator(download).querySiteList(null, false).get(0).getId());
		SiteSubmitActivity dnScreen = Robolectric.buildActivity(SiteSubmitActivity.class, next).setup().get();
		assertEquals("Site IST-LTE-0001", ((TextView) dnScreen.findViewById(R.id.bar_title_text)).getText().toString());
		// The DN list fills in the background; this site has three entries.
		assertTrue(AppTestSupport.waitFor(() -> ((ListView) dnScreen.findViewById(R.id.lv_dn)).getCount() == 3));
	}

	/**
	 * ToastUnit shows its toasts with a custom view, so the text is read from `loading_toast_text`
	 * instead of the toast's message.
	 */
	private static String unitToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.loading_toast_text)).getText().toString();
	}

	@Test
	public void unknownOrMissingSiteIdIsRefusedWithAMessage() throws Exception {
		Activity download = openSiteSign(AppTestSupport.login(AppTestSupport.HW_USER));
		((EditText) download.findViewById(R.id.query_site_id)).setText("NO-SUCH-SITE");
		download.findViewById(R.id.btn_download).performClick();
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null));
		// An unknown ID is rejected only after the server lookup, so the test waits for the toast
		// first.
		assertEquals("No site found", unitToast());

		((EditText) download.findViewById(R.id.query_project_code)).setText("TRNFCSWC140401743457745");
		((EditText) download.findViewById(R.id.query_site_id)).setText(" ");
		download.findViewById(R.id.btn_download).performClick();
		// A blank ID is rejected at once without a wait, and the screen stays open.
		assertEquals("Please enter a site ID", unitToast());
		assertFalse(download.isFinishing());
	}

	@Test
	public void clearedSiteIdIsNotRestoredNextTime() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		// A first download leaves its site ID prefilled the next time the screen opens.
		typeAndDownload(openSiteSign(home), "", "IST-LTE-0001");
		Activity download = openDownload(home);
		EditText siteId = (EditText) download.findViewById(R.id.query_site_id);
		assertEquals("IST-LTE-0001", siteId.getText().toString());

		siteId.requestFocus();
		// The clear button is tapped while the site-ID field has focus. Reopening the screen then
		// shows the remembered value is gone too.
		download.findViewById(R.id.query_site_code_clear_btn).performClick();
		assertEquals("", siteId.getText().toString());
		download.finish();
		assertEquals("", ((EditText) openDownload(home).findViewById(R.id.query_site_id)).getText().toString());
	}

	/**
	 * A scanner payload of fields separated by "||||", each with a short prefix. Its site,
	 * contract, physical and CES ids match the first of the two IST-LTE-0002 sites.
	 */
	private static final String SCAN = "||||DN-DN2014040009||||PJ-TRNFCSWC140401743457745||||CN-98-601TR00124341914634001"
			+ "||||SI-IST-LTE-0002||||PS-81113011A1931||||ID-181107000STRG1||||";

	/** Taps the camera button, lets the scanner read the code and hands its result back to the download screen. */
	private static void scan(SiteDownloadFragment download, String code) throws Exception {
		// The camera button starts the capture screen for a result.
		download.findViewById(R.id.site_download_camera).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(download).getNextStartedActivityForResult();
		CustomerCaptureActivity capture = Robolectric.buildActivity(CustomerCaptureActivity.class, scan.intent).setup().get();
		// The private decode callback is called through reflection, as if a code had been read.
		Method decoded = CustomerCaptureActivity.class.getDeclaredMethod("bulkDecodeSucceed", String.class);
		decoded.setAccessible(true);
		decoded.invoke(capture, code);
		assertTrue(capture.isFinishing());
		// The capture screen's result code and intent are handed back to the download screen by
		// hand.
		shadowOf(download).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private static void assertOpensKadikoy(SiteDownloadFragment download) {
		assertTrue(AppTestSupport.waitFor(download::isFinishing));
		Intent next = shadowOf(download).getNextStartedActivity();
		assertEquals(SiteSubmitActivity.class.getName(), next.getComponent().getClassName());
		// "Kadikoy Rooftop" is the name of the IST-LTE-0002 site that the scan identifies.
		assertEquals("Kadikoy Rooftop", ((SiteDetail) next.getSerializableExtra("site")).getSiteName());
	}

	@Test
	public void scannedSiteIsHandedBackDownloadedAndOpened() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		typeAndDownload(openSiteSign(home), "", "IST-LTE-0001");
		SiteDownloadFragment download = (SiteDownloadFragment) openDownload(home);
		scan(download, SCAN);

		assertOpensKadikoy(download);
		// Two stored sites: the one typed earlier and the scanned one.
		assertEquals(2, new SQLiteDBManipulator(download).querySiteList(null, false).size());
	}

	@Test
	public void expiredSessionRepeatsTheScannedSiteDownloadAfterAutomaticLogin() throws Exception {
		SiteDownloadFragment download = (SiteDownloadFragment) openSiteSign(AppTestSupport.login(AppTestSupport.HW_USER));
		// Sessions expire before the scan, so the download runs only after the automatic login.
		AppTestSupport.expireSessions();
		scan(download, SCAN);

		assertOpensKadikoy(download);
	}

	@Test
	public void failedAutomaticLoginLeadsToTheLoginPage() throws Exception {
		Activity download = openSiteSign(AppTestSupport.login(AppTestSupport.HW_USER));
		// The stored password is blanked, so the automatic login after the expired session fails.
		download.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE).edit().putString("user_password", "").commit();
		AppTestSupport.expireSessions();
		((EditText) download.findViewById(R.id.query_site_id)).setText("IST-LTE-0001");
		download.findViewById(R.id.btn_download).performClick();

		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Automatic login failed. Log in again?", ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
		// Confirming opens the login page, with `login_not_force` set to true.
		prompt.findViewById(R.id.delete_ok).performClick();
		Intent next = shadowOf(download).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("login_not_force", false));
	}
}
