/*
 * Tests resumable uploads by EDMBkFileUploader and BkFileUploader against the test server. The
 * server records each call it serves in "edm.log", and cut() can tell it to drop one part. Each
 * upload asks for confirmation in a dialog that press() accepts. Results arrive as message codes
 * on the caller handler, which keeps them together with progress values and the last DocVO. A
 * single-thread upload sends the 300000-byte file as one range. A multi-thread upload sends two
 * 150000-byte ranges. After a cut or a cancel, the next upload's dialog offers "Resume", and the
 * server log shows that only the missing bytes are sent. setUp clears the statics that would
 * otherwise carry uploaders, the database helper and server lists from one test into the next.
 */
package com.huawei.mjet.request.upload.bktransmission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.insight.InsightManager;
import com.huawei.mjet.request.upload.bktransmission.multiThread.MPUploader;
import com.huawei.mjet.request.upload.bktransmission.singleThread.MPSingleUploader;
import com.huawei.mjet.utility.MPEdmUtility;
import com.huawei.mjet.utility.MPUtility;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EDMBkFileUploaderTest {

	private static final int SIZE = 300000;

	/** What the caller's handler received: message codes, the progress values, the last document. */
	private final List<Integer> whats = new ArrayList<>();
	private final List<Integer> progress = new ArrayList<>();
	private DocVO doc;
	/**
	 * Only messages carrying a DocVO update doc, and only UPLOAD_AS_RESULT_PROGRESS messages add
	 * to progress. progress therefore holds upload_progress values in the order they arrived.
	 */
	private final Handler caller = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
			if (msg.obj instanceof DocVO) {
				doc = (DocVO) msg.obj;
				if (msg.what == AbstractBkUploader.UPLOAD_AS_RESULT_PROGRESS) {
					progress.add(doc.getUpload_progress());
				}
			}
		}
	};
	/**
	 * The last dialog press() accepted. It is kept so the next press() waits for a different
	 * dialog, and so tests can read its positive button text.
	 */
	private AlertDialog lastDialog;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		// a device always has an ANDROID_ID (the uploads send it encrypted as Hw-Imei-Number); Robolectric's is unset
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"5a1e0c9d2b7f4e61");
		// the uploaders, their database helper and the server cache are kept in statics between tests
		setStatic(MPSingleUploader.class, "instance", null);
		setStatic(MPUploader.class, "instance", null);
		setStatic(MPEdmUtility.class, "cachedServers", new ArrayList<MPEdmUtility.ServerModel>());
		// Closes the open helper before clearing the static, so the next test opens its own helper
		// instead of inheriting this one.
		if (UploadDBManager.uploadDBManager != null) {
			UploadDBManager.uploadDBManager.close();
		}
		UploadDBManager.uploadDBManager = null;
		// Clears the default server and the upload token, so no value set by an earlier test
		// carries over.
		MPEdmUtility.DEFAULT_SERVER = "";
		BkHttpRequest.setUploadToken("");
	}

	/**
	 * Uses reflection to reach private fields; passing null to set works only because every field
	 * named here is static.
	 */
	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * A Random seeded with 7 gives the same 300000 lowercase letters on every run. The letters are
	 * ASCII, so content() can compare the file with what the server stored as a UTF-8 string.
	 */
	private static File file(MainActivity home, String name) throws Exception {
		byte[] data = new byte[SIZE];
		Random random = new Random(7);
		for (int i = 0; i < SIZE; i++) {
			data[i] = (byte) ('a' + random.nextInt(26));
		}
		File file = new File(home.getFilesDir(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static String content(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Whether the stand-in's EDM log holds text yet. */
	private static boolean logged(String text) {
		try {
			return AppTestSupport.stored("edm.log").contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/** Makes the stand-in drop the next upload part that covers byte at, after holding it hold ms. */
	private static void cut(long at, long hold) throws Exception {
		AppTestSupport.control("edm-cut?at=" + at + "&hold=" + hold);
	}

	/** Waits for the next upload dialog, checks its title and presses its positive button. */
	private void press(String title) {
		// A dialog counts only when it differs from lastDialog, so two presses in a row wait for
		// two separate dialogs.
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != lastDialog));
		lastDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(lastDialog).getTitle().toString());
		lastDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * An upload ends on either FINISHED or FAILED. Tests then read the last recorded code to tell
	 * which.
	 */
	private boolean ended() {
		return whats.contains(AbstractBkUploader.UPLOAD_AS_RESULT_FINISHED)
				|| whats.contains(AbstractBkUploader.UPLOAD_AS_RESULT_FAILED);
	}

	@Test
	public void uploadChoosesTheReachableServerAndStoresTheWholeFile() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "site-photos.zip");

		new EDMBkFileUploader(home).upload(file.getPath(), caller);
		press("Upload this file?");

		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FINISHED, (int) whats.get(whats.size() - 1));
		// The last progress value is 98, not 100, even for an upload that finishes. The resume
		// test checks the same ceiling.
		assertEquals(98, (int) progress.get(progress.size() - 1));
		assertEquals("ShenZhen", doc.getHw_server_name());
		assertEquals(content(file), AppTestSupport.stored("site-photos.zip"));
		// A single uploadFile call covering 0-300000 that wrote all 300000 bytes shows that the
		// single-thread path sends the file in one part.
		assertTrue(AppTestSupport.stored("edm.log").contains("uploadFile site-photos.zip 0-300000 wrote 300000\n"));
		// the thread that estimated the progress ends with the upload
		assertTrue(AppTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("MPSingleUploader$ProgressThread"))));
	}

	@Test
	public void anUploadAfterAUsageEventOpenedTheFrameworkDatabaseStillKeepsItsRecord() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		// Clearing InsightManager's instance makes meapLog open its database again just before the
		// upload, which is the case this test covers.
		setStatic(InsightManager.class, "instance", null);
		MPUtility.meapLog(home, "upload site photos");
		File file = file(home, "site-photos.zip");

		new EDMBkFileUploader(home).upload(file.getPath(), caller);
		press("Upload this file?");

		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FINISHED, (int) whats.get(whats.size() - 1));
		assertEquals(content(file), AppTestSupport.stored("site-photos.zip"));
	}

	@Test
	public void multiThreadUploadSendsTwoPartsAndFinishes() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "site-photos.zip");

		new EDMBkFileUploader(home).upload(file.getPath(), true, caller);
		press("Upload this file?");

		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FINISHED, (int) whats.get(whats.size() - 1));
		assertTrue(progress.contains(98));
		String log = AppTestSupport.stored("edm.log");
		// Halving 300000 gives the ranges 0-150000 and 150000-300000, and each writes 150000
		// bytes.
		assertTrue(log.contains("uploadFile site-photos.zip 0-150000 wrote 150000\n"));
		assertTrue(log.contains("uploadFile site-photos.zip 150000-300000 wrote 150000\n"));
		assertEquals(content(file), AppTestSupport.stored("site-photos.zip"));
	}

	@Test
	public void multiThreadPartCutOffIsReportedAndResumedAlone() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "site-photos.zip");
		// Byte 200000 lies in the second part, 150000-300000, so only that part is cut. The first
		// part still completes, as the wait on its log entry shows.
		cut(200000, 0);

		new EDMBkFileUploader(home).upload(file.getPath(), true, caller);
		press("Upload this file?");
		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FAILED, (int) whats.get(whats.size() - 1));
		assertTrue(AppTestSupport.waitFor(() -> logged("uploadFile site-photos.zip 0-150000 wrote 150000\n")));

		whats.clear();
		progress.clear();
		new EDMBkFileUploader(home).upload(file.getPath(), true, caller);
		press("Upload this file?");
		assertEquals("Resume", lastDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FINISHED, (int) whats.get(whats.size() - 1));
		// While resuming, every progress value stays at or below 98, and 98 is reached.
		assertTrue(progress.toString(), progress.stream().allMatch(p -> p <= 98) && progress.contains(98));
		assertEquals(content(file), AppTestSupport.stored("site-photos.zip"));
		String log = AppTestSupport.stored("edm.log");
		// Equal first and last indexes mean the 0-150000 part appears in the log only once, so the
		// resume did not send it again.
		assertEquals(log.indexOf(" 0-150000 "), log.lastIndexOf(" 0-150000 "));
		// The log must end with the second part sent again in full (150000 bytes), followed by
		// checkFile reporting the file stored.
		assertTrue(log, log.endsWith("\nuploadFile site-photos.zip 150000-300000 wrote 150000\ncheckFile site-photos.zip stored\n"));
	}

	@Test
	public void uploadCutOffPartWayResumesFromTheByteTheServerHolds() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "site-photos.zip");
		// The cut at 120000 leaves the server holding 120000 bytes. The resume asks getFileLength,
		// gets 120000 and sends 120000-300000, which is 180000 bytes (300000 - 120000).
		cut(120000, 0);

		new EDMBkFileUploader(home).upload(file.getPath(), caller);
		press("Upload this file?");
		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FAILED, (int) whats.get(whats.size() - 1));

		whats.clear();
		new EDMBkFileUploader(home).upload(file.getPath(), caller);
		press("Upload this file?");
		assertEquals("Resume", lastDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FINISHED, (int) whats.get(whats.size() - 1));
		String log = AppTestSupport.stored("edm.log");
		assertTrue(log.contains("uploadFile site-photos.zip 0-300000 wrote 120000 cut\n"
				+ "getFileLength site-photos.zip 120000\n"
				+ "uploadFile site-photos.zip 120000-300000 wrote 180000\n"
				+ "checkFile site-photos.zip stored\n"));
		assertEquals(content(file), AppTestSupport.stored("site-photos.zip"));
	}

	/**
	 * Uploads the file while the stand-in holds the part that covers byte at, cancels the upload
	 * during the hold and waits until the held part has been dropped.
	 */
	private void cancelWhileHeld(MainActivity home, File file, long at, boolean multiThread) throws Exception {
		// Holding for 1500 ms keeps the part open while the cancel is made. The 2500 ms wait after
		// cancelling lasts longer than that hold.
		cut(at, 1500);
		EDMBkFileUploader uploader = new EDMBkFileUploader(home);
		uploader.upload(file.getPath(), multiThread, caller);
		press("Upload this file?");
		assertTrue(AppTestSupport.waitFor(() -> logged(" cut\n")));
		uploader.cancelUploadFile(home, file.getPath());
		long end = System.currentTimeMillis() + 2500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void cancelStopsTheUploadWithoutReportAndLeavesItToResume() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "site-photos.zip");
		cancelWhileHeld(home, file, 120000, false);
		// Neither FINISHED nor FAILED arrived and no checkFile ran, so the cancel ended the upload
		// without a report. The next upload's dialog must still offer Resume.
		assertFalse(ended());
		assertFalse(AppTestSupport.stored("edm.log").contains("checkFile"));

		new EDMBkFileUploader(home).upload(file.getPath(), caller);
		press("Upload this file?");
		assertEquals("Resume", lastDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void cancelStopsAMultiThreadUploadToo() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "site-photos.zip");
		// Byte 200000 is in the second of the two 150000-byte parts, so the cut and cancel hit the
		// multi-thread path.
		cancelWhileHeld(home, file, 200000, true);
		assertFalse(ended());
	}

	@Test
	public void emptyServerListFallsBackToTheDefaultServerWhichRefusesAnUploadWithoutToken() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		File file = file(home, "quality-report.pdf");

		new BkFileUploader(home, caller).upload(file.getPath(), "QMS", "hw_qms_report");
		press("Upload this file?");

		assertTrue(AppTestSupport.waitFor(this::ended));
		assertEquals(AbstractBkUploader.UPLOAD_AS_RESULT_FAILED, (int) whats.get(whats.size() - 1));
		// Expects the same server name as the first test even though no server was listed for
		// "QMS".
		assertEquals("ShenZhen", doc.getHw_server_name());
		// The failure's error message starts with "EDM-0907", and the log below records
		// createEmptyFile refused for the token.
		assertTrue(doc.getError_message().startsWith("EDM-0907"));
		String log = AppTestSupport.stored("edm.log");
		// The log records the server list request for "QMS" with 0 as its last field.
		assertTrue(log.contains("serverList QMS 0\n"));
		assertTrue(log.contains("createEmptyFile refused: token\n"));
	}
}
