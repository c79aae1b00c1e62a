/*
 * Checks the day's log file that CrashHandler writes under AppConfig.FILEPATH/Log, named by
 * today's date as yyyy_MM_dd.log. setUp resets the server and removes every file in that folder,
 * so each test starts with no logs. One test checks that login and a later error both land in the
 * day's file; the other checks the clean-up of old files.
 */
package com.huawei.it.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.it.AppTestSupport;
import com.huawei.it.model.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private final File logDir = new File(AppConfig.FILEPATH, "Log");
	/**
	 * The name is fixed when the test object is built, and log() can read only a file with exactly
	 * this date name.
	 */
	private final File today = new File(logDir, new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".log");

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		File[] old = logDir.listFiles();
		// The null check covers a Log folder that does not exist yet, where listFiles returns
		// null.
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void theDaysLogGetsThePurviewExchangeAndLaterErrors() throws Exception {
		AppTestSupport.login(AppTestSupport.SUBC_USER);
		String afterLogin = log();
		// Login writes the user, the SUBC role and the version lines, joined by CRLF, into the
		// day's file.
		assertTrue(afterLogin, afterLogin.contains(AppTestSupport.SUBC_USER));
		assertTrue(afterLogin, afterLogin.contains("SUBC"));
		assertTrue(afterLogin, afterLogin.contains("VersionCode:1\r\nVersionName:1.0"));
		CrashHandler.saveErrorFile("java.lang.IllegalStateException: test crash");
		String after = log();
		// saveErrorFile appends: the login text stays as the prefix, and the error is followed by
		// a blank line and the END banner.
		assertTrue(after.startsWith(afterLogin));
		assertTrue(after.endsWith("java.lang.IllegalStateException: test crash\r\n"
				+ "\r\n/*********END******************************************************/\r\n\r\n"));
	}

	@Test
	public void moreThanTenLogFilesAreAllRemoved() throws Exception {
		logDir.mkdirs();
		// Eleven old files, 2014_01_01 to 2014_01_11, exceed ten. The next save removes every one
		// of them, leaving only today's file.
		for (int i = 1; i <= 11; i++) {
			Files.write(new File(logDir, String.format("2014_01_%02d.log", i)).toPath(), "old".getBytes());
		}
		CrashHandler.saveErrorFile("after the clean-up");
		assertEquals(1, logDir.listFiles().length);
		assertTrue(log().contains("after the clean-up"));
	}
}
