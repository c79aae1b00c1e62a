/*
 * Tests FileDownload on one PDF URL whose showName query gives the name shown in the notification.
 * The first download reaches FLIEDOWNLOADOVER and saves 262144 bytes as the MD5 of the URL plus
 * ".pdf". It also closes its progress dialog and leaves one notification at 100. The second
 * download of the same URL is cancelled from its dialog once progress arrives. After that, no file
 * exists at the path, the notification count drops from 2 to 1 and no completion code arrives.
 */
package com.huawei.mjet.request.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.common.Commons;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import md5.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

	private static final String URL = "http://mobile.example/m/client/files/site-manual.pdf?showName=SiteManual";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	/** Records the what codes FileDownload sends to its caller. */
	private static Handler recorder(List<Integer> whats) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
	}

	@Test
	public void downloadsWithNotificationAndProgressAndCancelsFromTheDialog() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The expected name is the MD5 of the whole URL, query included, followed by the extension
		// of its path.
		File file = new File(Commons.getAppAttachmentPath(home), MD5.ToMD5(URL) + ".pdf");

		List<Integer> whats = new CopyOnWriteArrayList<>();
		new FileDownload(home, URL, null, recorder(whats), true);
		assertTrue(AppTestSupport.waitFor(() -> whats.contains(FileDownload.FLIEDOWNLOADOVER)));
		assertTrue(whats.contains(FileDownload.FILEDOWNLOADPROGRESS));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(262144, file.length());
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII)
				.startsWith("/m/client/files/site-manual.pdf line 1\n"));
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(home.getString(R.string.mjet_filedownload_loadover), shown.get(0).tickerText);
		// Inflates the notification's RemoteViews into a throwaway FrameLayout so that its file
		// name text and progress bar can be read.
		View row = shown.get(0).contentView.apply(home, new FrameLayout(home));
		assertEquals("SiteManual", ((TextView) row.findViewById(R.id.filename)).getText().toString());
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.filedown_progress)).getProgress());

		List<Integer> again = new CopyOnWriteArrayList<>();
		new FileDownload(home, URL, null, recorder(again), true);
		// Waiting for a progress message ensures the second transfer has begun before the dialog's
		// cancel button is pressed.
		assertTrue(AppTestSupport.waitFor(() -> again.contains(FileDownload.FILEDOWNLOADPROGRESS)));
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A fixed 2500 ms wait that uses waitFor as a sleep and ignores its result. It gives the
		// cancelled download time to remove the file and its notification.
		long end = System.currentTimeMillis() + 2500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(file.exists());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertFalse(again.contains(FileDownload.FLIEDOWNLOADOVER));
	}
}
