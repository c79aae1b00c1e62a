/*
 * Checks two MPUtility helpers after a login. pdfreader must start the PDF viewer for a result
 * with REQUEST_PDF and the file's path. When the intent of openW3m resolves to no activity, it
 * offers a download, and accepting it starts an installer intent for a 65536-byte package.
 */
package com.huawei.mjet.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vudroid.pdfdroid.PdfViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class MPUtilityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	@Test
	public void pdfreaderOpensThePdfScreenWithTheFile() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File pdf = new File(home.getFilesDir(), "site-manual.pdf");
		// PdfViewerActivity here only shows its fileName and fileUrl extras as text, so a PDF
		// header is enough content.
		Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
		MPUtility.pdfreader(home, pdf.getPath());
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MPUtility.REQUEST_PDF, started.requestCode);
		Activity viewer = Robolectric.buildActivity(PdfViewerActivity.class, started.intent).setup().get();
		TextView shown = (TextView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The content frame's first child is that TextView, so fileName must have been PDF NAME
		// and fileUrl the file's path.
		assertEquals("PDF NAME\n" + pdf.getPath(), shown.getText().toString());
	}

	@Test
	public void openW3mWithoutTheW3AppOffersItsDownloadAndInstallsIt() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		// With checkActivities on, starting an intent that no activity resolves throws, which
		// makes the app look absent and brings up the download offer.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MPUtility.openW3m(home);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.mjet_w3update_message), shadowOf(offer).getMessage().toString());
		// Turned off again so the installer intent started after the click is recorded, although
		// no installer is registered.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(65536, new File(install.getData().getPath()).length());
	}
}
