/*
 * Checks where each tile of the home page leads and how the back key closes the page. click
 * presses a view and returns the intent the page tried to start. assertOpens compares that
 * intent's target class and its intentCode extra. site builds site records with fixed project and
 * contract values, saved straight to the database, so the tiles can be checked before and after
 * sites exist. setUp resets the test server before each test.
 */
package com.huawei.it.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.configuration.FeaturesActivity;
import com.huawei.it.configuration.SettingActivity;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitecount.SiteListActivity;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.sitesign.SiteSignMainFragment;
import com.huawei.it.subconcount.ViewReportConfirmFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	private static Intent click(MainActivity home, int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, int intentCode, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// A missing intentCode reads as 0, so an expected 0 also covers an intent without the
		// extra.
		assertEquals(intentCode, started.getIntExtra("intentCode", 0));
	}

	private static SiteDetail site(String siteId, int status, int isCreated) {
		SiteDetail site = new SiteDetail();
		site.setSiteId(siteId);
		site.setProjectCode("TRNFCSWC140401743457745");
		site.setContractNo("98-601TR00124341914634001");
		// The physical site id is the site id with "-P" appended, for example "IST-LTE-0001-P".
		site.setPhysicalSiteId(siteId + "-P");
		site.setSiteStatus(status);
		site.setIsCreated(isCreated);
		return site;
	}

	private static void back(MainActivity home) {
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homeTilesOpenTheirScreens() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		// With no stored sites, both site tiles open the download screen, told apart by intentCode
		// 1 for counting and 2 for sign-in.
		assertOpens(SiteDownloadFragment.class, 1, click(home, R.id.main_site_count));
		assertOpens(SiteDownloadFragment.class, 2, click(home, R.id.main_site_sign));
		assertOpens(ViewReportConfirmFragment.class, 0, click(home, R.id.main_subcon_count));
		assertOpens(FeaturesActivity.class, 0, click(home, R.id.main_help));
		home.findViewById(R.id.main_right_btn).performClick();
		// Settings are started for a result with request code 1 and a backCode extra of 273.
		ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1, settings.requestCode);
		assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(273, settings.intent.getIntExtra("backCode", 0));
	}

	@Test
	public void tilesFollowTheStoredSites() {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		SQLiteDBManipulator db = new SQLiteDBManipulator(RuntimeEnvironment.getApplication());
		// a site the user created himself does not count for site sign-in
		db.saveSite(site("IST-LTE-0001", 1, 1));
		// Once a site with status 1 exists, the count tile opens the site list.
		assertOpens(SiteListActivity.class, 0, click(home, R.id.main_site_count));
		assertOpens(SiteDownloadFragment.class, 2, click(home, R.id.main_site_sign));

		// A site with status 3 and isCreated 0 makes the sign tile open the sign-in screen.
		db.saveSite(site("IST-LTE-0002", 3, 0));
		assertOpens(SiteSignMainFragment.class, 0, click(home, R.id.main_site_sign));
		// Id 1 is the first row saved in this test's fresh database. Moving it to status 3 sends
		// the count tile back to download with intentCode 1.
		db.updateSiteDetailById(1, site("IST-LTE-0001", 3, 1));
		assertOpens(SiteDownloadFragment.class, 1, click(home, R.id.main_site_count));
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		// The first back press only shows the exit toast.
		back(home);
		assertEquals(home.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// Advancing the clock by 3 seconds lets the window lapse, so the next back starts over
		// with a toast. A third press right after that one finishes the page.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		back(home);
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}
}
