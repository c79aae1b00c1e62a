/*
 * Runs MPUtility.EDMUpload on a one-line report written to the app's files directory. A
 * main-looper Handler records each message's what and obj in two parallel lists. On success, the
 * test expects objs 10, 20, 70 and 100, then a closing UPLOAD_SUCCESS whose result names a
 * document id, and a stored copy equal to the file. With the network cut or the session expired,
 * it expects a failure message or the login screen, and nothing stored.
 */
package com.huawei.mjet.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.main.MainActivity;
import com.huawei.it.sitecount.CountSteps;
import com.huawei.mjet.request.upload.MPUploadTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MPUtilityEdmUploadTest {

	private final List<Integer> whats = new ArrayList<>();
	private final List<Object> objs = new ArrayList<>();
	/**
	 * handleMessage runs on the main looper and appends to both lists together, so index k of
	 * whats and objs always describes the same message.
	 */
	private final Handler caller = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
			objs.add(msg.obj);
		}
	};

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	private static File report(MainActivity home) throws Exception {
		File file = new File(home.getFilesDir(), "count-report.txt");
		Files.write(file.toPath(), "Site IST-LTE-0001: 12 items counted\n".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void edmUploadSendsTheFileWithAFreshTokenAndReportsProgressThenSuccess() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = report(home);

		MPUtility.EDMUpload(home, file.getPath(), caller);

		assertTrue(AppTestSupport.waitFor(() -> whats.contains(MPUploadTask.UPLOAD_SUCCESS)
				|| whats.contains(MPUploadTask.UPLOAD_FAILURE)));
		// The last recorded message must be the terminal one, and every earlier obj is a progress
		// value, checked in order.
		int last = whats.size() - 1;
		assertEquals(MPUploadTask.UPLOAD_SUCCESS, (int) whats.get(last));
		assertEquals(List.of(10, 20, 70, 100), objs.subList(0, last));
		assertTrue(String.valueOf(((Map<?, ?>) objs.get(last)).get("result")).contains("\"hw_doc_id\""));
		assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
				AppTestSupport.stored("count-report.txt"));
		// the upload trusts the certificate it opens from the assets
		home.getAssets().open("caroot.cer").close();
	}

	@Test
	public void edmUploadWhoseTokenRequestFailsReportsFailureAndSendsNothing() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = report(home);
		CountSteps.network(false);

		MPUtility.EDMUpload(home, file.getPath(), caller);

		assertTrue(AppTestSupport.waitFor(() -> whats.contains(MPUploadTask.UPLOAD_FAILURE)));
		// The failure must be the very first message, so no progress may come before it; its
		// result text is the network alert string.
		assertEquals(home.getString(R.string.mjet_network_alert), String.valueOf(((Map<?, ?>) objs.get(0)).get("result")));
		assertEquals("", AppTestSupport.stored("count-report.txt"));
	}

	@Test
	public void edmUploadAfterTheSessionEndedOpensTheLoginPageAndSendsNothing() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = report(home);
		AppTestSupport.expireSessions();

		MPUtility.EDMUpload(home, file.getPath(), caller);

		assertTrue(AppTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// An ended session yields no handler message at all; the upload starts LoginActivity
		// instead.
		assertTrue(whats.isEmpty());
		assertEquals("", AppTestSupport.stored("count-report.txt"));
	}
}
