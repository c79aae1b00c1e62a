/*
 * Drives the update check from the settings screen against a server whose offered version the test
 * can raise. openSettings logs in, clicks the main screen's right button and builds
 * SettingActivity from the intent that click started for a result. With no newer version, the
 * check ends in the up-to-date toast. After offerVersion, it shows a version alert whose positive
 * button downloads the package and hands it to an installer intent.
 */
package com.huawei.mjet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.configuration.SettingActivity;
import com.huawei.it.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MPUpgradeTaskTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	private static SettingActivity openSettings() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		home.findViewById(R.id.main_right_btn).performClick();
		// Taking the recorded start and reusing its intent gives the settings screen the same
		// extras the main screen sent.
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/** Makes the stand-in server offer the given version. */
	private static void offerVersion(String version) throws IOException {
		AppTestSupport.control("latest-version?version=" + version);
	}

	@Test
	public void anUpToDateAppIsToldSo() {
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.layout_update).performClick();
		String latest = settings.getString(R.string.mjet_renew_download_alert);
		assertTrue(AppTestSupport.waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast())));
		// The last alert built is the check's progress dialog, which must be closed by the time
		// the toast is up.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		SettingActivity settings = openSettings();
		offerVersion("2.0");
		settings.findViewById(R.id.layout_update).performClick();
		String title = settings.getString(R.string.mjet_version_alert_title);
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so the download starts before the polling
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null));
		Dialog progress = null;
		// The download bar is the last shown ProgressDialog with a maximum of 100. With no match,
		// progress stays null and the next lines fail.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog && ((ProgressDialog) shown).getMax() == 100) {
				progress = shown;
			}
		}
		ProgressDialog bar = (ProgressDialog) progress;
		// The bar's current value is the failure message, so a stalled download shows how far it
		// got.
		assertTrue(String.valueOf(bar.getProgress()), AppTestSupport.waitFor(() -> bar.getProgress() == 100));
		assertTrue(!progress.isShowing());
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file handed to the installer must be a zip whose version.txt names 2.0, the version
		// offered above.
		try (ZipFile zip = new ZipFile(apk)) {
			assertTrue(new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes()).contains("version=2.0"));
		}
	}
}
