/*
 * Tests background downloads driven from a web page through BkDownloadJavascript. The bridge is
 * added to a WebView under INTERFACE_NAME and read back as "MEAPDownloader". Calls go through
 * js(), which runs each bridge method on its own thread as page script would. The bridge answers
 * by loading "javascript:fn(...)" URLs, which page() records and lastCall() parses. The main test
 * starts, pauses, lists, resumes and deletes a 1048576-byte download stored as eight rows, and
 * checks the saved bytes against serverFile(). Other tests cover a URL with a query and a 404
 * reported through BkDownloadManager's delegate.
 */
package com.huawei.mjet.request.bktransmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BkDownloadJavascriptTest {

	private static final String PATH = "/m/client/files/site-survey.zip";
	private static final String URL = "http://mobile.example" + PATH;
	private static final int SIZE = 1048576;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	/**
	 * Calls the bridge as a page does: on the page's JavaScript thread, and only methods marked @JavascriptInterface
	 * are reachable from it. What the bridge posts to the main thread then runs.
	 */
	private static void js(Object bridge, String name, Object... args) throws Exception {
		// Matches methods by name and argument count only. The first match must carry
		// @JavascriptInterface or the test fails, and a name with no match also fails.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
				// FutureTask runs the call on a new thread, and get() waits for it and rethrows
				// any failure wrapped in ExecutionException. Only then is the main looper idled,
				// so anything the bridge posted to the main thread has run before js returns.
				FutureTask<Object> call = new FutureTask<>(() -> m.invoke(bridge, args));
				new Thread(call).start();
				call.get();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(name);
	}

	/** A page that records the scripts run in it and, like a device's WebView, takes calls on the main thread only. */
	private static WebView page(MainActivity home, List<String> scripts) {
		WebView page = new WebView(home) {
			@Override
			public void loadUrl(String url) {
				// Throws for any load made off the main thread, so a bridge that loads a script
				// from a worker thread fails the test.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					throw new IllegalStateException("WebView called off the main thread");
				}
				scripts.add(url);
				super.loadUrl(url);
			}
		};
		// Each page gets a new bridge. The tests fetch it from the WebView shadow by the name
		// "MEAPDownloader".
		page.addJavascriptInterface(new BkDownloadJavascript(home, page), BkDownloadJavascript.INTERFACE_NAME);
		return page;
	}

	/** The argument of the last call of the page function fn the bridge made. */
	private static String lastCall(List<String> scripts, String fn) {
		// Scans from newest to oldest so that repeated callbacks such as progress give their
		// latest argument. The "javascript:fn(" prefix and the final two characters are dropped.
		// Returns null when fn was never called.
		for (int i = scripts.size() - 1; i >= 0; i--) {
			if (scripts.get(i).startsWith("javascript:" + fn + "(")) {
				String s = scripts.get(i);
				return s.substring(("javascript:" + fn + "(").length(), s.length() - 2);
			}
		}
		return null;
	}

	/** The stand-in server's bytes of a download file: the lines "<path> line <n>" cut to its size. */
	private static byte[] serverFile(String path, int size) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Appends numbered lines until there are at least size bytes, then copies exactly size
		// bytes, so the last line may be cut part way. The 262144-byte manual is built the same
		// way.
		for (int n = 1; bytes.size() < size; n++) {
			bytes.writeBytes((path + " line " + n + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		byte[] data = new byte[size];
		System.arraycopy(bytes.toByteArray(), 0, data, 0, size);
		return data;
	}

	@Test
	public void pageDownloadsPausesResumesListsAndDeletes() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		List<String> scripts = new CopyOnWriteArrayList<>();
		Object bridge = shadowOf(page(home, scripts)).getJavascriptInterface("MEAPDownloader");

		// This form takes two numbers followed by the page functions for done, failure and
		// progress. The second test uses the three-argument form that names only the functions.
		js(bridge, "initBkDownloader", 8, 8, "done", "failed", "progress");
		js(bridge, "startBkDownload", URL);
		// Pauses only after the first progress callback, which ensures some bytes have arrived.
		// The completeSize check below relies on that.
		assertTrue(AppTestSupport.waitFor(() -> lastCall(scripts, "progress") != null));
		js(bridge, "pauseBkDownload", URL);
		assertTrue(AppTestSupport.waitFor(() -> {
			List<DownloadInfo> rows = DownloadInfoStore.getInstance(home).queryByUrl(URL);
			// The pause counts as finished once there are eight rows for the URL and every one of
			// them is in Downloader.PAUSE.
			return rows.size() == 8 && rows.stream().allMatch(r -> r.getDownload_status() == Downloader.PAUSE);
		}));
		js(bridge, "getBkDownloadList", "listed", "failed");
		JSONObject paused = new JSONArray(lastCall(scripts, "listed")).getJSONObject(0);
		assertEquals(URL, paused.getString("urlstring"));
		assertEquals(SIZE, paused.getInt("fileSize"));
		assertEquals(Downloader.PAUSE, paused.getInt("downloadStatus"));
		// Both bounds matter. A completeSize above 0 shows data arrived before the pause, and one
		// below SIZE shows the pause stopped the transfer early.
		assertTrue(paused.getInt("completeSize") > 0 && paused.getInt("completeSize") < SIZE);

		js(bridge, "resumeBkDownload", URL);
		assertTrue(AppTestSupport.waitFor(() -> lastCall(scripts, "done") != null));
		assertEquals("success", new JSONObject(lastCall(scripts, "done")).getString("status"));
		assertTrue(lastCall(scripts, "progress") != null);
		// Takes the save path from the paused listing, so the file checked after resuming is the
		// one the paused download was writing.
		File saved = new File(paused.getString("savePath"));
		assertArrayEquals(serverFile(PATH, SIZE), Files.readAllBytes(saved.toPath()));
		js(bridge, "getBkDownloadList", "listed", "failed");
		assertEquals(SIZE, new JSONArray(lastCall(scripts, "listed")).getJSONObject(0).getInt("completeSize"));

		js(bridge, "deleteBkDownload", URL);
		js(bridge, "getBkDownloadList", "listed", "failed");
		assertEquals("[]", lastCall(scripts, "listed"));
	}

	@Test
	public void aDownloadUrlWithAQueryIsSavedUnderItsFileExtension() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		List<String> scripts = new CopyOnWriteArrayList<>();
		Object bridge = shadowOf(page(home, scripts)).getJavascriptInterface("MEAPDownloader");
		String url = "http://mobile.example/m/client/files/site-manual.pdf?v=2";

		js(bridge, "initBkDownloader", "done", "failed", "progress");
		js(bridge, "startBkDownload", url);
		assertTrue(AppTestSupport.waitFor(() -> lastCall(scripts, "done") != null));
		js(bridge, "getBkDownloadList", "listed", "failed");
		String saved = new JSONArray(lastCall(scripts, "listed")).getJSONObject(0).getString("savePath");
		// The "?v=2" query does not reach the saved name, which ends with ".pdf" taken from the
		// URL's path.
		assertTrue(saved, saved.endsWith(".pdf"));
		assertArrayEquals(serverFile("/m/client/files/site-manual.pdf", 262144), Files.readAllBytes(new File(saved).toPath()));
		js(bridge, "deleteBkDownload", url);
	}

	@Test
	public void missingFileGoesToTheDelegateAsFailureAndIsNotListed() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		List<String> failures = new CopyOnWriteArrayList<>();
		BkDownloadManager manager = BkDownloadManager.getInstance(home);
		manager.setDownloadDelegate(new IDownloadDelegate() {
			public void downloadProgress(String url, int progress) {
			}

			public void downloadSuccess(String url) {
			}

			public void downloadFailure(String url, String code) {
				failures.add(url + " " + code);
			}
		});
		String missing = "http://mobile.example/m/client/files/none.zip";
		File target = new File(home.getFilesDir(), "none.zip");
		// Nothing waits after startDownload. The 404 must therefore already have reached the
		// delegate by the time it returns, with no list entry and no target file left.
		manager.startDownload(missing, target.getPath());
		assertEquals("[" + missing + " 404]", failures.toString());
		assertTrue(manager.getDownloadList().isEmpty());
		assertTrue(!target.exists());
	}
}
