/*
 * Drives a BluetoothChatService against a Robolectric-shadowed adapter and remote device, and
 * checks the handler messages it posts as a link comes up, carries data and goes down. The handler
 * stores a copy of every message it gets in a shared list. find returns the first message of a
 * given kind, also matching arg1 for kinds 1 and 2. Before each test, setUp enables the adapter,
 * names the device and creates the socket whose input the tests feed or close. Each check waits on
 * a condition through AppTestSupport.waitFor instead of reading the state once.
 */
package com.huawei.it.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.it.AppTestSupport;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {

	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The copy is needed because Android's Looper recycles a Message once handleMessage
			// returns, which would otherwise blank the recorded entries.
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			messages.add(copy);
		}
	};
	private BluetoothDevice scanner;
	private BluetoothSocket socket;

	@Before
	public void setUp() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		scanner = adapter.getRemoteDevice("00:11:22:33:AA:BB");
		shadowOf(scanner).setName("Barcode Scanner");
		// Kept so a test can feed bytes into this socket's input, or close it before the service
		// connects.
		socket = scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	@Test
	public void aConnectedLinkReportsTheDeviceHandsOnWhatItReadsAndReportsItsLoss() throws Exception {
		BluetoothChatService service = new BluetoothChatService(RuntimeEnvironment.getApplication(), handler);
		service.connect(scanner);
		// Waits both for the reported state 3 and for a kind-1 message with arg1 3, so the state
		// change was posted as well as reached.
		assertTrue(AppTestSupport.waitFor(() -> service.getState() == 3 && find(1, 3) != null));
		assertEquals("Barcode Scanner", find(4, 0).getData().getString(BluetoothHandler.DEVICE_NAME));

		OutputStream scans = shadowOf(socket).getInputStreamFeeder();
		scans.write("ABC123\r\n".getBytes(StandardCharsets.US_ASCII));
		scans.flush();
		// "ABC123\r\n" is 6 characters plus CR and LF, so the read message must carry arg1 8 and
		// exactly those eight bytes.
		assertTrue(AppTestSupport.waitFor(() -> find(2, 8) != null));
		assertArrayEquals("ABC123\r\n".getBytes(StandardCharsets.US_ASCII), (byte[]) find(2, 8).obj);

		// Closing the feeder ends the input stream. The test expects that to surface as a kind-5
		// toast and a return to state 1.
		scans.close();
		assertTrue(AppTestSupport.waitFor(() -> find(5, 0) != null && service.getState() == 1));
		assertEquals("Device connection was lost", find(5, 0).getData().getString(BluetoothHandler.TOAST));
		service.stop();
	}

	@Test
	public void aFailedConnectionIsReportedAndTheServiceListensAgain() throws Exception {
		// Closing the socket before connect makes the attempt fail, so the test expects the
		// failure toast and no kind-4 device-name message.
		socket.close();
		BluetoothChatService service = new BluetoothChatService(RuntimeEnvironment.getApplication(), handler);
		service.connect(scanner);
		assertTrue(AppTestSupport.waitFor(() -> find(5, 0) != null && service.getState() == 1));
		assertEquals("Unable to connect device", find(5, 0).getData().getString(BluetoothHandler.TOAST));
		assertEquals(null, find(4, 0));
		service.stop();
	}

	/** The first message of that kind; for state changes and reads arg1 must match too. */
	private Message find(int what, int arg1) {
		for (Message m : messages) {
			// Kinds 4 and 5 match on what alone, so the arg1 passed with them is ignored; null
			// comes back when nothing matches.
			if (m.what == what && (what == 4 || what == 5 || m.arg1 == arg1)) {
				return m;
			}
		}
		return null;
	}
}
