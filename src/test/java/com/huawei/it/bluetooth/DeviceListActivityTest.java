/*
 * Walks DeviceListActivity through its two ways of ending: picking the placeholder row when
 * nothing is paired, and picking a scanner found by a search. The enabled shadow adapter has no
 * paired devices, so the first instance shows only the placeholder. A second instance runs
 * discovery, receives a found-device broadcast and a finished broadcast, and returns the chosen
 * address. Result code and result intent are read from the activity's shadow.
 */
package com.huawei.it.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Test
	public void withoutPairedScannersASearchFindsOneToPick() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView rows = (ListView) devices.findViewById(R.id.paired_devices);
		assertEquals("No paired devices", rows.getAdapter().getItem(1));
		// Position 1 holds the "No paired devices" text, and clicking it must end with
		// RESULT_CANCELED rather than an address.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(devices).getResultCode());

		devices = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		rows = (ListView) devices.findViewById(R.id.paired_devices);
		// The scan button starts discovery and retitles the screen with the searching text checked
		// next.
		devices.findViewById(R.id.button_scan).performClick();
		assertEquals("Searching for devices…", ((TextView) devices.findViewById(R.id.title)).getText().toString());
		BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:AA:CC");
		shadowOf(scanner).setName("Barcode Scanner 2");
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
		devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling the main looper delivers both broadcasts to the activity's receivers before the
		// title and rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Select a scanner", ((TextView) devices.findViewById(R.id.title)).getText().toString());
		// After discovery the same paired_devices list is expected to show "Other devices" at
		// position 0 and the found name at position 1.
		assertEquals("Other devices", rows.getAdapter().getItem(0));
		assertEquals("Barcode Scanner 2", rows.getAdapter().getItem(1));
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		assertEquals("00:11:22:33:AA:CC",
				shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
