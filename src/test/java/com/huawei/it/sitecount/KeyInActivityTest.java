/*
 * Exercises the key-in screen, which saves counted rows for one site. It is reached either from
 * the count tab or built directly with a SiteDetail and intentCode 1. The tests cover an item code
 * that fills model and unit from the item master, an item picked from ItemListActivity whose
 * result is fed back, serials that fix item and quantity, a confirm dialog before an unrecognised
 * serial is saved, limits on the quantity field, and saving after the screen is recreated. Saved
 * rows are read back from the database to check each case.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyInActivityTest {

	private SiteDetail site;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 0);
		// Only two master items exist, so 66600066, typed later, has no entry and its stored
		// description stays null.
		CountSteps.storeItems(new String[] { "02310ABC", "RRU3908", "pcs", "Remote radio unit" },
				new String[] { "04150101", "PWR-CBL-16", "m", "Power cable 16 mm2" });
	}

	@Test
	public void itemsAreKeyedInOrPickedFromTheItemMasterAndShowInTheCountList() {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		tab.get().findViewById(R.id.keyin).performClick();
		KeyInActivity keyIn = CountSteps.open(KeyInActivity.class,
				CountSteps.nextForResult(tab.get(), KeyInActivity.class).intent);

		field(keyIn, R.id.keyin_item_edit).setText("04150101");
		// Typing a known item code fills model and unit from the master at once, without any save.
		assertEquals("PWR-CBL-16", field(keyIn, R.id.keyin_model_edit).getText().toString());
		assertEquals("m", field(keyIn, R.id.keyin_unit_edit).getText().toString());
		field(keyIn, R.id.keyin_qty_edit).setText("12.5");
		field(keyIn, R.id.keyin_memo_edit).setText("north cabinet");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		// A successful save clears the item field for the next row.
		assertEquals("", field(keyIn, R.id.keyin_item_edit).getText().toString());
		field(keyIn, R.id.keyin_item_edit).setText("66600066");
		field(keyIn, R.id.keyin_qty_edit).setText("3");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();

		keyIn.findViewById(R.id.keyin_search_btn).performClick();
		ShadowActivity.IntentForResult search = CountSteps.nextForResult(keyIn, ItemListActivity.class);
		ItemListActivity items = CountSteps.open(ItemListActivity.class, search.intent);
		ListView list = (ListView) items.findViewById(R.id.item_list_view);
		// The first listed item is expected to be 02310ABC, and tapping it finishes the picker.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(items.isFinishing());
		// Robolectric does not deliver the picker's result by itself, so it is handed to keyIn
		// with the request intent, code and data.
		shadowOf(keyIn).receiveResult(search.intent, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
		assertEquals("02310ABC", field(keyIn, R.id.keyin_item_edit).getText().toString());
		assertEquals("RRU3908", field(keyIn, R.id.keyin_model_edit).getText().toString());
		field(keyIn, R.id.keyin_qty_edit).setText("2");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		keyIn.findViewById(R.id.keyin_left_btn).performClick();
		assertTrue(keyIn.isFinishing());

		// Pausing and resuming the tab makes it reload its list, now with the three saved rows.
		tab.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) tab.get().findViewById(R.id.system_count_count_result_list_view);
		assertEquals(3, rows.getCount());
		// Rows are keyed by item, since the order in which they are stored is not checked here.
		Map<String, SiteCountDetail> stored = new HashMap<>();
		for (SiteCountDetail row : CountSteps.db().querySiteCountDetailList(site.getId())) {
			stored.put(row.getItem(), row);
		}
		assertEquals("12.5", stored.get("04150101").getQty());
		assertEquals("north cabinet", stored.get("04150101").getMemo());
		assertEquals("Power cable 16 mm2", stored.get("04150101").getDescription());
		assertNull(stored.get("66600066").getDescription());
		assertEquals("Remote radio unit", stored.get("02310ABC").getDescription());
		// The typed quantity "2" is stored as "2.0".
		assertEquals("2.0", stored.get("02310ABC").getQty());
	}

	@Test
	public void aSerialFixesItsItemAndQuantityAndAnUnreadableSerialIsSavedOnlyWhenConfirmed() {
		KeyInActivity keyIn = keyIn();
		// The serial alone fills item 02310ABC and a fixed quantity of 1.0, and the quantity field
		// is disabled.
		field(keyIn, R.id.keyin_sn_edit).setText("2102310ABC10G4000123");
		assertEquals("02310ABC", field(keyIn, R.id.keyin_item_edit).getText().toString());
		assertEquals("1.0", field(keyIn, R.id.keyin_qty_edit).getText().toString());
		assertFalse(field(keyIn, R.id.keyin_qty_edit).isEnabled());
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		// Saving the same serial again in lower case is refused with the sn_check toast; the row
		// count stays at one, as checked below.
		field(keyIn, R.id.keyin_sn_edit).setText("2102310abc10g4000123");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		assertEquals(keyIn.getString(R.string.sn_check), ShadowToast.getTextOfLatestToast());

		field(keyIn, R.id.keyin_sn_edit).setText("HANDWRITTEN-7");
		field(keyIn, R.id.keyin_item_edit).setText("04150101");
		// The unrecognised serial is not stored at once: there is still one row until the dialog's
		// OK button is pressed.
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		assertEquals(1, CountSteps.db().querySiteCountDetailCount(site.getId()));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();

		List<SiteCountDetail> stored = CountSteps.db().querySiteCountDetailList(site.getId());
		assertEquals(2, stored.size());
		// The confirmed row comes first in the returned list and keeps the quantity 1.0.
		assertEquals("HANDWRITTEN-7", stored.get(0).getSn());
		assertEquals("1.0", stored.get(0).getQty());
	}

	@Test
	public void theQuantityIsKeptWithinItsLimitsAndMustBeAboveZero() {
		KeyInActivity keyIn = keyIn();
		EditText qty = field(keyIn, R.id.keyin_qty_edit);
		// The quantity field cuts input as it is typed: past six integer digits to 123456, past
		// two decimals to 1.23, and "05" to "0".
		qty.setText("1234567");
		assertEquals("123456", qty.getText().toString());
		qty.setText("1.234");
		assertEquals("1.23", qty.getText().toString());
		qty.setText("05");
		assertEquals("0", qty.getText().toString());

		field(keyIn, R.id.keyin_item_edit).setText("04150101");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		// A quantity of 0 is refused with the item_list_save_check_qty toast.
		assertEquals(keyIn.getString(R.string.item_list_save_check_qty), ShadowToast.getTextOfLatestToast());
		// An item of one space is refused with item_list_save_check even with a valid quantity,
		// and neither refusal writes a row.
		field(keyIn, R.id.keyin_item_edit).setText(" ");
		qty.setText("3");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		assertEquals(keyIn.getString(R.string.item_list_save_check), ShadowToast.getTextOfLatestToast());
		assertEquals(0, CountSteps.db().querySiteCountDetailCount(site.getId()));
	}

	@Test
	public void aKeyInScreenRecreatedByARotationStillSavesToItsSite() {
		ActivityController<KeyInActivity> controller = Robolectric.buildActivity(KeyInActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KeyInActivity.class)
						.putExtra("SiteDetail", site).putExtra("intentCode", 1)).setup();
		// recreate destroys and rebuilds the activity as a rotation does; the save afterwards must
		// still reach the site passed in the intent.
		controller.recreate();
		KeyInActivity keyIn = controller.get();
		field(keyIn, R.id.keyin_item_edit).setText("04150101");
		field(keyIn, R.id.keyin_qty_edit).setText("4");
		keyIn.findViewById(R.id.keyin_save_btn).performClick();
		assertEquals("4.0", CountSteps.db().querySiteCountDetailList(site.getId()).get(0).getQty());
	}

	/**
	 * Builds the key-in screen directly, without the count screen, with the same site and
	 * intentCode 1 that each direct test uses.
	 */
	private KeyInActivity keyIn() {
		return Robolectric.buildActivity(KeyInActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KeyInActivity.class)
						.putExtra("SiteDetail", site).putExtra("intentCode", 1)).setup().get();
	}

	private static EditText field(Activity screen, int id) {
		return (EditText) screen.findViewById(id);
	}
}
