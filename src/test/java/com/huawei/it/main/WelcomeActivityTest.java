/*
 * Drives the splash screen under Robolectric and checks which screen it hands over to. launch
 * stores a saved password or an empty one in the mjet_preferences file, builds the splash from the
 * package's launch intent and checks its startup work. It then advances the main looper three
 * seconds and returns the intent the splash started. Two tests use launch to tell the login route
 * from the home route, and a third checks that a splash rebuilt by recreate starts only one next
 * screen.
 */
package com.huawei.it.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.huawei.it.model.AppConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * The saved password is the only input that varies: true stores "secret", false stores an
	 * empty string, which must lead to the login page.
	 */
	private Intent launch(boolean savedPassword) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE).edit()
				.putString("user_password", savedPassword ? "secret" : "").commit();
		Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, main).setup().get();
		ViewGroup content = (ViewGroup) welcome.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		assertTrue(new File(AppConfig.REPORTPATH).isDirectory());
		File db = context.getDatabasePath("mpod.db");
		// Polls up to 100 times at 50 ms, about 5 s in all, since the database file may only
		// appear after setup returns.
		for (int i = 0; i < 100 && !db.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(db.exists());
		// Nothing is started before the looper advances, so the hand-over is delayed; idling 3 s
		// is enough to fire it.
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue(welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertNotNull(next);
		System.out.println("Screen reached: " + next.getComponent().getClassName());
		return next;
	}

	@Test
	public void withoutSavedPasswordOpensTheLoginPage() throws Exception {
		Intent next = launch(false);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(com.huawei.ces.R.id.login_btn));
	}

	@Test
	public void withSavedPasswordOpensTheHomePage() throws Exception {
		Intent next = launch(true);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertNotNull(main.findViewById(com.huawei.ces.R.id.main_site_count));
	}

	@Test
	public void aSplashRecreatedOnRotationOpensTheNextScreenOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, main).setup();
		splash.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// The application shadow collects starts from both the old and the recreated instance; one
		// intent followed by null means only one of them started the next screen.
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
