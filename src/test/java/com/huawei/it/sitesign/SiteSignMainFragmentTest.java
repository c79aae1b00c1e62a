/*
 * Robolectric test of the list of downloaded sites. Each run resets the server state and two
 * static singletons, logs in, and downloads two sites through the SiteDownloadForSignTest helpers.
 * It then checks the row order, the search filter, the intent that opens a tapped site, and
 * deletion through the row's popup and confirm dialog. rows is called again after every UI change
 * because it runs pending main-looper work and lays the rows out afresh.
 */
package com.huawei.it.sitesign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.custom.ToastUnit;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.utils.SiteSignWebServiceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SiteSignMainFragmentTest {

	@Before
	public void setUp() throws Exception {
		// Clearing the server state and nulling both static singletons keeps one test's data and
		// cached objects from reaching the next test in the same JVM.
		AppTestSupport.resetServer();
		SiteSignWebServiceUtil.siteSignWebServiceUtil = null;
		ToastUnit.toastUnit = null;
	}

	private static ListView rows(SiteSignMainFragment list) {
		// Posted work, such as the refresh after a search or a delete, only runs once the main
		// looper is idled, so the count is read after it.
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = (ListView) list.findViewById(R.id.site_list_view);
		// populateItems lays out child views so getChildAt returns real rows; without it the list
		// has no children to read.
		shadowOf(view).populateItems();
		return view;
	}

	private static String siteId(ListView rows, int position) {
		// The position is an index among the laid-out children, which matches the adapter position
		// because the list shows from its top.
		return ((TextView) rows.getChildAt(position).findViewById(R.id.site_list_item_siteid)).getText().toString();
	}

	@Test
	public void downloadedSitesAreListedSearchedOpenedAndDeleted() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		SiteDownloadForSignTest.typeAndDownload(SiteDownloadForSignTest.openDownload(home), "", "IST-LTE-0001");
		SiteDownloadForSignTest.typeAndDownload(SiteDownloadForSignTest.openDownload(home), "", "BKK-MC-0102");
		SiteSignMainFragment list = (SiteSignMainFragment) SiteDownloadForSignTest.openSiteSign(home);
		// Two downloads give two rows, and the site downloaded second is at the top.
		assertEquals(2, rows(list).getCount());
		assertEquals("BKK-MC-0102", siteId(rows(list), 0));

		EditText search = (EditText) list.findViewById(R.id.site_list_search_editview);
		// The lowercase query "ist" still matches the uppercase site id, leaving one row.
		search.setText("ist");
		assertEquals(1, rows(list).getCount());
		assertEquals("IST-LTE-0001", siteId(rows(list), 0));
		// Tapping the filtered row starts SiteSubmitActivity, carrying the row's SiteDetail as the
		// serializable extra "site".
		shadowOf(rows(list)).performItemClick(0);
		Intent dnScreen = shadowOf(list).getNextStartedActivity();
		assertEquals(SiteSubmitActivity.class.getName(), dnScreen.getComponent().getClassName());
		assertEquals("IST-LTE-0001", ((SiteDetail) dnScreen.getSerializableExtra("site")).getSiteId());

		// The info image opens a popup window; its delete entry opens a dialog, and delete_ok
		// confirms it.
		rows(list).getChildAt(0).findViewById(R.id.site_list_item_info_iamge).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.site_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		// The "ist" filter is still applied, so no row remains and the empty view is shown.
		assertEquals(0, rows(list).getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.site_list_main_list_empty_view).getVisibility());
		search.setText("");
		assertEquals("BKK-MC-0102", siteId(rows(list), 0));
		// Clearing the filter brings back the other site, and the database also holds just that
		// one site.
		assertEquals(1, new SQLiteDBManipulator(list).querySiteList(null, false).size());
	}
}
