/*
 * Robolectric tests that drive the subcontractor count feature from its home tile through the
 * confirm, add, history and detail screens. They check the UI and the rows read back through
 * SQLiteDBManipulator. A report is identified by subcontractor, warehouse and date joined with
 * underscores; key rebuilds that string from the FileName extra a screen receives, and TODAY
 * supplies the date for reports started during the test. The helpers at the end move from screen
 * to screen (next builds whatever activity the previous one started), feed chunks to the add
 * screen's Bluetooth handler, and seed the database directly with saveReport and saveRow. decrypt
 * reverses the export encoding so the file can be compared line by line.
 */
package com.huawei.it.subconcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.bluetooth.DeviceListActivity;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.main.MainActivity;
import com.huawei.it.model.App;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.FileName;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SubconCountDetail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The subcontractor count jobs, each run from the home tile through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class SubconCountJobsTest {

	/**
	 * The yyyyMMdd form is the date part of a report key; the confirm screen shows the same day as
	 * yyyy/MM/dd instead.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	private SQLiteDBManipulator db;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		// Opened on the application context, so it reads and writes the same database as the
		// screens under test.
		db = new SQLiteDBManipulator(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startReportSavesItAndAsksBeforeReusingIt() {
		ViewReportConfirmFragment confirm = openConfirm();
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(confirm, R.id.subcon_date_edit));
		type(confirm, R.id.subcon_subcontractor_edit, "ACME");
		type(confirm, R.id.subcon_warehouse_edit, "WH1");
		confirm.findViewById(R.id.subcon_confirm_btn).performClick();
		// Confirming saves one FileName and opens the add screen with it as an extra, so the key
		// there is, for example, ACME_WH1_ followed by today's date.
		assertEquals("ACME_WH1_" + TODAY, key(fileNameOf(next(confirm, ViewReportAddFragment.class))));
		assertEquals(1, db.queryFileNameList().size());

		// Confirming again with the same fields asks first with subcon_prompt_01; accepting reuses
		// the report, so there is still one FileName.
		confirm.findViewById(R.id.subcon_confirm_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(confirm.getString(R.string.subcon_prompt_01), text(dialog, R.id.dialog_message));
		dialog.findViewById(R.id.delete_ok).performClick();
		assertEquals("ACME_WH1_" + TODAY, key(fileNameOf(next(confirm, ViewReportAddFragment.class))));
		assertEquals(1, db.queryFileNameList().size());
	}

	@Test
	public void addRowsByKeyboardWithItemLookup() {
		ItemDetails item = new ItemDetails();
		item.setItem("02311ABC");
		item.setModelName("RRU3908");
		item.setUnit("PCS");
		// The item master row lets the add screen look up the model and unit from an item code.
		db.saveItemDetail(Collections.singletonList(item));
		ViewReportAddFragment add = openAdd("ACME", "WH1");

		type(add, R.id.subcon_dn_edit, "DN1");
		type(add, R.id.subcon_box_edit, "BOX00000001");
		// Typing a box name sets the quantity to 1 and disables the quantity field.
		assertEquals("1", text(add, R.id.subcon_qty_edit));
		assertFalse(add.findViewById(R.id.subcon_qty_edit).isEnabled());
		add.findViewById(R.id.subcon_save_btn).performClick();
		assertEquals(add.getString(R.string.save_suc), ShadowToast.getTextOfLatestToast());
		// After a save the DN stays and the box field is cleared, ready for the next box of the
		// same DN.
		assertEquals("DN1", text(add, R.id.subcon_dn_edit));
		assertEquals("", text(add, R.id.subcon_box_edit));

		type(add, R.id.subcon_item_edit, "02311ABC");
		assertEquals("RRU3908", text(add, R.id.subcon_model_text));
		assertEquals("PCS", text(add, R.id.subcon_unit_text));
		// The quantity is kept as text, so a decimal such as 2.5 is stored and read back as "2.5".
		type(add, R.id.subcon_qty_edit, "2.5");
		add.findViewById(R.id.subcon_save_btn).performClick();

		// Both rows are under the report key and DN1, in the order they were saved: the box row,
		// then the item row.
		List<SubconCountDetail> rows = db.querySubconCountDetailList("ACME_WH1_" + TODAY, "DN1");
		assertEquals(2, rows.size());
		assertEquals("BOX00000001", rows.get(0).getBoxName());
		assertEquals("1", rows.get(0).getQty());
		assertEquals("02311ABC", rows.get(1).getItem());
		assertEquals("2.5", rows.get(1).getQty());
	}

	@Test
	public void scannerRowsArriveThroughTheChosenDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(scanner).setName("Scanner");
		// The adapter reports one bonded device, named Scanner, for the device list to show.
		shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
		ViewReportAddFragment add = openAdd("ACME", "WH1");

		// With the adapter off, the add screen asks to enable it with request code 3 and shows
		// bluetooth_not_open.
		ShadowActivity.IntentForResult enable = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		assertEquals(3, enable.requestCode);
		assertTrue(notice(add, R.string.bluetooth_not_open));
		// Returning RESULT_OK from the enable request makes the screen start the device list with
		// request code 1.
		shadowOf(add).receiveResult(enable.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(1, pick.requestCode);
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		ListView list = devices.findViewById(R.id.paired_devices);
		// The scanner's name is at adapter position 1, and the click below uses that same
		// position.
		assertEquals("Scanner", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		// DeviceListActivity finishes with RESULT_OK; its result intent is passed back to the add
		// screen by hand, since the two activities were built separately.
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());

		// The chat service connects to the chosen device and reports its state and name.
		assertTrue(AppTestSupport.waitFor(() -> notice(add, R.string.device_connected)));
		// The chosen device's address is saved in the "DeviceName" preferences under the key
		// "deviceName".
		assertEquals("00:11:22:33:44:55", add.getSharedPreferences("DeviceName", Context.MODE_PRIVATE)
				.getString("deviceName", null));
		// Then it reads what the scanner sends, line by line, into the focused field.
		add.findViewById(R.id.subcon_dn_edit).requestFocus();
		// A chunk ending in CRLF completes a line: DN7 goes into the focused DN field and focus
		// then moves to the box field.
		read(add, "DN7\r\n");
		assertEquals("DN7", text(add, R.id.subcon_dn_edit));
		assertTrue(add.findViewById(R.id.subcon_box_edit).hasFocus());
		// The box name arrives in two chunks, so bytes are held until the CRLF; the full name
		// BOX00000007 is then saved as a row under DN7 without pressing save.
		read(add, "BOX0000");
		read(add, "0007\r\n");
		assertEquals(add.getString(R.string.save_suc), ShadowToast.getTextOfLatestToast());
		assertEquals("BOX00000007", db.querySubconCountDetailList("ACME_WH1_" + TODAY, "DN7").get(0).getBoxName());
		// A lost link (what 5, the service's toast) leaves the notice on "disconnected".
		add.mHandler.obtainMessage(5).sendToTarget();
		// The result is ignored; the call only lets the queued message be handled.
		AppTestSupport.waitFor(() -> true);
		assertTrue(notice(add, R.string.device_connect_over));
		// After the disconnect, the DN field no longer keeps the screen on.
		assertFalse(add.findViewById(R.id.subcon_dn_edit).getKeepScreenOn());
	}

	@Test
	public void historyListsAppendsAndDeletesReports() {
		// BETA's date and last-update values are both later than ACME's, and BETA is listed first.
		saveReport("ACME", "WH1", "20240101", "202401011000");
		saveReport("BETA", "WH2", "20240102", "202401021000");
		// BETA gets one row so its deletion can be checked through queryDNList.
		saveRow("BETA_WH2_20240102", "DN1", "BOX00000001");
		ViewReportConfirmFragment confirm = openConfirm();
		confirm.findViewById(R.id.subcon_right_btn).performClick();
		// The right button starts the history screen for a result with request code 0.
		ShadowActivity.IntentForResult started = shadowOf(confirm).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		ViewReportHistoryFragment history = Robolectric.buildActivity(ViewReportHistoryFragment.class, started.intent)
				.setup().get();
		ListView list = history.findViewById(R.id.subcon_list);
		assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2));
		assertEquals("BETA_WH2_20240102", rowText(list, 0));
		assertEquals("ACME_WH1_20240101", rowText(list, 1));

		// The long-click listener is invoked directly at position 1, the ACME row; its append
		// entry opens the add screen for that report.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.site_list_append).performClick();
		assertEquals("ACME_WH1_20240101", key(fileNameOf(next(history, ViewReportAddFragment.class))));
		assertEquals("ACME", db.queryFileNameList().get(0).getSubContractor());

		// The deletion at position 1 removes BETA, as the checks below show, so after the append
		// ACME is ahead of BETA in the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.site_list_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		assertEquals(history.getString(R.string.delete_suc), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, db.queryFileNameList().size());
		assertTrue(db.queryDNList("BETA_WH2_20240102").isEmpty());

		// Back on the confirm screen, the form holds the report the user appended to.
		history.findViewById(R.id.subcon_left_btn).performClick();
		shadowOf(confirm).receiveResult(started.intent, shadowOf(history).getResultCode(),
				shadowOf(history).getResultIntent());
		assertEquals("ACME", text(confirm, R.id.subcon_subcontractor_edit));
		// The appended report's date comes back in the slashed display form.
		assertEquals("2024/01/01", text(confirm, R.id.subcon_date_edit));
	}

	@Test
	public void detailShowsTabsAndDnGroupsAndDeletesRowsAndDns() {
		saveReport("BETA", "WH2", "20240102", "202401021000");
		// ACME's date is earlier but its last-update value is later, and it is ACME that appears
		// at list position 0 and in the first tab, so here the order follows the last-update
		// value.
		saveReport("ACME", "WH1", "20240101", "202401031000");
		String acme = "ACME_WH1_20240101";
		saveRow(acme, "DN1", "BOX00000001");
		// DN2 gets two identical item rows of quantity 10, so deleting one of them can be told
		// apart from deleting both.
		SubconCountDetail tenPieces = saveRow(acme, "DN2", null);
		saveRow(acme, "DN2", null);
		// BETA also has a DN1, which shows that deleting a DN group only affects its own report.
		saveRow("BETA_WH2_20240102", "DN1", "BOX00000009");
		ViewReportConfirmFragment confirm = openConfirm();
		confirm.findViewById(R.id.subcon_right_btn).performClick();
		ViewReportHistoryFragment history = next(confirm, ViewReportHistoryFragment.class);
		ListView list = history.findViewById(R.id.subcon_list);
		assertTrue(AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2));
		list.performItemClick(null, 0, 0);
		SubconCountActivity detail = next(history, SubconCountActivity.class);

		RadioGroup tabs = detail.findViewById(R.id.subcon_viewpager_tab_radiogroup);
		// The detail screen has one tab per report, and the opened report is the first tab.
		assertEquals(2, tabs.getChildCount());
		assertEquals(acme, ((TextView) tabs.getChildAt(0)).getText().toString());
		ExpandableListView groups = page(detail, 0).findViewById(R.id.subcon_detail_list);
		assertTrue(AppTestSupport.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 2));
		ExpandableListAdapter rows = groups.getExpandableListAdapter();
		assertEquals("DN1", rows.getGroup(0));
		View box = rows.getChildView(0, 0, false, null, groups);
		assertEquals("BOX00000001", ((TextView) box.findViewById(R.id.subcon_detail_child_boxname)).getText().toString());
		// A box row shows an empty value in the cl field.
		assertEquals("", ((TextView) box.findViewById(R.id.subcon_detail_child_cl)).getText().toString());
		assertEquals(2, rows.getChildrenCount(1));
		groups.expandGroup(1);
		AppTestSupport.waitFor(() -> true);
		// getChildAt counts only visible children, so the flat position of child 0 of group 1 is
		// shifted by the first visible position.
		View row = groups.getChildAt(groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
				- groups.getFirstVisiblePosition());
		assertEquals("02311ABC", ((TextView) row.findViewById(R.id.subcon_detail_child_item)).getText().toString());
		assertEquals(tenPieces.getQty(), ((TextView) row.findViewById(R.id.subcon_detail_child_qty)).getText().toString());

		// A long-click on an item row asks for confirmation and removes only that row; the
		// identical row stays.
		row.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		assertEquals(detail.getString(R.string.delete_suc), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows.getChildrenCount(1));
		assertEquals(1, db.querySubconCountDetailList(acme, "DN2").size());

		// The group's delete image removes every row of DN1 in this report, and the group
		// disappears.
		rows.getGroupView(0, false, null, groups).findViewById(R.id.subcon_detail_image_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		assertEquals(1, rows.getGroupCount());
		assertTrue(db.querySubconCountDetailList(acme, "DN1").isEmpty());
		// The other report keeps its rows of the same DN.
		assertEquals(1, db.querySubconCountDetailList("BETA_WH2_20240102", "DN1").size());
	}

	@Test
	public void exportWritesTheReportEncryptedWithTheKeyItCarries() throws Exception {
		ViewReportAddFragment add = openAdd("ACME", "WH1");
		type(add, R.id.subcon_dn_edit, "DN1");
		type(add, R.id.subcon_box_edit, "BOX00000001");
		add.findViewById(R.id.subcon_save_btn).performClick();
		type(add, R.id.subcon_item_edit, "02311ABC");
		// The report then holds one box row and one item row of quantity 3.
		type(add, R.id.subcon_qty_edit, "3");
		add.findViewById(R.id.subcon_save_btn).performClick();
		SubconCountActivity detail = openDetail(add);

		// The export writes <FILEPATH>/SubconCount/<key>.txt in the background; its toast starts
		// with export_suc and ends with the file path.
		page(detail, 0).findViewById(R.id.subcon_detail_export_btn).performClick();
		String name = "ACME_WH1_" + TODAY;
		File file = new File(AppConfig.FILEPATH + "/SubconCount/" + name + ".txt");
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().toString().endsWith(file.getPath())));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith(detail.getString(R.string.export_suc)));

		// The decrypted text uses CRLF line breaks: a header line, then one line per row numbered
		// from 1, with empty fields for missing values and a tab after every field.
		String[] lines = decrypt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).split("\r\n");
		assertEquals("ID\tSubcontractor_Warehouse_Date\tDN No.\tBox Name\tSN\tItem\tQty\t", lines[0]);
		assertEquals("1\t" + name + "\tDN1\tBOX00000001\t\t\t1\t", lines[1]);
		assertEquals("2\t" + name + "\tDN1\t\t\t02311ABC\t3\t", lines[2]);
		assertEquals(3, lines.length);
	}

	@Test
	public void deletingTheReportFromItsDetailReturnsToANewConfirmScreen() {
		ViewReportAddFragment add = openAdd("ACME", "WH1");
		type(add, R.id.subcon_dn_edit, "DN1");
		type(add, R.id.subcon_box_edit, "BOX00000001");
		add.findViewById(R.id.subcon_save_btn).performClick();
		SubconCountActivity detail = openDetail(add);

		// Deleting the whole report asks first with subcon_delete_info.
		page(detail, 0).findViewById(R.id.subcon_detail_delete_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.subcon_delete_info), text(dialog, R.id.dialog_message));
		dialog.findViewById(R.id.delete_ok).performClick();

		assertEquals(detail.getString(R.string.delete_suc), ShadowToast.getTextOfLatestToast());
		assertTrue(db.queryFileNameList().isEmpty());
		assertTrue(db.queryDNList("ACME_WH1_" + TODAY).isEmpty());
		// The delete finishes both the add and detail screens and starts a new confirm screen that
		// carries the deleted report's FileName.
		assertTrue(add.isFinishing());
		assertTrue(detail.isFinishing());
		assertEquals("ACME_WH1_" + TODAY, key(fileNameOf(next(detail, ViewReportConfirmFragment.class))));
	}

	// ---- steps through the app's screens ----

	/** Logs in, taps the home tile and returns the confirm screen it opens. */
	static ViewReportConfirmFragment openConfirm() {
		MainActivity home = AppTestSupport.login(AppTestSupport.SUBC_USER);
		// The main_subcon_count tile opens the confirm screen.
		home.findViewById(R.id.main_subcon_count).performClick();
		return next(home, ViewReportConfirmFragment.class);
	}

	/** Starts a report for today from the confirm screen and returns the add screen. */
	static ViewReportAddFragment openAdd(String subcontractor, String warehouse) {
		ViewReportConfirmFragment confirm = openConfirm();
		type(confirm, R.id.subcon_subcontractor_edit, subcontractor);
		type(confirm, R.id.subcon_warehouse_edit, warehouse);
		confirm.findViewById(R.id.subcon_confirm_btn).performClick();
		return next(confirm, ViewReportAddFragment.class);
	}

	/** Opens the report's detail with the add screen's right button and waits for its rows. */
	static SubconCountActivity openDetail(ViewReportAddFragment add) {
		add.findViewById(R.id.subcon_right_btn).performClick();
		SubconCountActivity detail = next(add, SubconCountActivity.class);
		// Opening the detail screen sets the application's isFinish flag.
		assertTrue(((App) add.getApplication()).isFinish);
		ExpandableListView groups = page(detail, 0).findViewById(R.id.subcon_detail_list);
		// The detail rows load asynchronously, so this waits until at least one DN group is shown.
		assertTrue(AppTestSupport.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 0));
		return detail;
	}

	/** The view of the detail page at the given tab. */
	static View page(FragmentActivity detail, int index) {
		Fragment pager = detail.getSupportFragmentManager().findFragmentById(R.id.subcon_fragment);
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// so this finds the page at the given tab.
		return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.subcon_viewpager + ":" + index)
				.getView();
	}

	/** Builds the screen the given one started, after checking which class it is. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next started
		// screen; null means none was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the add screen one chunk as BluetoothChatService does (what 2, a byte[]). */
	static void read(ViewReportAddFragment add, String chunk) {
		// arg1 is the byte count; chunk.length() equals the byte length only for ASCII chunks,
		// which all of these are.
		add.mHandler.obtainMessage(2, chunk.length(), -1, chunk.getBytes(StandardCharsets.UTF_8)).sendToTarget();
		AppTestSupport.waitFor(() -> true);
	}

	/**
	 * Whether the notice strip holds the text. Under Robolectric, ViewSwitcher.getNextView hands TextSwitcher.setText
	 * the shown child, so the last text may sit in either of the two.
	 */
	static boolean notice(ViewReportAddFragment add, int text) {
		TextSwitcher switcher = add.findViewById(R.id.notify_title_switch);
		String expected = add.getString(text);
		// Both children are checked because the latest text may be in either one.
		return expected.equals(((TextView) switcher.getChildAt(0)).getText().toString())
				|| expected.equals(((TextView) switcher.getChildAt(1)).getText().toString());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String rowText(ListView list, int position) {
		// With a null convertView the adapter builds a fresh row, so the text can be read without
		// laying out the list.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.subcon_adapter_text)).getText().toString();
	}

	static FileName fileNameOf(Activity a) {
		return (FileName) a.getIntent().getSerializableExtra("FileName");
	}

	static String key(FileName f) {
		// For example, ACME, WH1 and 20240101 give ACME_WH1_20240101.
		return f.getSubContractor() + "_" + f.getWareHouse() + "_" + f.getDate();
	}

	// ---- data the other screens of the app would have left ----

	private void saveReport(String subcontractor, String warehouse, String date, String lastUpdate) {
		FileName f = new FileName();
		f.setSubContractor(subcontractor);
		f.setWareHouse(warehouse);
		f.setDate(date);
		f.setLastUpdateDate(lastUpdate);
		// The save must report success or the test stops here, before any screen reads the data.
		assertTrue(db.saveFileName(f));
	}

	/** A box row when a box is given, otherwise an item row of quantity 10. */
	private SubconCountDetail saveRow(String report, String dn, String box) {
		SubconCountDetail row = new SubconCountDetail();
		row.setFileName(report);
		row.setDn(dn);
		row.setBoxName(box);
		// A box row has no item, and an item row has no box.
		row.setItem(box == null ? "02311ABC" : null);
		row.setQty(box == null ? "10" : "1");
		assertTrue(db.saveSubconCountDetail(row));
		return row;
	}

	/**
	 * Decrypts an export as utils/AES lays it out: Base64 of AES/CBC/PKCS5 (IV 0102030405060708), then CRLF and the
	 * hash string the key is built from (key = first 16 hex digits of MD5 of |hashCode(hash + SALT)|).
	 */
	static String decrypt(String content) throws Exception {
		// The hash follows the last CRLF; the MIME decoder used below skips line breaks inside the
		// Base64 body before it.
		int cut = content.lastIndexOf("\r\n");
		String hash = content.substring(cut + 2);
		int code = Math.abs((hash + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").hashCode());
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(String.valueOf(code).getBytes(StandardCharsets.UTF_8))) {
			// Each digest byte becomes two lowercase hex digits; the first 16 of them, as ASCII
			// bytes, form a 16-byte AES key.
			md5.append(String.format("%02x", b & 0xff));
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec("0102030405060708".getBytes(StandardCharsets.US_ASCII)));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(content.substring(0, cut))), StandardCharsets.UTF_8);
	}
}
