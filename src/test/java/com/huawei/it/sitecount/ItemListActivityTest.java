/*
 * Checks the item list screen reached from key-in. It imports a tab-separated item file from the
 * app's file folder into the database while a loading dialog shows, filters by search text, shows
 * item info on a long press, and opens the item detail page. A plain tap returns the item to the
 * caller, and opening the screen again lists the items with no loading dialog showing. setUp
 * writes a header and 60 items so the list and table counts can be checked against 60.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.ItemDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

	private File itemList;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 0);
		// The first line is a header, so the 61 written lines yield 60 items.
		StringBuilder file = new StringBuilder("Item\tModel\tUnit\tDescription\n");
		file.append("02310ABC\tRRU3908\tpcs\tRemote radio unit\n");
		// The non-ASCII description is written as UTF-8, and the long-press dialog later must show
		// it unchanged.
		file.append("04150101\tPWR-CBL-16\tm\tPower cable 16 mm² (Güç kablosu)\n");
		for (int i = 0; i < 58; i++) {
			// Spare codes run from 99000000 to 99000057, and none of the spare codes, models or
			// descriptions contain "0415", so the search leaves one row.
			file.append(String.format("9900%04d\tSPARE-%d\tpcs\tSpare part %d\n", i, i, i));
		}
		itemList = new File(AppConfig.FILEPATH, "itemlist.txt");
		Files.write(itemList.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void theItemListFileIsImportedSearchedShownAndPicked() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		tab.get().findViewById(R.id.keyin).performClick();
		KeyInActivity keyIn = CountSteps.open(KeyInActivity.class,
				CountSteps.nextForResult(tab.get(), KeyInActivity.class).intent);
		keyIn.findViewById(R.id.keyin_search_btn).performClick();
		ShadowActivity.IntentForResult search = CountSteps.nextForResult(keyIn, ItemListActivity.class);
		ItemListActivity items = CountSteps.open(ItemListActivity.class, search.intent);
		// The loading dialog with the update message appears while the file is imported.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals(items.getString(R.string.item_list_update_msg),
				((TextView) loading.findViewById(R.id.loading_dialog_text)).getText().toString());
		ListView list = (ListView) items.findViewById(R.id.item_list_view);
		// Both conditions are needed: 60 rows listed and the dialog closed mark the end of the
		// import.
		assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 60 && !loading.isShowing()));
		assertEquals(60, CountSteps.db().queryAllItemDetails().size());
		// The import stores the file's last-modified time as updateTime in the updateFile
		// preferences; the final reopen expects no loading dialog while this time still matches.
		assertEquals(itemList.lastModified(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("updateFile", Context.MODE_PRIVATE).getLong("updateTime", 0));

		((EditText) items.findViewById(R.id.item_list_search_editview)).setText("0415");
		// Idling runs the filtering triggered by the text change before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Power cable 16 mm² (Güç kablosu)", ((TextView) info.findViewById(R.id.tv_info_desc)).getText().toString());
		// The serial section of the info dialog is hidden for this item.
		assertEquals(View.GONE, info.findViewById(R.id.tv_info_sn_layout).getVisibility());
		info.dismiss();

		row.findViewById(R.id.item_list_detail_image).performClick();
		Intent detail = shadowOf(items).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		ItemDetailActivity page = CountSteps.open(ItemDetailActivity.class, detail);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("04150101", ((TextView) page.findViewById(R.id.item_detail_item_name)).getText().toString());
		assertEquals("PWR-CBL-16", ((TextView) page.findViewById(R.id.item_detail_model_name)).getText().toString());
		// The detail page's footer stays hidden when opened from the item list.
		assertEquals(View.GONE, page.findViewById(R.id.item_detail_foot_layout).getVisibility());

		// A plain tap finishes the screen and returns the item as a serializable ItemDetails extra
		// named "ItemDetails".
		list.performItemClick(row, 0, 0);
		assertTrue(items.isFinishing());
		assertEquals("04150101", ((ItemDetails) shadowOf(items).getResultIntent().getSerializableExtra("ItemDetails")).getItem());

		// With the file unchanged, the new screen lists all 60 rows at once, and the latest dialog
		// is not showing.
		ItemListActivity again = CountSteps.open(ItemListActivity.class, new Intent(items, ItemListActivity.class));
		assertEquals(60, ((ListView) again.findViewById(R.id.item_list_view)).getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
