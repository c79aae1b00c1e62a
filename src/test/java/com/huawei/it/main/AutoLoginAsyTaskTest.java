/*
 * Checks automatic login against the test server in two cases. With a stored user and password,
 * the task logs in again and refreshes the stored purview. Without a stored password, it reports
 * failure without sending any request. The handler records a copy of each message the task posts,
 * and the first one decides the outcome.
 */
package com.huawei.it.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.it.AppTestSupport;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.login.AutoLoginTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginAsyTaskTest {

	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message because the Looper recycles the original
			// after handleMessage returns.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void autoLoginWithTheStoredPairRefreshesThePurview() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		// The purview is blanked and the server's sessions expired, so only a fresh login can
		// bring "HW" back.
		prefs().edit().putString("user_purview", "").commit();
		AppTestSupport.expireSessions();
		List<String> results = new ArrayList<>();
		// results::add receives the task's result string, which is expected to be "successed" and
		// nothing else.
		new AutoLoginAsyTask(home, handler, results::add).execute(true);
		assertTrue(AppTestSupport.waitFor(() -> !messages.isEmpty()));
		assertEquals(AutoLoginTask.AUTO_LOGIN_SUCESSED, messages.get(0).what);
		assertEquals("[successed]", results.toString());
		assertEquals("HW", prefs().getString("user_purview", ""));
	}

	@Test
	public void withoutAStoredPairNoRequestIsMade() {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		// Blanking the stored password leaves the pair incomplete, which the task must report as
		// "username or password is null".
		prefs().edit().putString("user_password", "").commit();
		String cookie = Commons.getSSOCookie(home);
		new AutoLoginTask(home, handler).execute(true);
		assertTrue(AppTestSupport.waitFor(() -> !messages.isEmpty()));
		assertEquals(AutoLoginTask.AUTO_LOGIN_UNSUCESSED, messages.get(0).what);
		assertEquals("username or password is null", messages.get(0).obj);
		// a login request would have brought a new session cookie
		assertEquals(cookie, Commons.getSSOCookie(home));
	}
}
