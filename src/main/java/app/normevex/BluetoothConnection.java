package app.normevex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Serial link (RFCOMM, serial-port profile) to one Bluetooth device at a time. Every line the
 * device sends reaches the DataCallback, and every link event the ConnectionCallback, both on the
 * main thread. Devices are named in the callbacks by their Bluetooth name.
 */
public class BluetoothConnection {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static interface DataCallback {
		public void onDataReceived(byte[] data, String line);
	}

	public static interface ConnectionCallback {
		public void onDeviceConnected(String name, String address);

		public void onDeviceDisconnected(String name);

		public void onDeviceConnectionFailed(String name);
	}

	private BluetoothAdapter adapter;
	private Handler mainHandler;
	private DataCallback dataCallback = null;
	private ConnectionCallback connectionCallback = null;
	private boolean serviceReady = false;
	private boolean autoConnect = false;
	// The open link, or null. disconnect clears it first, so the reader can tell a drop by the
	// device from a close by the app.
	private volatile BluetoothSocket socket = null;

	public BluetoothConnection(Context context) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.mainHandler = new Handler(context.getMainLooper());
	}

	public boolean isBluetoothAvailable() {
		return this.adapter != null;
	}

	public boolean isBluetoothEnabled() {
		return this.adapter.isEnabled();
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return this.adapter;
	}

	public boolean isDiscovering() {
		return this.adapter.isDiscovering();
	}

	public void cancelDiscovery() {
		this.adapter.cancelDiscovery();
	}

	/**
	 * Readies the link: connect does nothing before this is called.
	 */
	public void setupService() {
		this.serviceReady = true;
	}

	/**
	 * With true, a link that the device drops is dialled again.
	 */
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public void setOnDataReceivedListener(DataCallback callback) {
		this.dataCallback = callback;
	}

	public void setConnectionListener(ConnectionCallback callback) {
		this.connectionCallback = callback;
	}

	/**
	 * Dials the device on a background thread, which then reads its lines until the link ends.
	 */
	public void connect(final String address) {
		if (!this.serviceReady)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothDevice device = adapter.getRemoteDevice(address);
				final String name = device.getName();
				BluetoothSocket link = null;
				try {
					link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					adapter.cancelDiscovery();
					link.connect();
				} catch (IOException e) {
					Log.d("NormeVex", "connect failed: " + e);
					close(link);
					post(new Runnable() {
						public void run() {
							if (connectionCallback != null)
								connectionCallback.onDeviceConnectionFailed(name);
						}
					});
					return;
				}
				socket = link;
				post(new Runnable() {
					public void run() {
						if (connectionCallback != null)
							connectionCallback.onDeviceConnected(name, address);
					}
				});
				readLines(link);

				boolean dropped = (socket == link);
				if (dropped)
					socket = null;
				close(link);
				post(new Runnable() {
					public void run() {
						if (connectionCallback != null)
							connectionCallback.onDeviceDisconnected(name);
					}
				});
				if (dropped && autoConnect)
					connect(address);
			}
		}).start();
	}

	private void readLines(BluetoothSocket link) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.US_ASCII));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0)
					continue;
				final String received = line;
				post(new Runnable() {
					public void run() {
						if (dataCallback != null)
							dataCallback.onDataReceived(received.getBytes(StandardCharsets.US_ASCII), received);
					}
				});
			}
		} catch (IOException e) {
			Log.d("NormeVex", "link ended: " + e);
		}
	}

	/**
	 * Writes text as it is, and "\r\n" after it when crlf is true. Nothing is sent without a link.
	 */
	public void send(String text, boolean crlf) {
		BluetoothSocket link = this.socket;
		if (link == null)
			return;
		try {
			link.getOutputStream().write((crlf ? text + "\r\n" : text).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			Log.d("NormeVex", "send failed: " + e);
		}
	}

	/**
	 * Closes the link. The reader thread reports the disconnect once the device ends its side.
	 */
	public void disconnect() {
		BluetoothSocket link = this.socket;
		this.socket = null;
		close(link);
	}

	private static void close(BluetoothSocket link) {
		if (link == null)
			return;
		// The output stream is closed as well as the socket, so that the device sees the end of
		// the link even where closing the socket leaves its streams open.
		try {
			link.getOutputStream().close();
		} catch (IOException e) {
		}
		try {
			link.close();
		} catch (IOException e) {
		}
	}

	private void post(Runnable task) {
		this.mainHandler.post(task);
	}
}
