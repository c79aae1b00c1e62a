/*
 * Keeps one serial (RFCOMM) link to a Bluetooth device at a time and reports to the handler
 * everything that happens on it. start() runs a listening thread. connect() runs a thread that
 * dials out while the listener stays up. Whichever succeeds calls connected(), which stops the
 * other two and starts a reading thread. Threads, their fields and mState change only under this
 * object's lock. A thread that fails checks whether it is still the current one before it warns
 * and calls start(), so a thread cancelled on purpose ends without a message.
 */
package com.huawei.it.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.it.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) link to a Bluetooth barcode scanner: listens as a server, or connects to a
 * chosen device, and passes what it reads to the handler with the BluetoothHandler message codes.
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "BluetoothChat";
	/**
	 * The well-known Serial Port Profile UUID, used both to listen and to dial out.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * These values reach the handler as arg1 of MESSAGE_STATE_CHANGE.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Read by AcceptThread through getState() and directly under the lock, so a state change is
	 * seen at once by the loop.
	 */
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	/**
	 * Because the caller holds the lock, state messages are queued in the same order as the
	 * changes.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BluetoothHandler.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any connection and waits for a device to connect to us. */
	public synchronized void start() {
		// Any dial-out or open link is closed first, so a restart after a lost link leaves no old
		// threads behind.
		cancelConnectThread();
		cancelConnectedThread();
		// A listener that is already running is reused, so repeated start() calls open only one
		// server socket.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * The listener is left running, so an incoming link can still win the race; connected() then
	 * cancels this ConnectThread, which ends quietly.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelConnectThread();
		cancelConnectedThread();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	public synchronized void stop() {
		cancelConnectThread();
		cancelConnectedThread();
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Both callers already hold the lock. The device name is posted before STATE_CONNECTED, so
	 * receivers know the name once they see the new state.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnectThread();
		cancelConnectedThread();
		// Only one link at a time, so stop listening.
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(BluetoothHandler.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothHandler.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * Not synchronized itself; every caller is a synchronized method, so the lock is always held
	 * here.
	 */
	private void cancelConnectThread() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnectedThread() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(BluetoothHandler.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BluetoothHandler.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Listens for incoming connections until one is made or it is cancelled. */
	private class AcceptThread extends Thread {
		/**
		 * Stays null when listening fails, and run() then returns at once.
		 */
		private BluetoothServerSocket mmServerSocket;

		AcceptThread() {
			try {
				mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (IOException e) {
				LogUtil.d(TAG, "listen failed", e);
			}
		}

		@Override
		public void run() {
			if (mmServerSocket == null) {
				return;
			}
			while (BluetoothChatService.this.getState() != STATE_CONNECTED) {
				BluetoothSocket socket;
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// Closing the server socket in cancel() makes accept() throw, which is the
					// normal way out of this loop.
					break;
				}
				synchronized (BluetoothChatService.this) {
					// A socket that arrives after stop() (STATE_NONE) or while already connected
					// is closed, not kept.
					if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
						connected(socket, socket.getRemoteDevice());
					} else {
						closeQuietly(socket);
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				LogUtil.d(TAG, "close server socket failed", e);
			}
		}
	}

	/** Makes an outgoing connection to one device. */
	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		/**
		 * Written on this thread and closed from others through cancel(); volatile makes the new
		 * socket visible to them.
		 */
		private volatile BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		@Override
		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Discovery slows a connection down.
				mAdapter.cancelDiscovery();
				mmSocket.connect();
			} catch (IOException e) {
				LogUtil.d(TAG, "connect failed", e);
				// Closes the socket that failed to connect before anything else.
				cancel();
				synchronized (BluetoothChatService.this) {
					// A cancelled attempt ends quietly.
					if (mConnectThread == this) {
						mConnectThread = null;
						sendToast("Unable to connect device");
						BluetoothChatService.this.start();
					}
				}
				return;
			}
			synchronized (BluetoothChatService.this) {
				// The attempt was replaced or stopped while the connect finished, so the new
				// socket is closed and not handed over.
				if (mConnectThread != this) {
					cancel();
					return;
				}
				// Cleared before connected(), otherwise its cancelConnectThread() would close the
				// socket that was just handed over.
				mConnectThread = null;
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			closeQuietly(mmSocket);
		}
	}

	/** Reads from an open link and hands each chunk to the handler. */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@Override
		public void run() {
			// One read returns at most 1024 bytes, so a single scan can arrive as several
			// MESSAGE_READ messages.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mmSocket.getInputStream();
				int bytes;
				// The copy also keeps the next read from overwriting bytes that are still queued
				// in the handler.
				while ((bytes = in.read(buffer)) != -1) {
					// The receivers build a String from the whole array, so it is cut to length.
					mHandler.obtainMessage(BluetoothHandler.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes))
							.sendToTarget();
				}
			} catch (IOException e) {
				LogUtil.d(TAG, "disconnected", e);
			}
			// Reached when the stream ends (-1) or a read throws, including when cancel() closed
			// the socket.
			synchronized (BluetoothChatService.this) {
				// A link closed by stop(), start() or connect() ends quietly.
				if (mConnectedThread == this) {
					mConnectedThread = null;
					cancel();
					sendToast("Device connection was lost");
					BluetoothChatService.this.start();
				}
			}
		}

		void cancel() {
			closeQuietly(mmSocket);
		}
	}

	/**
	 * A null socket is accepted, because a ConnectThread may be cancelled before it has created
	 * its socket.
	 */
	private static void closeQuietly(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			LogUtil.d(TAG, "close socket failed", e);
		}
	}
}
