/*
 * Robolectric tests of the DN signing screen. setUp resets the server and the singletons, then
 * logs in. Each test downloads a site, which yields the intent for SiteSubmitActivity, and open
 * builds that screen and waits until its DN download has shown a toast. The tests cover the listed
 * unsigned DNs, the messages for an empty list, signing ticked rows (server record, notification,
 * refreshed list) and a sign that conflicts with one made from a second screen over the same DNs.
 * open, sign and rows are package-visible helpers.
 */
package com.huawei.it.sitesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.custom.ToastUnit;
import com.huawei.it.main.MainActivity;
import com.huawei.it.utils.SiteDetailDialog;
import com.huawei.it.utils.SiteSignWebServiceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteSubmitActivityTest {

	/**
	 * The logged-in main screen is rebuilt in setUp for every test; downloadSite starts from it.
	 */
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		SiteSignWebServiceUtil.siteSignWebServiceUtil = null;
		ToastUnit.toastUnit = null;
		home = AppTestSupport.login(AppTestSupport.HW_USER);
	}

	/** Downloads the site through the download screen and returns the intent of the DN screen it opens. */
	private Intent downloadSite(String siteId) throws Exception {
		return SiteDownloadForSignTest.typeAndDownload(SiteDownloadForSignTest.openDownload(home), "", siteId);
	}

	/** Builds the DN screen and waits for the toast that ends its DN download. */
	static SiteSubmitActivity open(Intent dnScreen) {
		// Counting toasts, rather than comparing their text, still works when the same message was
		// already shown, as happens when the same intent is opened twice.
		int toasts = ShadowToast.shownToastCount();
		SiteSubmitActivity a = Robolectric.buildActivity(SiteSubmitActivity.class, dnScreen).setup().get();
		// assertTrue fails the test if waitFor returns false because no new toast arrived.
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts));
		return a;
	}

	/** Ticks the rows at the given positions, taps submit and confirms the dialog. */
	static void sign(SiteSubmitActivity a, int... positions) {
		ListView list = rows(a);
		for (int p : positions) {
			// Each position is a child index of the laid-out list; clicking a row's content_layout
			// ticks it.
			list.getChildAt(p).findViewById(R.id.content_layout).performClick();
		}
		a.findViewById(R.id.btn_submit).performClick();
		// The confirm button of this dialog has the id delete_ok even though it confirms a sign.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
	}

	static ListView rows(SiteSubmitActivity a) {
		ListView list = (ListView) a.findViewById(R.id.lv_dn);
		// The rows are laid out again on every call, so the returned count and children reflect
		// the adapter's current data.
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void unsignedDnsOfTheSiteAreListed() throws Exception {
		SiteSubmitActivity a = open(downloadSite("IST-LTE-0001"));

		assertEquals("Delivery notes downloaded", ShadowToast.getTextOfLatestToast());
		ListView list = rows(a);
		// The site has three unsigned DNs; the first one carries a RAD value and the second has
		// none, so its RAD field shows an empty string.
		assertEquals(3, list.getCount());
		assertEquals("DN2014040001", text(list.getChildAt(0), R.id.tv_dname));
		assertEquals("02310ABC", text(list.getChildAt(0), R.id.tv_dfrom));
		assertEquals("RAD-IST-01", text(list.getChildAt(0), R.id.tv_rad));
		assertEquals("", text(list.getChildAt(1), R.id.tv_rad));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_submit_layout).getVisibility());
	}

	@Test
	public void siteWithoutUnsignedDnsOrWithoutCesIdShowsWhyTheListIsEmpty() throws Exception {
		// A site with no unsigned DNs and a site without a CES id each end with their own toast
		// and an empty list.
		SiteSubmitActivity none = open(downloadSite("ANK-RC-0001"));
		assertEquals("No unsigned delivery notes", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(none).getCount());

		SiteSubmitActivity refused = open(downloadSite("BKK-MC-0101"));
		assertEquals("no CES site id", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(refused).getCount());
		// The submit bar is hidden asynchronously, so this check waits rather than reading the
		// visibility once.
		assertTrue(AppTestSupport.waitFor(() -> refused.findViewById(R.id.btn_submit_layout).getVisibility() == View.GONE));
	}

	@Test
	public void selectedDnsAreSignedOnTheServerAndLeaveTheList() throws Exception {
		Intent dnScreen = downloadSite("IST-LTE-0001");
		SiteSubmitActivity a = open(dnScreen);
		a.findViewById(R.id.btn_submit).performClick();
		// Submitting with nothing ticked shows a toast and does not open the confirm dialog.
		assertEquals("Select at least one delivery note", ShadowToast.getTextOfLatestToast());

		// Rows 0 and 2 are DN2014040001 and DN2014040003; once the server has signed them, only
		// DN2014040002 is left.
		sign(a, 0, 2);
		assertTrue(AppTestSupport.waitFor(() -> rows(a).getCount() == 1));
		assertEquals("DN2014040002", text(rows(a).getChildAt(0), R.id.tv_dname));
		// stored reads what the server recorded in that file; the whole content is passed as the
		// failure message so a mismatch shows it.
		String stored = AppTestSupport.stored("signedDnUpload.jsonl");
		assertTrue(stored, stored.contains("\"DN_No\":\"DN2014040001\"") && stored.contains("\"DN_No\":\"DN2014040003\""));
		assertTrue(stored, stored.contains("\"Sign_By\":\"hw_engineer\"") && stored.contains("\"Sign_Memo\":\",,null,"));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification's ticker names the site whose DNs were signed.
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("IST-LTE-0001 delivery notes signed", shown.tickerText.toString());
		// Opening the same intent again downloads the DNs anew and finds one, so the signing was
		// kept on the server and not only in the screen.
		assertEquals(1, rows(open(dnScreen)).getCount());
	}

	@Test
	public void dnAlreadySignedElsewhereStaysAndTheFailureIsShown() throws Exception {
		Intent dnScreen = downloadSite("IST-LTE-0001");
		// Both screens load the same three DNs before either one signs.
		SiteSubmitActivity first = open(dnScreen);
		SiteSubmitActivity second = open(dnScreen);
		sign(first, 0);
		// After the first screen signs row 0 it lists two rows, while the second screen still
		// shows that DN as unsigned.
		assertTrue(AppTestSupport.waitFor(() -> rows(first).getCount() == 2));

		sign(second, 0);
		assertTrue(AppTestSupport.waitFor(() -> "Signing the delivery notes failed".equals(ShadowToast.getTextOfLatestToast())));
		// The failed sign leaves all three rows on the second screen.
		assertEquals(3, rows(second).getCount());
	}

	@Test
	public void titleOpensTheSiteDetails() throws Exception {
		SiteSubmitActivity a = open(downloadSite("IST-LTE-0001"));
		// Tapping the bar title opens a SiteDetailDialog filled from the downloaded site.
		a.findViewById(R.id.bar_title_text).performClick();

		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details instanceof SiteDetailDialog && details.isShowing());
		assertEquals("IST-LTE-0001", ((TextView) details.findViewById(R.id.tv_info_sid)).getText().toString());
		assertEquals("Sisli Tower", ((TextView) details.findViewById(R.id.tv_info_name)).getText().toString());
		assertEquals("Buyukdere Cd. 12, Sisli, Istanbul", ((TextView) details.findViewById(R.id.tv_info_address)).getText().toString());
		assertEquals("81113011A1930", ((TextView) details.findViewById(R.id.tv_info_physical)).getText().toString());
	}
}
