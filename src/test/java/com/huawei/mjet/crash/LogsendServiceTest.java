/*
 * Checks the crash-report path from end to end. A 3200-character crash text is saved where the app
 * keeps crash logs, and LogsendService is built from the intent the app recorded and then run. The
 * test then waits until the saved crash log is empty and checks that the server's log holds the
 * text as lines of at most 1500 characters.
 */
package com.huawei.mjet.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.common.Commons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsendServiceTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	@Test
	public void storedCrashTextIsSentInChunksAndThenCleared() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		StringBuilder text = new StringBuilder();
		// Repeats one exception's messages and stack trace until there are at least 3200
		// characters, and the substring then cuts the text to exactly 3200. The expected split is
		// therefore 1500, 1500 and 200 characters, each followed by a newline.
		while (text.length() < 3200) {
			Throwable ex = new IllegalStateException("site count report");
			text.append(ex.getLocalizedMessage()).append("----------------").append(ex.getMessage())
					.append("---------------").append(Log.getStackTraceString(ex));
		}
		String crash = text.substring(0, 3200);
		// What CrashHandler's thread stores; an uncaught exception would end the test JVM, so the storing path is called.
		assertTrue(Commons.isSendCrash(home, "auto_logosend"));
		Commons.saveCrashFile(crash, "w3_crash_log", home);

		home.startService(new Intent(home, LogsendService.class));
		Intent started = shadowOf(home).getNextStartedService();
		Robolectric.buildService(LogsendService.class, started).create().startCommand(0, 1);
		assertTrue(AppTestSupport.waitFor(() -> Commons.getCrashLog(home).isEmpty()));
		assertEquals(crash.substring(0, 1500) + "\n" + crash.substring(1500, 3000) + "\n" + crash.substring(3000) + "\n",
				AppTestSupport.stored("ClientCrashLogServlet.log"));
	}
}
