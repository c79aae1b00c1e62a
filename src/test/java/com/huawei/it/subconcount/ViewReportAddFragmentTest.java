/*
 * Builds the add screen for one report in Robolectric and drives it through the shared type and
 * read helpers. Each test then checks field state, the latest toast and the rows stored under one
 * report key. setUp gives every test a fresh, resumed screen built from a FileName, plus a
 * database helper opened on that screen. The save helper fills the fields in a fixed order before
 * clicking, so the box watcher runs before item and quantity are typed. Assertions read the toast
 * and the tables only after the screen's own checks have run.
 */
package com.huawei.it.subconcount;

import static com.huawei.it.subconcount.SubconCountJobsTest.read;
import static com.huawei.it.subconcount.SubconCountJobsTest.text;
import static com.huawei.it.subconcount.SubconCountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.FileName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The box, SN and quantity rules of the add screen, and how it takes scanner lines. */
@RunWith(RobolectricTestRunner.class)
public class ViewReportAddFragmentTest {

	/**
	 * The subcontractor, warehouse and date set in setUp, joined by underscores. Every database
	 * query here looks rows up by this key, so changing one FileName part means changing this
	 * string too.
	 */
	private static final String REPORT = "ACME_WH1_20240101";

	private ActivityController<ViewReportAddFragment> controller;
	private ViewReportAddFragment add;
	private SQLiteDBManipulator db;

	@Before
	public void setUp() {
		FileName fileName = new FileName();
		fileName.setSubContractor("ACME");
		fileName.setWareHouse("WH1");
		fileName.setDate("20240101");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewReportAddFragment.class)
				.putExtra("FileName", fileName);
		// setup() takes the activity through create, start and resume so it accepts input at once.
		// The controller is kept so a test can pause the screen later.
		controller = Robolectric.buildActivity(ViewReportAddFragment.class, intent).setup();
		add = controller.get();
		// Opened on the screen itself, so queries read the same database that save writes to.
		db = new SQLiteDBManipulator(add);
	}

	@Test
	public void boxFieldTellsBoxesFromSnsAndLocksTheQuantity() {
		EditText item = add.findViewById(R.id.subcon_item_edit);
		EditText qty = add.findViewById(R.id.subcon_qty_edit);
		// A BOX value is treated as a whole box: quantity is forced to 1, and both item and
		// quantity are locked.
		type(add, R.id.subcon_box_edit, "BOX00000001");
		assertEquals("1", qty.getText().toString());
		assertFalse(qty.isEnabled());
		assertFalse(item.isEnabled());

		// A 16-character serial starting with 02 gives item 03021234 from its head, and the item
		// stays editable while quantity stays locked.
		type(add, R.id.subcon_box_edit, "0212345678901234");
		assertEquals("03021234", item.getText().toString());
		assertTrue(item.isEnabled());
		assertFalse(qty.isEnabled());

		// A serial with no readable item empties the item field and shows parse_error_3 as its
		// hint instead.
		type(add, R.id.subcon_box_edit, "SN12345678");
		assertEquals("", item.getText().toString());
		assertEquals(add.getString(R.string.subcon_parse_error_3), item.getHint().toString());

		// Emptying the box field unlocks both fields, so a later save can use a typed item and
		// quantity.
		type(add, R.id.subcon_box_edit, "");
		assertTrue(item.isEnabled());
		assertTrue(qty.isEnabled());
	}

	@Test
	public void duplicateBoxesAndSnsAreRefusedWithinTheirDn() {
		// The second save of the same box in DN1 is refused with check_error_1, with its *
		// replaced by the box. A repeated serial is refused the same way with check_error_2.
		save("DN1", "BOX00000001", null, null);
		save("DN1", "BOX00000001", null, null);
		assertEquals(add.getString(R.string.subcon_check_error_1).replace("*", "BOX00000001"),
				ShadowToast.getTextOfLatestToast());
		save("DN1", "0212345678901234", null, null);
		save("DN1", "0212345678901234", null, null);
		assertEquals(add.getString(R.string.subcon_check_error_2).replace("*", "0212345678901234"),
				ShadowToast.getTextOfLatestToast());
		// Only the first of each pair was stored, giving 2 rows: one box and one serial.
		assertEquals(2, db.querySubconCountDetailList(REPORT, "DN1").size());

		// Uniqueness holds only within a DN: the same box under DN2 saves and shows save_suc.
		save("DN2", "BOX00000001", null, null);
		assertEquals(add.getString(R.string.save_suc), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.querySubconCountDetailList(REPORT, "DN2").size());
	}

	@Test
	public void missingFieldsAndBadQuantitiesAreRefused() {
		// The order of checks decides the toast. An empty DN wins first. All of box, item and
		// quantity empty gives check_error_4. A quantity without an item asks for the item, and an
		// item without a quantity asks for the quantity.
		assertRefused("", "BOX00000001", null, null, R.string.subcon_dn_input);
		assertRefused("DN1", "", "", "", R.string.subcon_check_error_4);
		assertRefused("DN1", "", "", "5", R.string.subcon_item_input);
		assertRefused("DN1", "", "02311ABC", "", R.string.subcon_qty_input);
		// The serial gives no item, so with the item typed empty the save asks for one.
		assertRefused("DN1", "SN12345678", "", null, R.string.subcon_item_input);
		// Seven whole digits, five decimals and two points are all refused, while the line below
		// stores 123456.1234 (six whole digits, four decimals) exactly as typed.
		assertRefused("DN1", "", "02311ABC", "1234567", R.string.subcon_qty_input);
		assertRefused("DN1", "", "02311ABC", "1.23456", R.string.subcon_qty_input);
		assertRefused("DN1", "", "02311ABC", "1.2.3", R.string.subcon_qty_input);

		save("DN1", "", "02311ABC", "123456.1234");
		assertEquals("123456.1234", db.querySubconCountDetailList(REPORT, "DN1").get(0).getQty());
	}

	@Test
	public void scannerLinesAreJoinedUntilTheLineEndAndQuantitiesMustBeWhole() {
		// read() feeds scanner text to the focused field. Pieces are held until CR LF, so DN and
		// 42 land as the single value DN42.
		add.findViewById(R.id.subcon_dn_edit).requestFocus();
		read(add, "DN");
		read(add, "42\r\n");
		assertEquals("DN42", text(add, R.id.subcon_dn_edit));

		add.findViewById(R.id.subcon_qty_edit).requestFocus();
		// A non-numeric quantity line is refused with parse_error_1. The following 12 then fills
		// the field on its own, so nothing of the refused line was kept.
		read(add, "many\r\n");
		assertEquals(add.getString(R.string.subcon_parse_error_1), ShadowToast.getTextOfLatestToast());
		read(add, "12\r\n");
		assertEquals("12", text(add, R.id.subcon_qty_edit));

		// Lines that arrive while the screen is paused are dropped.
		controller.pause();
		add.findViewById(R.id.subcon_dn_edit).requestFocus();
		read(add, "DN99\r\n");
		// The DN field still reads DN42, so DN99 was not taken while paused.
		assertEquals("DN42", text(add, R.id.subcon_dn_edit));
	}

	private void assertRefused(String dn, String box, String item, String qty, int toast) {
		// Depends on save leaving its toast as the latest one. An empty DN list proves nothing at
		// all was written for the report.
		save(dn, box, item, qty);
		assertEquals(add.getString(toast), ShadowToast.getTextOfLatestToast());
		assertTrue(db.queryDNList(REPORT).isEmpty());
	}

	/** Fills the fields (null leaves one as the box watcher set it) and taps save. */
	private void save(String dn, String box, String item, String qty) {
		type(add, R.id.subcon_dn_edit, dn);
		type(add, R.id.subcon_box_edit, box);
		if (item != null) {
			type(add, R.id.subcon_item_edit, item);
		}
		if (qty != null) {
			type(add, R.id.subcon_qty_edit, qty);
		}
		add.findViewById(R.id.subcon_save_btn).performClick();
	}
}
