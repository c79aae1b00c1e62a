/*
 * Exercises LoginActivity against the test server: a successful login, empty-field checks, a
 * refused purview, a failed answer, a password-expiry notice and a re-login. open builds the page
 * from an optional intent and types in the user name and password. prefs reads the shared
 * preferences file the app writes. setUp resets the server before each test, and results that
 * arrive asynchronously are awaited with AppTestSupport.waitFor before asserting.
 */
package com.huawei.it.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.mjet.common.Commons;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	private static LoginActivity open(Intent intent, String user, String password) {
		// Most tests pass a null intent here, building the page without any extras.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.user_edit)).setText(user);
		((EditText) login.findViewById(R.id.pass_edit)).setText(password);
		return login;
	}

	/**
	 * Resolves a string resource, so expected texts follow the app's current resources.
	 */
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void loginStoresTheEncryptedPairAndOpensTheHomePage() {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		assertFalse(home.isFinishing());
		SharedPreferences prefs = prefs();
		assertEquals(AppTestSupport.SUBC_USER, prefs.getString("current_login_user", ""));
		assertEquals("SUBC", prefs.getString("user_purview", ""));
		// The stored password must be neither empty nor the plain text "secret", so the raw
		// password is not what is kept.
		assertNotEquals("", prefs.getString("user_password", ""));
		assertNotEquals("secret", prefs.getString("user_password", ""));
	}

	@Test
	public void anEmptyFieldOnlyAsksForBothFields() {
		LoginActivity login = open(null, "", "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(text(R.string.mjet_login_toast_text), ShadowToast.getTextOfLatestToast());
		// Resetting the toast record makes the second check prove a new toast was shown, rather
		// than reading the first one again.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.user_edit)).setText(AppTestSupport.HW_USER);
		((EditText) login.findViewById(R.id.pass_edit)).setText("  ");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(text(R.string.mjet_login_toast_text), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.pass_edit).hasFocus());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aRefusedPurviewStaysOnTheLoginPageAndClearsTheStoredPassword() {
		// Logging in first stores a password, so its clearing later can be observed.
		AppTestSupport.login(AppTestSupport.HW_USER);
		LoginActivity login = open(null, AppTestSupport.REFUSED_USER, "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppTestSupport.waitFor(() -> text(R.string.login_failed2).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// The null default makes the check fail if the key is missing, so the password must be
		// stored as an empty string.
		assertEquals("", prefs().getString("user_password", null));
	}

	@Test
	public void aLoginTheServerAnswersFailedShowsTheFailedDialog() {
		LoginActivity login = open(null, AppTestSupport.HW_USER, "secret");
		List<Runnable> queued = new ArrayList<>();
		// The executor is swapped for one that only queues the login task, so the request can be
		// altered before it runs. The reset right after the click restores normal execution.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		login.findViewById(R.id.login_btn).performClick();
		ShadowPausedAsyncTask.reset();
		// the request the app built, sent without its password field: the server answers login=failed
		Map<String, String> request = ReflectionHelpers.getField(login, "parameters");
		request.remove("password");
		// The captured task runs on its own thread while the test waits for the failed-login
		// dialog.
		new Thread(queued.get(0)).start();
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text(R.string.mjet_login_failed), shadowOf(dialog).getTitle().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aPasswordExpiryNoticeOffersTheChangePasswordPage() throws Exception {
		// The control call makes the server send a password-expiry notice. Its "(5)" prefix is
		// expected to be stripped, leaving "Your password expires in 5 days." as the dialog
		// message.
		AppTestSupport.control("password-expiry?notice=" + URLEncoder.encode("(5)Your password expires in 5 days.", "UTF-8"));
		LoginActivity login = open(null, AppTestSupport.HW_USER, "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your password expires in 5 days.", shadowOf(dialog).getMessage().toString());
		// Accepting the notice must finish the login page and open the change-password URL with
		// ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(login::isFinishing));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals(Commons.getChangePwdrUrl(login), next.getDataString());
	}

	@Test
	public void reLoginReturnsToTheCallerWithoutASecondHomePage() {
		Intent relogin = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("login_not_force", true);
		LoginActivity back = open(relogin, "", "");
		// With login_not_force set and the fields empty, back finishes the page at once without
		// any dialog.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		LoginActivity login = open(relogin, AppTestSupport.HW_USER, "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppTestSupport.waitFor(login::isFinishing));
		// A re-login finishes back to the caller and starts no home page, yet still stores the
		// purview.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("HW", prefs().getString("user_purview", ""));
	}
}
