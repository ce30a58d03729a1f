package inverter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the inverter, a device that is not here. A Robolectric shadow of BluetoothDevice
 * whose serial-port sockets answer the app in the inverter's line protocol, from each inverter's
 * own state, kept for its device address. Its caller (a test, the start) sets the readings, the
 * passcode and the model, and can make it refuse a connection or fall silent.
 */
@Implements(BluetoothDevice.class)
public class ShadowInverter extends ShadowBluetoothDevice {

	/** One inverter: what its caller sets, and the settings that the app sends it. */
	public static class Unit {
		public volatile String model = "2000W";
		public volatile String passcode = "0000";
		public volatile float volts = 12.6f, load = 20, temperature = 95; // V, % of rated power, F
		public volatile boolean refuse = false; // refuses every connection
		public volatile boolean silent = false; // reads commands but answers nothing
		public volatile boolean on = false, alarm = false, lowNoise = false;
		public volatile String lowAlarm = "11.2", lowProtect = "10.0", overProtect = "15.5", offHours = "0.0";
	}

	private static final Map<String, Unit> units = new HashMap<String, Unit>();
	private static final List<Link> links = new ArrayList<Link>();

	public static synchronized Unit unit(String address) {
		Unit unit = units.get(address);
		if (unit == null) {
			unit = new Unit();
			units.put(address, unit);
		}
		return unit;
	}

	/** Forgets every inverter and ends every open link. */
	public static synchronized void reset() {
		units.clear();
		for (Link link : links)
			link.end();
		links.clear();
	}

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// A new socket for each call: the one socket that the parent shadow shares can't be
		// connected again once it is closed.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		Unit unit = unit(device.getAddress());
		if (unit.refuse) {
			// The socket fails its connect with this exception once it is closed.
			shadowOf(socket).setConnectException(new IOException("connection refused"));
			socket.close();
		} else {
			Link link = new Link(unit, socket);
			synchronized (ShadowInverter.class) {
				links.add(link);
			}
			link.start();
		}
		return socket;
	}

	/** One connection: one thread answers commands, another sends readings once a second. */
	private static class Link {
		private final Unit unit;
		private final BluetoothSocket socket;
		private final InputStream commands;
		private final OutputStream replies;
		private volatile boolean open = true;
		private volatile String testResult = null;
		private volatile long testDue;

		Link(Unit unit, BluetoothSocket socket) {
			ShadowBluetoothSocket shadow = shadowOf(socket);
			this.unit = unit;
			this.socket = socket;
			this.commands = shadow.getOutputStreamSink();
			this.replies = shadow.getInputStreamFeeder();
		}

		void start() {
			Thread commandThread = new Thread(new Runnable() {
				public void run() {
					serve();
				}
			}, "inverter commands");
			Thread readingThread = new Thread(new Runnable() {
				public void run() {
					tick();
				}
			}, "inverter readings");
			commandThread.setDaemon(true);
			readingThread.setDaemon(true);
			commandThread.start();
			readingThread.start();
		}

		/**
		 * A command ends with "\r\n" or, where the app sends none, with its write, which reaches
		 * the pipe whole.
		 */
		private void serve() {
			byte[] buffer = new byte[512];
			while (open) {
				int count;
				try {
					count = commands.read(buffer);
				} catch (IOException e) {
					// The pipe fails a read while the app thread that wrote last has ended; the
					// link itself lasts until the app closes it.
					if (!socket.isConnected())
						break;
					pause(50);
					continue;
				}
				if (count < 0)
					break;
				for (String command : new String(buffer, 0, count, StandardCharsets.US_ASCII).split("\r\n"))
					if (command.length() > 0 && !unit.silent)
						answer(command);
			}
			end();
		}

		private void answer(String command) {
			if (command.equals("BTCONNECT")) {
				send("M=" + unit.model, unit.on ? "HIGH" : "LOW", unit.alarm ? "I_ALARM_ON" : "I_ALARM_OFF",
						unit.lowNoise ? "L_NOISE_MODE_ON" : "L_NOISE_MODE_OFF", "LOW_VA=" + unit.lowAlarm + "v",
						"LOW_VP=" + unit.lowProtect + "v", "OVER_VP=" + unit.overProtect + "v",
						"PowerOff=" + unit.offHours + "hr");
			} else if (command.equals("Power On") || command.equals("Power Off")) {
				unit.on = command.equals("Power On");
				send(unit.on ? "HIGH" : "LOW");
			} else if (command.startsWith("P_CHANGE=")) {
				String[] codes = command.substring(9).split(",");
				boolean ok = codes.length == 2 && codes[0].equals(unit.passcode);
				if (ok)
					unit.passcode = codes[1];
				send(ok ? "P_CHANGE=OK" : "P_CHANGE=FAIL");
			} else if (command.equals("B_TEST") || command.equals("A_TEST")) {
				send(command);
				testResult = judge(command.charAt(0));
				testDue = System.currentTimeMillis() + 3000;
			} else {
				// Settings are kept, and echoed back as their acknowledgement.
				if (command.startsWith("I_ALARM_"))
					unit.alarm = command.equals("I_ALARM_ON");
				else if (command.startsWith("L_NOISE_MODE_"))
					unit.lowNoise = command.equals("L_NOISE_MODE_ON");
				else if (command.startsWith("LOW_VA="))
					unit.lowAlarm = command.substring(7, command.length() - 1);
				else if (command.startsWith("LOW_VP="))
					unit.lowProtect = command.substring(7, command.length() - 1);
				else if (command.startsWith("OVER_VP="))
					unit.overProtect = command.substring(8, command.length() - 1);
				else if (command.startsWith("PowerOff="))
					unit.offHours = command.substring(9, command.length() - 2);
				else
					return;
				send(command);
			}
		}

		/**
		 * The battery test reads the battery at rest: 12.4 V or more is good, 12.2 V or more
		 * fair, less bad. The alternator test reads it while charging: 13.5 V or more is good,
		 * 13.0 V or more fair, less bad.
		 */
		private String judge(char test) {
			float good = test == 'B' ? 12.4f : 13.5f, fair = test == 'B' ? 12.2f : 13.0f;
			return test + (unit.volts >= good ? "_GOOD" : unit.volts >= fair ? "_FAIR" : "_BAD");
		}

		/**
		 * While on, the readings; then the protection: under the low voltage protection threshold
		 * is error 1, over the over voltage threshold error 2, a load over 100 % error 3, and over
		 * 149 F error 4, each of which turns the inverter off.
		 */
		private void tick() {
			while (open) {
				pause(1000);
				if (unit.silent)
					continue;
				String result = testResult;
				if (result != null && System.currentTimeMillis() >= testDue) {
					testResult = null;
					send(result);
				}
				if (!unit.on)
					continue;
				send(String.format(Locale.US, "v=%.1fv", unit.volts), String.format(Locale.US, "w=%.0f", unit.load),
						String.format(Locale.US, "t=%.0f", unit.temperature));
				int error = 0;
				if (unit.volts < Float.parseFloat(unit.lowProtect))
					error = 1;
				else if (unit.volts > Float.parseFloat(unit.overProtect))
					error = 2;
				else if (unit.load > 100)
					error = 3;
				else if (unit.temperature > 149)
					error = 4;
				if (error > 0) {
					unit.on = false;
					send("AT+ERROR=" + error, "LOW");
				}
			}
		}

		private synchronized void send(String... lines) {
			try {
				for (String line : lines)
					replies.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
				replies.flush();
			} catch (IOException e) {
				open = false;
			}
		}

		/** Ends the inverter's side: the app reads the end of the link. */
		synchronized void end() {
			open = false;
			try {
				replies.close();
			} catch (IOException e) {
			}
		}

		private static void pause(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
		}
	}
}
