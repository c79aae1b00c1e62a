/*
 * Tests the settings screen opened from the home screen after a real login against the reset fake
 * server. openSettings launches it from home and builds it from the intent home recorded. The
 * feedback test follows the screen it opens, posts text and reads the request back from the
 * server's stored records. The logout test confirms a dialog, then checks the stored password, the
 * finishing screen and the next started activity.
 */
package com.huawei.mjet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MPSettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	private static MPSettingsActivity openSettings(MainActivity home) {
		home.startActivity(new Intent(home, MPSettingsActivity.class));
		// The intent is taken from home's started queue, so settings receives exactly what home
		// sent.
		return Robolectric.buildActivity(MPSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void feedbackFromTheSettingsIsPostedAndThanked() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		MPSettingsActivity settings = openSettings(home);
		settings.findViewById(R.id.more_feedback).performClick();
		MPFeedbackActivity feedback = Robolectric
				.buildActivity(MPFeedbackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(settings.getString(R.string.mjet_feedback),
				((TextView) feedback.findViewById(R.id.bar_title_text)).getText().toString());
		View done = feedback.findViewById(R.id.btn_done);
		// Done stays disabled until there is text.
		assertFalse(done.isEnabled());
		String text = "The scanner link drops after an hour";
		((EditText) feedback.findViewById(R.id.feedback_text)).setText(text);
		// The counter shows characters left out of 120: this 36-character text gives 84/120.
		assertEquals((120 - text.length()) + "/120", ((TextView) feedback.findViewById(R.id.num)).getText().toString());
		done.performClick();
		// A progress dialog shows while posting. Once the latest alert is no longer that dialog,
		// the result dialog has replaced it.
		assertTrue(AppTestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(feedback.getString(R.string.mjet_feedback_success), shadowOf(result).getMessage().toString());
		// Accepting the thank-you dialog and idling finishes the feedback screen. The stored
		// request carries the text as its body field.
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feedback.isFinishing());
		assertTrue(AppTestSupport.stored("ItonlineServlet.jsonl").contains("\"body\":\"" + text + "\""));
	}

	@Test
	public void logoutClearsThePasswordAndOpensTheConfiguredLoginPage() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		MPSettingsActivity settings = openSettings(home);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.more_logout).getVisibility());
		settings.findViewById(R.id.more_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.mjet_logout_title), shadowOf(confirm).getTitle().toString());
		// The main looper is idled so posted work runs. user_password reads as empty rather than
		// the default x, so it was set to empty, not removed.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals("", settings.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE).getString("user_password", "x"));
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}
}
