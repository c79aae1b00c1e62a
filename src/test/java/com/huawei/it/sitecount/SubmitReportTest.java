/*
 * Tests submitting a site's count report from the count screen's menu. Each test stores a counted
 * site, then opens the count screen as a subcontractor and waits for its stock download to end
 * through `openWithStock`. It then submits and checks the toast, dialogs, notifications, the
 * stored site status and the JSON lines the server recorded under REPORTS. The cases are: an
 * incomplete count sent anyway, a refused report, no network, an expired session, a doubled submit
 * and a temporary site replaced through the site entry screen. The helpers poll shared Robolectric
 * state: the latest dialog, the latest toast and all posted notifications.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.App;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitReportTest {

	/**
	 * The server-side store of received reports, read as text with one JSON line per report; an
	 * empty string means no report was stored.
	 */
	private static final String REPORTS = "siteCountReportUpload.jsonl";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
	}

	@Test
	public void aSubcontractorSubmitsTheCountReportAfterSeeingWhatIsMissing() throws Exception {
		// The site gets three counts and no fourth, so the submit check finds an item missing.
		SiteDetail site = countedSite("IST-LTE-0001", "181117D1D1D76", false);
		SiteCountActivity count = openWithStock("181117D1D1D76");
		submit(count);

		assertTrue(AppTestSupport.waitFor(() -> message(count.getString(R.string.system_count_submit_check_fail))));
		// In the missing-item dialog, the `delete_cancel` button carries the "Submit" label and
		// sends the report anyway.
		Button anyway = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.delete_cancel);
		assertEquals("Submit", anyway.getText().toString());
		anyway.performClick();
		// Both conditions are needed, because the toast appears before the report thread saves the
		// site status.
		assertTrue(AppTestSupport.waitFor(() -> "Count report submitted".equals(ShadowToast.getTextOfLatestToast())
				&& submitted("IST-LTE-0001")));

		JSONObject report = new JSONObject(AppTestSupport.stored(REPORTS).trim());
		assertEquals(AppTestSupport.SUBC_USER, report.getString("userID"));
		JSONObject sent = report.getJSONObject("siteCountReport").getJSONArray("Sites").getJSONObject(0);
		assertEquals("IST-LTE-0001", sent.getString("Site_ID"));
		assertEquals("181117D1D1D76", sent.getString("CES_Site_ID"));
		assertEquals(AppTestSupport.SUBC_USER, sent.getString("Count_By"));
		// Three items, one for each count stored when `complete` is false.
		assertEquals(3, sent.getJSONArray("Item_List").length());
		assertEquals(3, CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus());
		assertTrue(notified("IST-LTE-0001 Count report submitted"));
		// The submitted status is saved on the same database row, not on a new copy of the site.
		assertEquals(site.getId(), CountSteps.db().querySiteList("IST-LTE-0001").get(0).getId());
	}

	@Test
	public void aRefusedReportIsQueuedForTheBackgroundAndNotStored() throws Exception {
		countedSite("IST-LTE-0042", "181117ZZZZZ42", true);
		// With null, the wait ends on a notification rather than on stored stock rows.
		SiteCountActivity count = openWithStock(null);
		submit(count);
		// When the server refuses the report, the site is left with status 4 for the background
		// resubmit, and the server stores nothing.
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.db().querySiteList("IST-LTE-0042").get(0).getSiteStatus() == 4));
		assertEquals("", AppTestSupport.stored(REPORTS));
		assertTrue(notified("IST-LTE-0042 Count report submit failed"));
	}

	@Test
	public void withoutNetworkTheReportIsQueuedForTheBackground() throws Exception {
		countedSite("IST-LTE-0001", "181117D1D1D76", true);
		SiteCountActivity count = openWithStock("181117D1D1D76");
		CountSteps.network(false);
		// The status check below runs without a wait, so marking the site with status 4 after the
		// network dialog happens before `submit` returns.
		submit(count);
		assertEquals("No network connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(4, CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus());
		assertEquals("", AppTestSupport.stored(REPORTS));
	}

	@Test
	public void anExpiredSessionLogsInAgainAndTheReportIsSentOnce() throws Exception {
		countedSite("IST-LTE-0001", "181117D1D1D76", true);
		SiteCountActivity count = openWithStock("181117D1D1D76");
		// The expired session forces a login before the report goes through; a single stored line
		// shows the report was not also sent on the failed first attempt.
		AppTestSupport.expireSessions();
		submit(count);
		assertTrue(AppTestSupport.waitFor(() -> "Count report submitted".equals(ShadowToast.getTextOfLatestToast())
				&& submitted("IST-LTE-0001")));
		assertEquals(1, AppTestSupport.stored(REPORTS).trim().split("\n").length);
	}

	@Test
	public void aSecondSubmitOfTheSiteBeforeTheFirstHasEndedIsRefused() throws Exception {
		SiteDetail site = countedSite("IST-LTE-0001", "181117D1D1D76", true);
		SiteCountActivity count = openWithStock("181117D1D1D76");
		List<Integer> whats = new ArrayList<>();
		// Records each message `what` that `submitReport` sends, in order, on the main looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
		// as the screen and the background resubmit both call it
		WebServiceUtil.submitReport(count, handler, (App) count.getApplication(), site);
		WebServiceUtil.submitReport(count, handler, (App) count.getApplication(), site);
		assertTrue(AppTestSupport.waitFor(() -> whats.contains(WebServiceUtil.MSG_SUBMIT_REPORT_SUCCESS)));
		// Exactly two messages arrive. The second call is answered with MSG_SITECOUNT_SUBMITING,
		// while the first call's report goes through and sends success.
		assertEquals(List.of(WebServiceUtil.MSG_SITECOUNT_SUBMITING, WebServiceUtil.MSG_SUBMIT_REPORT_SUCCESS), whats);
		// The refused call also shows the submit_msg toast, and only one report line reaches the
		// server.
		assertTrue(ShadowToast.showedToast(count.getString(R.string.submit_msg)));
		assertEquals(1, AppTestSupport.stored(REPORTS).trim().split("\n").length);
	}

	@Test
	public void aTemporarySiteIsReplacedThroughTheSiteEntryScreenBeforeItsReportIsSent() throws Exception {
		// A temporary site with an empty CES id has no server site to report against, so
		// submitting first asks for site details.
		SiteDetail temporary = CountSteps.storeSite("20240101001", "", 1, 1);
		CountSteps.storeCount(temporary, "04150101", "", "25.0");
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		// The result tab is built before submitting.
		CountSteps.tab(count, CountResultActivity.class, "0");
		submit(count);
		assertTrue(message(count.getString(R.string.please_input_site_info)));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();

		// Confirming the prompt starts the site entry screen for a result.
		ShadowActivity.IntentForResult entry = CountSteps.nextForResult(count, InputSiteInfo.class);
		InputSiteInfo input = CountSteps.open(InputSiteInfo.class, entry.intent);
		input.findViewById(R.id.btn_download).performClick();
		// Downloading with both fields empty shows a toast and leaves the screen open.
		assertEquals(input.getString(R.string.site_download_null_msg2), ShadowToast.getTextOfLatestToast());
		((EditText) input.findViewById(R.id.query_project_code)).setText("THNFGBMO140401743457614");
		((EditText) input.findViewById(R.id.query_site_id)).setText("BKK-MC-0102");
		input.findViewById(R.id.btn_download).performClick();
		assertTrue(input.isFinishing());
		// The result is handed back to the count screen by hand, which then submits using the
		// downloaded site.
		shadowOf(count).receiveResult(entry.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());

		assertTrue(AppTestSupport.waitFor(() -> "Count report submitted".equals(ShadowToast.getTextOfLatestToast())));
		JSONObject sent = new JSONObject(AppTestSupport.stored(REPORTS).trim()).getJSONObject("siteCountReport")
				.getJSONArray("Sites").getJSONObject(0);
		assertEquals("BKK-MC-0102", sent.getString("Site_ID"));
		assertEquals("2011300THBK01", sent.getString("CES_Site_ID"));
		// One site remains in storage, so the temporary site was replaced and no second site was
		// added.
		assertEquals(1, CountSteps.db().querySiteList(null).size());
	}

	/** The report thread saves the submitted status after it has told the screen. */
	private static boolean submitted(String siteId) {
		// `get(0)` throws if no site with this ID is stored.
		return CountSteps.db().querySiteList(siteId).get(0).getSiteStatus() == 3;
	}

	/** A downloaded site with counts; with all four items of IST-LTE-0001's stock when complete. */
	private static SiteDetail countedSite(String siteId, String cesSiteId, boolean complete) {
		// The three counts are always stored; the fourth, quantity-only item is added only when
		// `complete` is true.
		SiteDetail site = CountSteps.storeSite(siteId, cesSiteId, 0, 1);
		CountSteps.storeCount(site, "02310ABC", "2162978TTM31B3071144", "1.0");
		CountSteps.storeCount(site, "0302A1B2", "02Q7I8W4Z7L0K3C2", "1.0");
		CountSteps.storeCount(site, "04150101", "", "25.0");
		if (complete) {
			CountSteps.storeCount(site, "14130188", "", "2.5");
		}
		return site;
	}

	/** Opens the site as a subcontractor and waits until its stock download has ended. */
	private static SiteCountActivity openWithStock(String cesSiteId) {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		// A null id waits for either stock notification; otherwise the wait ends once five stock
		// rows are stored for the CES site.
		assertTrue(AppTestSupport.waitFor(() -> cesSiteId == null
				? notified("Site inventory") || notified("The server has no inventory")
				: CountSteps.db().querySystemItemDetailList(cesSiteId, 0, 10).size() == 5));
		return count;
	}

	private static void submit(SiteCountActivity count) {
		// The submit entry is in the popup that the right header button opens, so this reads the
		// latest popup window.
		count.findViewById(R.id.right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.submit).performClick();
	}

	/**
	 * True only while the latest dialog is showing and its message view holds exactly this text.
	 * Dialogs without a message view give false instead of throwing.
	 */
	private static boolean message(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_message) != null
				&& text.equals(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
	}

	/**
	 * A substring match on the ticker text of every notification posted so far; notifications
	 * without a ticker are skipped.
	 */
	private static boolean notified(String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		for (Notification n : all) {
			if (n.tickerText != null && n.tickerText.toString().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
