/*
 * Covers session renewal on the DN sign-off screen. setUp clears two static singletons, logs in
 * and downloads site IST-LTE-0001 for signing. It then expires the sessions and builds the DN
 * screen from the download's intent, so even the first DN load must log in again. In one test,
 * automatic login succeeds and a submit completes. In the other, the stored password is emptied,
 * so renewal fails and the screen offers the login page.
 */
package com.huawei.it.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.custom.ToastUnit;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.main.MainActivity;
import com.huawei.it.sitesign.SiteDownloadForSignTest;
import com.huawei.it.sitesign.SiteSubmitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteSignWebServiceUtilTest {

	private SiteSubmitActivity dnScreen;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		// Clearing both statics makes the util and the toast helper be created again for this
		// test's activities.
		SiteSignWebServiceUtil.siteSignWebServiceUtil = null;
		ToastUnit.toastUnit = null;
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		Intent next = SiteDownloadForSignTest.typeAndDownload(SiteDownloadForSignTest.openSiteSign(home), "", "IST-LTE-0001");
		AppTestSupport.expireSessions();
		dnScreen = Robolectric.buildActivity(SiteSubmitActivity.class, next).setup().get();
	}

	private ListView rows() {
		ListView list = (ListView) dnScreen.findViewById(R.id.lv_dn);
		// populateItems lays the rows out so getChildAt returns views. It runs on every call
		// because the list changes between polls.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void expiredSessionLogsInAgainAndRepeatsTheDnDownloadAndTheSubmit() throws Exception {
		// Three DN rows appear, which already needed the renewed session, since setUp expired it.
		assertTrue(AppTestSupport.waitFor(() -> rows().getCount() == 3));

		AppTestSupport.expireSessions();
		// The second row is checked and the submit confirmed after another expiry. The list drops
		// to two rows, and the upload holds DN2014040002 with sign number 0302A1B2.
		rows().getChildAt(1).findViewById(R.id.iv_check).performClick();
		dnScreen.findViewById(R.id.btn_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		assertTrue(AppTestSupport.waitFor(() -> rows().getCount() == 2));
		assertTrue(AppTestSupport.stored("signedDnUpload.jsonl").contains("\"DN_No\":\"DN2014040002\",\"Sign_No\":\"0302A1B2\""));
	}

	@Test
	public void failedAutomaticLoginOnTheDnScreenLeadsToTheLoginPage() throws Exception {
		assertTrue(AppTestSupport.waitFor(() -> rows().getCount() == 3));
		// An empty stored password makes the next automatic login fail.
		dnScreen.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE).edit().putString("user_password", "").commit();
		AppTestSupport.expireSessions();
		rows().getChildAt(0).findViewById(R.id.content_layout).performClick();
		dnScreen.findViewById(R.id.btn_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();

		// The prompt text is compared literally, so changing that string breaks this wait.
		assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()
						.equals("Automatic login failed. Log in again?")));
		Dialog prompt = ShadowDialog.getLatestDialog();
		prompt.findViewById(R.id.delete_ok).performClick();
		Intent next = shadowOf(dnScreen).getNextStartedActivity();
		// Accepting the prompt opens the login page and finishes the DN screen, and nothing was
		// uploaded.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(dnScreen.isFinishing());
		assertEquals("", AppTestSupport.stored("signedDnUpload.jsonl"));
	}
}
