/*
 * Checks the settings area end to end: opening it from the home or login page, changing the
 * language, the about and features pages, and logging out. Helpers click a view, take from the
 * shadow the intent the activity tried to start, and build the next screen from that intent. Each
 * test therefore follows the real navigation instead of constructing screens directly. setUp
 * resets the test server before each test, and AppTestSupport.login supplies a signed-in home
 * page. Language changes are checked through relabelled text and through the application's shared
 * address string, which one step updates asynchronously.
 */
package com.huawei.it.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.LoginActivity;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() throws Exception {
		// Restores the test server's default answers so one test's server-side state does not leak
		// into the next.
		AppTestSupport.resetServer();
	}

	/** Opens the settings page from the home page's top-right button. */
	static ActivityController<SettingActivity> openSettings(MainActivity home) {
		// The home page starts settings for a result, so the intent is read with
		// getNextStartedActivityForResult rather than getNextStartedActivity.
		home.findViewById(R.id.main_right_btn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingActivity.class, intent).setup();
	}

	/**
	 * Clicks the view with the given id and asserts that the started intent targets the expected
	 * screen class. It then returns that screen built and set up from the same intent, so any
	 * extras it carries are kept.
	 */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen, int clicked) {
		from.findViewById(clicked).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the language page from settings, clicks one language row and requires the page to
	 * finish itself. The controller is returned so the caller can drive pause, stop and destroy.
	 */
	private static ActivityController<LanguageSettingActivity> chooseLanguage(SettingActivity settings, int row) {
		ActivityController<LanguageSettingActivity> language = follow(settings, LanguageSettingActivity.class,
				R.id.layout_language);
		language.get().findViewById(row).performClick();
		assertTrue(language.get().isFinishing());
		return language;
	}

	@Test
	public void choosingTurkishRelabelsTheScreensAndTheAddress() {
		ActivityController<SettingActivity> settings = openSettings(AppTestSupport.login(AppTestSupport.HW_USER));
		assertEquals("Language", text(settings.get(), R.id.setting_ic_language_text));
		App app = (App) RuntimeEnvironment.getApplication();
		// Coordinates are set so that choosing a language has a position to turn into an address;
		// the expected Turkish address is awaited below.
		app.Latitude = "41.0602";
		app.Longitude = "28.9877";
		// The language page is taken through pause, stop and destroy before the address is
		// awaited, so anything it triggers on leaving runs first.
		chooseLanguage(settings.get(), R.id.setting_language_tr).pause().stop().destroy();
		assertTrue(AppTestSupport.waitFor(() -> "Büyükdere Cd. No:12, Şişli, İstanbul, Türkiye".equals(app.addrStr)));
		// Pausing and resuming the settings page makes it redraw in the new language; the labels
		// below are read after that.
		settings.pause().resume();
		assertEquals("Dil", text(settings.get(), R.id.setting_ic_language_text));
		assertEquals("Ayarlar", text(settings.get(), R.id.topbar_center_text));
		assertEquals("Çıkış yap", text(settings.get(), R.id.setting_logout_btn));
		// A freshly built home page must also come up in the chosen language.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Yardım", text(home, R.id.main_help));
	}

	@Test
	public void theLanguagePageMarksTheStoredChoiceAndRelabelsThePlaceholderAddress() {
		ActivityController<SettingActivity> settings = openSettings(AppTestSupport.login(AppTestSupport.HW_USER));
		App app = (App) RuntimeEnvironment.getApplication();
		// Without coordinates the address holds the "Locating..." placeholder, and each language
		// choice is expected to relabel that placeholder in the new language.
		assertEquals("Locating...", app.addrStr);
		chooseLanguage(settings.get(), R.id.setting_language_th).pause().stop().destroy();
		assertTrue(app.addrStr, app.addrStr.endsWith("ตำแหน่ง"));
		ActivityController<LanguageSettingActivity> again = follow(settings.get(), LanguageSettingActivity.class,
				R.id.layout_language);
		ImageView th = (ImageView) again.get().findViewById(R.id.setting_iv_th);
		// The stored choice shows as the checked drawable on the Thai row, while the English row's
		// image has no drawable at all.
		assertEquals(R.drawable.setting_language_checked, shadowOf(th.getDrawable()).getCreatedFromResId());
		assertNull(((ImageView) again.get().findViewById(R.id.setting_iv_english)).getDrawable());
		again.get().findViewById(R.id.setting_language_tr).performClick();
		// Picking Turkish here and then destroying the page turns the placeholder into its Turkish
		// form.
		again.pause().stop().destroy();
		assertTrue(app.addrStr, app.addrStr.endsWith("Lokasyon..."));
	}

	@Test
	public void aboutShowsTheVersion() {
		ActivityController<SettingActivity> settings = openSettings(AppTestSupport.login(AppTestSupport.HW_USER));
		AboutActivity about = follow(settings.get(), AboutActivity.class, R.id.layout_about).get();
		assertEquals("1.0", text(about, R.id.setting_about_version));
		assertEquals("About", text(about, R.id.topbar_center_text));
		about.findViewById(R.id.setting_about_btn).performClick();
		// The about button shows the version as a toast, the same "1.0" as the version label.
		assertEquals("1.0", ShadowToast.getTextOfLatestToast());
		follow(about, FeaturesActivity.class, R.id.setting_about_intro);
	}

	@Test
	public void theFeaturesPageGoesBackWhereItCameFrom() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		FeaturesActivity features = follow(home, FeaturesActivity.class, R.id.main_help).get();
		assertEquals("Features", text(features, R.id.topbar_center_text));
		// When opened from the home page, the top-left button only finishes the features page and
		// starts nothing.
		features.findViewById(R.id.topbar_left_btn).performClick();
		assertTrue(features.isFinishing());
		assertNull(shadowOf(features).getNextStartedActivity());

		// login_not_force marks a login page opened for re-login; a features page opened from it
		// must return to login and pass the flag back on.
		Intent relogin = new Intent(home, LoginActivity.class).putExtra("login_not_force", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
		FeaturesActivity help = follow(login, FeaturesActivity.class, R.id.login_help).get();
		// Back is pressed by calling onKeyDown directly.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		Intent back = shadowOf(help).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("login_not_force", false));
	}

	@Test
	public void logoutClearsThePasswordAndOpensTheLoginPage() {
		SettingActivity settings = openSettings(AppTestSupport.login(AppTestSupport.HW_USER)).get();
		View logout = settings.findViewById(R.id.setting_logout_btn);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.mjet_logout_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog's positive button, after which
		// the page must be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		// The default "x" makes the assertion fail if the key is missing, so the password must be
		// stored as an empty string rather than removed.
		assertEquals("", RuntimeEnvironment.getApplication()
				.getSharedPreferences("mjet_preferences", Context.MODE_PRIVATE).getString("user_password", "x"));
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// A logout leads to a plain login page, without the re-login flag.
		assertFalse(next.getBooleanExtra("login_not_force", false));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// The login page refills the user name from storage but leaves the password field empty.
		assertEquals(AppTestSupport.HW_USER, text(login, R.id.user_edit));
		assertEquals("", text(login, R.id.pass_edit));
	}

	@Test
	public void settingsFromTheLoginPageHideLogoutAndReturnToLogin() {
		Intent relogin = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("login_not_force", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
		SettingActivity settings = follow(login, SettingActivity.class, R.id.topbar_right_btn).get();
		// When settings are reached from the login page, the logout button is hidden with GONE.
		assertEquals(View.GONE, settings.findViewById(R.id.setting_logout_btn).getVisibility());
		settings.findViewById(R.id.topbar_left_btn).performClick();
		assertTrue(settings.isFinishing());
		// Back from these settings starts the login page again, with login_not_force still true.
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("login_not_force", false));
	}
}
