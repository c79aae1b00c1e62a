/*
 * Follows the count result tab's Bluetooth scanner path from end to end. setUp stores a site and
 * pairs one enabled device named Barcode Scanner; the tab asks for a device through
 * DeviceListActivity, and the picked address is handed back as an activity result. The test then
 * feeds bytes to the scanner's RFCOMM socket and through the tab's own handler. It checks that
 * each line ending in CR LF becomes one stored count row and that closing the stream drops the
 * connection.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.bluetooth.DeviceListActivity;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CountByScannerTest {

	/**
	 * Address of the paired scanner; setUp and the byte feed both look the device up by it.
	 */
	private static final String SCANNER = "00:11:22:33:AA:BB";
	private SiteDetail site;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		// Site status is 0 before counting; the first scanned row is expected to set it to 1.
		site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 0);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice scanner = adapter.getRemoteDevice(SCANNER);
		shadowOf(scanner).setName("Barcode Scanner");
		shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
	}

	@Test
	public void aPairedScannerIsPickedAndEachScannedLineBecomesACountRow() throws Exception {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		ActivityController<CountResultActivity> tab = CountSteps.tab(count, CountResultActivity.class, "0");
		CountResultActivity result = tab.get();

		ShadowActivity.IntentForResult pick = shadowOf(result).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		DeviceListActivity devices = CountSteps.open(DeviceListActivity.class, pick.intent);
		ListView paired = (ListView) devices.findViewById(R.id.paired_devices);
		// Position 1 of the paired list holds the scanner's name.
		assertEquals("Barcode Scanner", paired.getAdapter().getItem(1));
		paired.performItemClick(paired.getAdapter().getView(1, null, paired), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		// Passes the picker's result back to the tab as the system would; the status checks below
		// show the connection follows from it.
		shadowOf(result).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());

		TextView status = (TextView) result.findViewById(R.id.empty_view);
		assertTrue(AppTestSupport.waitFor(() -> "Scanner connected, ready to scan".equals(status.getText().toString())));
		assertEquals("Scanner connected", ShadowToast.getTextOfLatestToast());

		OutputStream scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCANNER)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
				.getInputStreamFeeder();
		// One serial ending in CR LF. It is stored as one row whose item is characters 3 to 10 of
		// the serial, 02310ABC, with quantity 1.0.
		scans.write("2102310ABC10G4000125\r\n".getBytes(StandardCharsets.US_ASCII));
		scans.flush();
		ListView rows = (ListView) result.findViewById(R.id.system_count_count_result_list_view);
		assertTrue(AppTestSupport.waitFor(() -> rows.getCount() == 1));
		List<SiteCountDetail> stored = CountSteps.db().querySiteCountDetailList(site.getId());
		assertEquals("02310ABC", stored.get(0).getItem());
		assertEquals("2102310ABC10G4000125", stored.get(0).getSn());
		assertEquals("1.0", stored.get(0).getQty());
		assertEquals(1, CountSteps.db().querySiteList("IST-LTE-0001").get(0).getSiteStatus());

		// a code cut over two reads, then two codes in one read
		Handler reads = ReflectionHelpers.getField(result, "handler");
		// The first chunk holds no line end, so nothing is counted until the second chunk supplies
		// 10G4000126 and then a whole further line; together they add two rows, three in all.
		for (String chunk : new String[] { "2102310ABC", "10G4000126\r\n2102310ABC10G4000127\r\n" }) {
			byte[] bytes = chunk.getBytes(StandardCharsets.US_ASCII);
			// Builds a message in the form the tab's read path gets: what 2, arg1 the byte count
			// and obj the bytes.
			reads.obtainMessage(2, bytes.length, -1, bytes).sendToTarget();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppTestSupport.waitFor(() -> rows.getCount() == 3));
		Set<String> serials = new HashSet<>();
		for (SiteCountDetail row : CountSteps.db().querySiteCountDetailList(site.getId())) {
			serials.add(row.getSn());
		}
		// Compared as a set, since the order of the rows is not fixed here.
		assertEquals(new HashSet<>(Arrays.asList("2102310ABC10G4000125", "2102310ABC10G4000126", "2102310ABC10G4000127")), serials);

		scans.close();
		assertTrue(AppTestSupport.waitFor(() -> "No scanner connected".equals(status.getText().toString())));
		assertEquals(View.VISIBLE, result.findViewById(R.id.bluetooth_layout).getVisibility());
		// Destroys the tab once the checks are done.
		tab.pause().stop().destroy();
	}
}
