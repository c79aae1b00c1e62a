package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Steps the site counting tests share: from the home tile to the count screen and its tabs. */
public final class CountSteps {

	private CountSteps() {
	}

	/** The folders the welcome screen makes when the app starts. */
	public static void storage() {
		new File(AppConfig.REPORTPATH).mkdirs();
	}

	public static Intent next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Logs in, taps the site count tile and returns the screen it opens. */
	public static Intent fromHome(String user) {
		MainActivity home = AppTestSupport.login(user);
		home.findViewById(R.id.main_site_count).performClick();
		return next(home);
	}

	/** Logs in, goes from the home tile to the site list and opens its first site's count screen. */
	public static SiteCountActivity openCount(String user) {
		Intent intent = fromHome(user);
		assertEquals(SiteListActivity.class.getName(), intent.getComponent().getClassName());
		SiteListActivity list = open(SiteListActivity.class, intent);
		ListView rows = (ListView) list.findViewById(R.id.site_list_view);
		shadowOf(Looper.getMainLooper()).idle();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		return open(SiteCountActivity.class, next(list));
	}

	/** On the download screen: types the codes, taps download and waits for the next screen. */
	public static Intent download(SiteDownloadFragment screen, String projectCode, String siteId) {
		((EditText) screen.findViewById(R.id.query_project_code)).setText(projectCode);
		((EditText) screen.findViewById(R.id.query_site_id)).setText(siteId);
		screen.findViewById(R.id.btn_download).performClick();
		AppTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return next(screen);
	}

	/** Builds a tab of the count screen with the intent the count screen gives it. */
	public static <T extends Activity> ActivityController<T> tab(SiteCountActivity parent, Class<T> cls, String tag) {
		TabHost host = parent.getTabHost();
		Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		shadowOf(controller.get()).setParent(parent);
		return controller.setup();
	}

	public static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connected) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), info);
			shadowOf(cm).setActiveNetworkInfo(info);
		} else {
			shadowOf(cm).clearAllNetworks();
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	public static SQLiteDBManipulator db() {
		return new SQLiteDBManipulator(RuntimeEnvironment.getApplication());
	}

	/** A site as the download screen stores it (created 0) or as counting stores a temporary one (created 1). */
	public static SiteDetail storeSite(String siteId, String cesSiteId, int created, int status) {
		SiteDetail site = new SiteDetail();
		site.setProjectCode("TRNFCSWC140401743457745");
		site.setSiteId(siteId);
		site.setCesSiteId(cesSiteId);
		if (created == 0) {
			site.setProjectName("Istanbul LTE Expansion");
			site.setContractNo("98-601TR00124341914634001");
			site.setPhysicalSiteCode("PS-" + siteId);
			site.setPhysicalSiteId("PID-" + siteId);
			site.setSiteName("Site " + siteId);
		}
		site.setIsCreated(created);
		site.setSiteStatus(status);
		site.setDownloadTime(String.valueOf(System.currentTimeMillis()));
		db().saveSite(site);
		for (SiteDetail stored : db().querySiteList(null)) {
			if (stored.getSiteId().equals(siteId)) {
				return stored;
			}
		}
		return null;
	}

	/** A count row as the count screens save it; whether it was saved. */
	public static boolean storeCount(SiteDetail site, String item, String sn, String qty) {
		SiteCountDetail row = new SiteCountDetail();
		row.setSite_detail_t_id(site.getId());
		row.setSite_id(site.getSiteId());
		row.setItem(item);
		row.setSn(sn);
		row.setQty(qty);
		return db().saveSiteCountDetail(row);
	}

	/** Item master rows as the import stores them: item, model, unit, description. */
	public static void storeItems(String[]... rows) {
		List<ItemDetails> items = new ArrayList<>();
		for (String[] row : rows) {
			ItemDetails item = new ItemDetails();
			item.setItem(row[0]);
			item.setModelName(row[1]);
			item.setUnit(row[2]);
			item.setDescription(row[3]);
			items.add(item);
		}
		db().saveItemDetail(items);
	}

	/** The next screen started for a result, skipping the request to switch Bluetooth on. */
	public static ShadowActivity.IntentForResult nextForResult(Activity activity, Class<?> cls) {
		ShadowActivity.IntentForResult next;
		do {
			next = shadowOf(activity).getNextStartedActivityForResult();
			assertNotNull(next);
		} while (next.intent.getComponent() == null || !next.intent.getComponent().getClassName().equals(cls.getName()));
		return next;
	}

	/** Makes the stored stock of a CES site as old as the given number of hours. */
	public static void ageStock(String cesSiteId, int hours) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("mpod.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update system_detail_t set download_time = ? where ces_site_id = ?", new Object[] {
				String.valueOf(System.currentTimeMillis() - hours * 3600000L), cesSiteId });
		db.close();
	}

	/** The page a support view pager shows at that position. */
	public static View page(android.support.v4.app.Fragment pager, int viewPagerId, int position) {
		return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPagerId + ":" + position)
				.getView();
	}

	/** The site list of the pick dialog on screen, or null while none shows. */
	public static ListView pickList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
		return list != null && list.getVisibility() == View.VISIBLE ? list : null;
	}
}
