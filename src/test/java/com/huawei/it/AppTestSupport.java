package com.huawei.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.huawei.ces.R;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared steps of the app's tests: the stand-in server's control calls, waiting for background work, login. */
public final class AppTestSupport {

	public static final String HW_USER = "hw_engineer";
	public static final String SUBC_USER = "subc_partner";
	public static final String REFUSED_USER = "no_access";

	private AppTestSupport() {
	}

	/** Restores the stand-in server's seed data and empties its store. */
	public static void resetServer() throws IOException {
		control("reset");
	}

	/** Forgets every session, so the next business call answers that the login timed out. */
	public static void expireSessions() throws IOException {
		control("expire-sessions");
	}

	/** Sends a control call (a name with its query) to the stand-in server. */
	public static void control(String name) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://mobile.example/standin/" + name).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().close();
		assertTrue(c.getResponseCode() == 200);
		c.disconnect();
	}

	/** What the stand-in server stored under the given name, or "" when nothing was stored. */
	public static String stored(String name) throws IOException {
		File f = new File(System.getProperty("standin.store"), name);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Runs the main looper while background work goes on, until the condition holds (at most 20 s). */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** Logs in through the login page as the given user and returns the home page it opens. */
	public static MainActivity login(String user) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_edit)).setText(user);
		((EditText) login.findViewById(R.id.pass_edit)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(waitFor(login::isFinishing));
		Intent home = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, home).setup().get();
	}
}
