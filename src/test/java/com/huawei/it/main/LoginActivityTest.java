package com.huawei.it.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.it.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	@Test
	public void loginStoresTheEncryptedPairAndOpensTheHomePage() {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		assertFalse(home.isFinishing());
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE);
		assertEquals(AppTestSupport.SUBC_USER, prefs.getString("current_login_user", ""));
		assertEquals("SUBC", prefs.getString("user_purview", ""));
		assertNotEquals("", prefs.getString("user_password", ""));
		assertNotEquals("secret", prefs.getString("user_password", ""));
	}
}
