/*
 * Tests LoginActivity started from a home screen after logging in as AppTestSupport.SUBC_USER. The
 * right bar button must open SettingActivity with fromLogin set to true. Entering HW_USER with a
 * password and submitting must finish the activity and save that user and an encoded password in
 * "mjet_preferences".
 */
package com.huawei.mjet.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.configuration.SettingActivity;
import com.huawei.it.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	@Test
	public void frameworkLoginSignsInSavesTheUserAndOffersTheSettings() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		home.startActivity(new Intent(home, LoginActivity.class));
		// Robolectric only records startActivity calls. The intent is therefore taken from the
		// home activity's shadow and set up as a running activity.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();

		login.getBarButtonRight().performClick();
		Intent settings = shadowOf(login).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("fromLogin", false));

		((EditText) login.findViewById(R.id.username)).setText(AppTestSupport.HW_USER);
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.mjet_login_submit).performClick();
		assertTrue(AppTestSupport.waitFor(login::isFinishing));
		SharedPreferences prefs = login.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE);
		assertEquals(AppTestSupport.HW_USER, prefs.getString("current_login_user", ""));
		// The saved password must be non-empty and must differ from the typed "secret", so it is
		// not kept as entered.
		assertNotEquals("", prefs.getString("user_password", ""));
		assertNotEquals("secret", prefs.getString("user_password", ""));
	}
}
