/*
 * Keeps one shared manager between the app's screens and a Bluetooth Classic device whose
 * advertised name contains "NORMEVEX" or "NormeVex". Discovery and bonded devices fill the devices
 * map, keyed by name. connect() drives a BluetoothConnection whose callbacks update that map and
 * notify a DeviceListener. Each text line the device sends goes through handleResponse, which
 * updates the public state fields (power, readings, thresholds, model) and calls the
 * StateListener, AlarmListener, MeasureListener or the test thread. Setter methods change the
 * local state first and then send the matching command. init(context) must run before any call
 * that uses the connection, the context or the preferences.
 */
package app.normevex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.ixridex.normevex2.BaseActivity;
import com.ixridex.normevex2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Its fields are public and are read and written by the UI, the connection callbacks and the scan,
 * connect and test timer threads, without locking.
 */
public class NormeVexManager {
	private static NormeVexManager instance = null;
	private Context context;

	private LocationManager locationManager;
	/**
	 * Each value map holds "state" and "address". States seen are "paired", "not paired",
	 * "connected" (from addDevice) and "Connecting", "Connected", "Disconnected", "Disconnecting".
	 * All comparisons ignore case.
	 */
	public Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();
	
	public String connectedName = null,model = null;
	/**
	 * Phone BLE support is cached here on the first isBleDevice call: -1 means not checked yet, 1
	 * means supported, 0 means not supported.
	 */
	private int bleState=-1;
	/**
	 * Stays non-null from connect() until the attempt succeeds, fails, disconnects or times out.
	 * While it is set, connect() ignores new requests.
	 */
	private String connectingName = null;
	/**
	 * While true, the next disconnect event clears it and skips the stateListener call. A
	 * successful connection also clears it.
	 */
	private boolean disconnectByUser = false;
	/**
	 * Counts seconds inside the connect watchdog. Each connect() resets it to 0, so an attempt
	 * made while the watchdog still runs gets a full 15 seconds again.
	 */
	private int connectTimeout = 0;
	
	/**
	 * Non-null only while a watchdog thread runs, so that there is at most one. The thread sets it
	 * back to null when it ends.
	 */
	Thread connectThread=null;
	
	/**
	 * startScan registers this receiver and stopScan unregisters it. Of the registered actions,
	 * only ACTION_FOUND and ACTION_DISCOVERY_FINISHED do anything.
	 */
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				addDevice(device);
				if(deviceListener!=null){
					deviceListener.onDeviceFound();
				}
			}else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if(deviceListener!=null){
					deviceListener.onScanFinished();
				}
			}
		}
	};	

	/**
	 * Returns true only when the phone has the BLE feature and the device reports DEVICE_TYPE_LE.
	 * Dual-mode and classic devices return false, so addDevice keeps them.
	 */
	@TargetApi(18)
	private boolean isBleDevice(BluetoothDevice device) {
		if (bleState == -1) {
			if (this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				Log.d("NormeVex", "phone surpport BLE");
				bleState = 1;
			} else {
				Log.d("NormeVex", "phone not support BLE");
				bleState = 0;
			}
		}
		if(bleState == 0)
              	return false;
		
		Log.d("NormeVex","device.getType()="+device.getType());
		if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
			return false;
		else
			return true;
	}

	private void log(String line) {
		Log.d("NormeVex", line);
	}

	public boolean powerOn = false;
	public boolean alarmOn;
	/**
	 * Holds the last command, with "\r\n", still waiting for its echo. handleResponse clears it
	 * when the echo arrives, and startTest resends it while it is still set.
	 */
	public String pendingCommand = null;

	/**
	 * Creates the instance on first use. The constructor applies the resetState defaults, but init
	 * must still be called on the result.
	 */
	public static NormeVexManager getInstance() {
		if (NormeVexManager.instance == null)
			NormeVexManager.instance = new NormeVexManager();
		return NormeVexManager.instance;
	}

	public static interface StateListener {
		public void onStateChanged();
	}

	public static interface AlarmListener {
		public void onAlarm();
	}

	public static interface MeasureListener {
		public void onTemperature(float t);

		public void onPower(float w);

		public void onVoltage(float v);
	}

	public static interface TestListener {
		public void onTestTick(int countdown, String result);
	}

	public float power;
	public float voltage;
	public float temperature;
	/**
	 * The value is in whole seconds since the epoch, taken from System.currentTimeMillis()/1000,
	 * and it is also the key into voltageHistory.
	 */
	public long lastSampleTime; // last update voltage time

	public boolean powerOffEnabled;
	public float powerOffHours;
	public boolean lowVoltageAlarmEnabled, lowVoltageProtectEnabled, noiseModeOn, overVoltageEnabled, powerOnNotification;

	/**
	 * These defaults match the ones resetState restores.
	 */
	public float lowVoltageAlarmThreshold = 11.2f,lowVoltageProtectThreshold = 10f,overVoltageThreshold=15.5f;
	private String testResult;
	public int testCountdown;
	/**
	 * 0 means no test is running, 1 means B_TEST (duration 0) and 2 means A_TEST. startTest
	 * refuses to start while this is above 0.
	 */
	public int testState = 0;
	/**
	 * changePassword sets this to null. It becomes "OK" or "FAIL" when the P_CHANGE= reply
	 * arrives.
	 */
	public String changeResult;
	public TestListener testListener = null;

	public static interface DeviceListener {
		public void onChanged();
		public void onDeviceFound();
		public void onScanFinished();
	}

	/**
	 * Reads the alarm and notification settings on every call. The connection and its callbacks
	 * are created only once. If Bluetooth is not available, the connection object still exists but
	 * has no listeners, and isReady then returns false.
	 */
	public void init(final Context context) {
		
		this.context = context;
				
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		vibrationAlarm = settings.getBoolean("phone_alarm_vibration", false);
		
		this.soundAlarm = settings.getBoolean("phone_alarm_sound", false);
		// The default of 1 selects the second ringtone that playAlarmRingtone loads, so it needs
		// at least two ringtones.
		this.alarmSoundIndex = settings.getInt("phone_alarm_sound_index", 1);
		
		this.powerOnNotification = settings.getBoolean("poweron_notification", false);
		
		if (this.connection == null) {
			this.connection = new BluetoothConnection(this.context);
			
			if (this.connection.isBluetoothAvailable() == false) {
				Log.d("NormeVex", "dont support bluetooth");
				return;
			}
			
			this.connection.setupService();
			this.connection.setAutoConnect(false);

			this.connection.setOnDataReceivedListener(new BluetoothConnection.DataCallback() {
				@Override
				public void onDataReceived(byte[] data, String line) {
					handleResponse(line);
				}
			});
			this.connection.setConnectionListener(new BluetoothConnection.ConnectionCallback() {
				@Override
				public void onDeviceConnected(String name, String address) {
					Log.d("NormeVex", "Status : Connected to " + name);
					disconnectByUser = false;
					setDeviceState(name, "Connected");
					if (connectedName == null || connectedName.equalsIgnoreCase(name) == false) {
						resetState();
						connectedName = name;
					}					
					if (deviceListener != null)
						deviceListener.onChanged();
					// BTCONNECT is sent after connectedName is set and before the state listener
					// runs. It carries no "\r\n" and does not set pendingCommand.
					sendCommand("BTCONNECT");
					connectingName = null;
					if (stateListener != null)
						stateListener.onStateChanged();	
				}
				@Override
				public void onDeviceDisconnected(String name) {					
					Log.d("NormeVex", "Status : Not connect, disconnectByUser=" + disconnectByUser+" name="+name);
					setDeviceState(name, "Disconnected");
					if (connectingName != null)
						if (name == null || connectingName.equalsIgnoreCase(name)) {
							connectingName = null;
						}					
					if (connectedName != null)
						connectedName = null;
					
					if (deviceListener != null)
						deviceListener.onChanged();
				
					if (disconnectByUser) {
						disconnectByUser = false;
					} else {
						if (stateListener != null)
							stateListener.onStateChanged();
					}
				}
				@Override
				public void onDeviceConnectionFailed(String name) {
					Log.d("NormeVex", "Status : Connection failed:" + name);
					setDeviceState(name, "Disconnected");
					if (connectingName != null)
						if (name == null || connectingName.equalsIgnoreCase(name)) {
							// With no name reported, the pending device's entry is set to
							// Disconnected here, because the call above did nothing for a null
							// name.
							if(name == null)
							  setDeviceState(connectingName, "Disconnected");
							connectingName = null;
						}					
					if (connectedName != null)
						connectedName = null;
										
						if (deviceListener != null)
							deviceListener.onChanged();	
				}			
			});
		}
	}

	/**
	 * Dispatches on the line's prefix. "HIGH" and "LOW" must match the whole line, ignoring case,
	 * so "LOW_VA=" lines reach their own branch further down. Lines that fail to parse leave the
	 * old values unchanged.
	 */
	private void handleResponse(final String line) {
		log("rcv:" + line);

		// a reply that echoes the last sent command whole only acknowledges it
		if (pendingCommand != null && pendingCommand.equals(line + "\r\n")) {
			Log.d("NormeVex", "response:" + pendingCommand + " " + line);
			pendingCommand = null;
		} else {
			// The device's HIGH or LOW report sets powerOn even when setPowerOn already set it
			// locally, and the switch sound plays on each report.
			if (line.equalsIgnoreCase("HIGH")) {
				this.powerOn = true;
				this.playSwitchSound(this.powerOn);
				if (this.stateListener != null) {
					this.stateListener.onStateChanged();
				}
			} else if (line.equalsIgnoreCase("LOW")) {
				this.powerOn = false;
				Log.d("NormeVex", "LOW,btStatusListener=" + this.stateListener);
				this.playSwitchSound(this.powerOn);
				if (this.stateListener != null)
					this.stateListener.onStateChanged();
			} else if (line.startsWith("M=")) {
				this.model = line.substring(2);
				if (this.stateListener != null)
					this.stateListener.onStateChanged();
			} else if (line.startsWith("I_ALARM_")) {
				this.alarmOn = line.startsWith("I_ALARM_ON");
				if (this.alarmListener != null)
					this.alarmListener.onAlarm();
			} else if (line.startsWith("L_NOISE_MODE_")) {
				this.noiseModeOn = line.startsWith("L_NOISE_MODE_ON");
				if (this.alarmListener != null)
					this.alarmListener.onAlarm();
			} else if (line.startsWith("v=")) {
				try {
					// The last character is dropped as a unit suffix. For example, "v=12.5v" gives
					// 12.5, and 125 is stored under the current second. A second sample within the
					// same second replaces the first.
					float value = Float.parseFloat(line.substring(2, line.length() - 1));		
				voltage = value;
				lastSampleTime = System.currentTimeMillis()/1000;
				voltageHistory.put(lastSampleTime, (short)(voltage*10));
				if (this.measureListener != null)
					this.measureListener.onVoltage(voltage);

				} catch (Exception e) {
				}
			} else if (line.startsWith("w=")) {
				try {
					// Unlike v=, the whole rest of the line is parsed here, with no suffix
					// removed.
					this.power = Float.parseFloat(line.substring(2));
					if (this.measureListener != null)
						this.measureListener.onPower(this.power);
				} catch (Exception e) {
				}
			} else if (line.startsWith("t=")) {
				try {
					this.temperature = Float.parseFloat(line.substring(2));
					if (this.measureListener != null)
						this.measureListener.onTemperature(this.temperature);
				} catch (Exception e) {
				}
			} else if (line.startsWith("AT+ERROR=")) {
				try {
					// For example, "AT+ERROR=3" gives 3 and shows the overload message.
					int error = Integer.parseInt(line.substring(9));
					showError(error);
				} catch (Exception e) {
				}
			} else if ((line.startsWith("B_") || line.startsWith("A_")) && line.startsWith("A_TEST") == false && line.startsWith("B_TEST") == false) {
				// Any other A_ or B_ line is kept as the test result, which the startTest thread
				// polls. Lines starting with A_TEST or B_TEST are excluded.
				this.testResult = line;
			} else if (line.startsWith("LOW_VA=")) {
				try {
					// For example, "LOW_VA=09.5v" gives "09.5", which parses to 9.5. The
					// zero-padded form that setLowVoltageAlarm sends reads back correctly.
					this.lowVoltageAlarmThreshold = Float.parseFloat(line.substring(7, line.length() - 1));
				} catch (Exception e) {
				}
			} else if (line.startsWith("LOW_VP=")) {
				try {
					this.lowVoltageProtectThreshold = Float.parseFloat(line.substring(7, line.length() - 1));
				} catch (Exception e) {
				}
			} else if (line.startsWith("OVER_VP=")) {
				try {
					this.overVoltageThreshold = Float.parseFloat(line.substring(8, line.length() - 1));
				} catch (Exception e) {
					Log.d("NormeVex", "can not parse OVER_VP:" + line);
				}
			} else if (line.startsWith("PowerOff=")) {
				try {
					// Two trailing characters are dropped. For example, "PowerOff=2.0hr" gives
					// 2.0, which matches the format setPowerOff sends.
					this.powerOffHours = Float.parseFloat(line.substring(9, line.length() - 2));
				} catch (Exception e) {
				}
			} else if (line.startsWith("P_CHANGE="))
				this.changeResult = line.equalsIgnoreCase("P_CHANGE=OK") ? "OK" : "FAIL";
			else
				Log.d("NormeVex", "unknow command:" + line);
		}
	}

	/**
	 * Plays only when the power-on notification setting is on and an activity is current. The
	 * player releases itself when playback completes.
	 */
	private void playSwitchSound(boolean powerOn) {
      if(!powerOnNotification)
    	  return;
		if (BaseActivity.currentActivity == null)
			return;
		
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		Uri uri = null;
		if (powerOn)
			uri = Uri.parse("android.resource://" + BaseActivity.currentActivity.getPackageName() + "/" + R.raw.switchon);
		else
			uri = Uri.parse("android.resource://" + BaseActivity.currentActivity.getPackageName() + "/" + R.raw.switchoff);

		try {
			mp.setDataSource(BaseActivity.currentActivity, uri);
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			Log.d("NormeVex", "e=" + e);
		}
		
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();
			}
		});
	}

	private Vibrator vibrator = null;

	/**
	 * Vibrates for 10000 ms. A dismissed error dialog cancels it sooner.
	 */
	private void vibrate(boolean vib) {
		if (this.vibrator == null) {
			this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		if (vib) {
			this.vibrator.vibrate(10000);
		} else {
			this.vibrator.cancel();
		}
	}

	/**
	 * Puts in place a new voltageHistory map, so a map obtained earlier from getVoltageHistory
	 * keeps the old samples. Clearing lastError lets the next error show even if its code repeats.
	 */
	private void resetState() {
		connectedName = null;
		model = null;
		
		powerOn = false;
		alarmOn = false;
		noiseModeOn = false;
		
		lowVoltageAlarmEnabled = false;
		lowVoltageProtectEnabled = false;
		overVoltageEnabled = false;
		
		lowVoltageAlarmThreshold = 11.2f;
		lowVoltageProtectThreshold = 10.0f;
		overVoltageThreshold = 15.5f;
		
		powerOffEnabled = false;
		powerOffHours = 0;
		
		voltage = 0.0f;
		power = 0.0f;
		temperature = 0.0f;

		this.voltageHistory = new HashMap<Long, Short>();
		lastError = 0;
	}

	/**
	 * The write runs through the current activity's UI thread, so BaseActivity.currentActivity
	 * must be non-null when this is called.
	 */
	private void saveBoolean(final String key, final boolean value) {
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(key, value);
				editor.commit();
			}
		});
	}

	private void saveInt(final String key, final int value) {
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(key, value);
				editor.commit();
			}
		});
	}

	/**
	 * Despite the parameter name, the key is a device name, because devices is keyed by name. An
	 * unknown name does nothing. Marking one device Connected resets any other Connecting entry to
	 * Disconnected.
	 */
	private void setDeviceState(String address, String state) {
		if (this.devices == null || address == null)
			return;

		Map<String, String> item = this.devices.get(address);
		if (item == null)
			return;
		if (state.equalsIgnoreCase("Connected")) {
			List<String> keys = new ArrayList<String>(this.devices.keySet());
			for (int i = 0; i < keys.size(); i++) {
				if (keys.get(i).equalsIgnoreCase(address) == false) {
					Map<String, String> other = this.devices.get(keys.get(i));
					if (other != null && other.get("state").equalsIgnoreCase("Connecting")) {
						other.put("state", "Disconnected");
					}
				}
			}
		}
		item.put("state", state);
	}

	/**
	 * Only non-BLE devices whose names contain the marker are kept. The name is the key, so a
	 * second device with the same name replaces the first. Finding a device again replaces its
	 * entry, so a Connecting state is lost unless the name is connectedName.
	 */
	private void addDevice(BluetoothDevice device) {
		String deviceName = device.getName();
		if (deviceName == null)
			return;
		if (deviceName.contains("NORMEVEX")==false && deviceName.contains("NormeVex")==false)
			return;
		
		if(isBleDevice(device)){
			Log.d("NormeVex","device is BLE, ignore it:"+deviceName+" address="+device.getAddress());
			return;
		}
		Log.d("NormeVex","device is not BLE:"+deviceName+" address="+device.getAddress());
		HashMap<String, String> item = new HashMap<String, String>();

		Log.d("NormeVex", "device name:" + deviceName);
		String state;
		if (device.getBondState() == BluetoothDevice.BOND_BONDED)
			state = "paired";
		else
			state = "not paired";

		if (this.connectedName != null && this.connectedName.equalsIgnoreCase(deviceName)) {
			state = "connected";
		}
		item.put("state", state);
		item.put("address", device.getAddress());
		Log.d("NormeVex", "find:" + deviceName + " state" + state);
		devices.put(deviceName, item);
	}

	/**
	 * Returns true only when the connection exists, Bluetooth is available and the adapter is
	 * enabled.
	 */
	public boolean isReady() {
		
		if (this.connection == null)
			return (false);
		if (this.connection.isBluetoothAvailable() == false)
			return (false);
		if (this.connection.isBluetoothEnabled())
			return (true);
		else
			return (false);
	}

	public boolean vibrationAlarm;
	public boolean soundAlarm;
	public int lastError = 0;
	public int alarmSoundIndex;

	/**
	 * An error with the same code as the one now showing is ignored, and lastError stays set until
	 * the dialog is dismissed. A code with no message, for example 6, is only stored. Because it
	 * is stored, the same code is dropped on its next arrival until another code or a reset clears
	 * it.
	 */
	public void showError(int error) {
		Log.d("NormeVex", "error=" + error + " last_error=" + lastError + " BaseActivity.curActivity=" + BaseActivity.currentActivity);
		if (error == this.lastError)
			return;
		
		this.lastError = error;

		String msg = null;
		if (error == 1 || error == 5)
			msg = "The inverter has shut down since low input voltage protection activated. Please start the engine or charge your car battery immediately.";
		else if (error == 2)
			msg = "The inverter has shut down since over voltage protection activated. Please be sure the DC source is 12V battery or check the function of alternator.";
		else if (error == 3 || error == 8)
			msg = "The inverter has shut down since overload protection activated. Please remove all the AC appliance and be sure the output power does not exceed the rated power.";
		else if (error == 4 || error == 7)
			msg = "The inverter has shut down since over tempture protection activated. Please remains the inverter be turn off for 30 minutes and be sure the circumstance is with good ventilation.";
		else if (error == 100)
			msg = "Inverter and your cell phone has been disconnected.";

		if (msg != null) {

			if (BaseActivity.currentActivity != null) {
				if (vibrationAlarm)
					vibrate(true);
				if (soundAlarm)
					playAlarmRingtone(alarmSoundIndex, true);

				BaseActivity.showDialog("error", msg, 2, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (vibrationAlarm)
							vibrate(false);
						if (soundAlarm)
							playAlarmRingtone(alarmSoundIndex, false);

						lastError = 0;
					}
				}, null, null);
			} else {
				// With no activity on screen, nothing is shown and the code is cleared, so the
				// error will show again when it repeats.
				lastError = 0;
			}
		}
	}

	private List<Ringtone> ringtones = null;

	/**
	 * On the first play, the list is filled with at most the first three system ringtones. A stop
	 * request before that does nothing. An index at or beyond the list size is ignored. If loading
	 * fails, the list stays partial and is never reloaded.
	 */
	public void playAlarmRingtone(final int index, boolean play) {
		if (this.ringtones == null) {
			if (play == false)
				return;

			this.ringtones = new ArrayList<Ringtone>();
			RingtoneManager ringtoneMgr = new RingtoneManager(BaseActivity.currentActivity);
			try {
				ringtoneMgr.setType(RingtoneManager.TYPE_ALL);
				int count=ringtoneMgr.getCursor().getCount();
				for (int i = 0; i < count && i < 3; i++)
					this.ringtones.add(ringtoneMgr.getRingtone(i));
			} catch (Exception e) {
				Log.d("NormeVex", "get ringtone failed " + e);
				e.printStackTrace();
			}
		}

		if (index < this.ringtones.size()) {
			Ringtone ringtone = this.ringtones.get(index);
			if (play) {
				ringtone.play();
			} else {
				ringtone.stop();
			}
		}
	}

	/**
	 * The command is sent only when the value changes. It carries no "\r\n" and sets no
	 * pendingCommand, and the device's HIGH or LOW reply confirms the state.
	 */
	public void setPowerOn(boolean value) {
		if (this.powerOn != value) {
			this.powerOn = value;
			sendCommand(value ? "Power On" : "Power Off");
		}
	}

	/**
	 * On Android M and later, if fine location has not been granted, both location permissions are
	 * requested with request code 1.
	 */
	public void startLocation(final Activity activity) {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		try{
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				 if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		              ActivityCompat.requestPermissions(activity, new String[]{
		                            Manifest.permission.ACCESS_COARSE_LOCATION,
		                            Manifest.permission.ACCESS_FINE_LOCATION }
		                    , 1);
		            }
			 }
			 
		}
		catch(SecurityException e){}
	}

	/**
	 * The timer loop runs while this is zero or more and sleeps one second per step. Starting from
	 * 20, it runs 21 steps, so about 21 seconds.
	 */
	private int scanCountdown = 20;
	private volatile boolean scanTimerRunning = false;
	/**
	 * Stops any previous scan, reports the cached devices, adds the bonded ones, then registers
	 * the receiver and starts discovery. The order lets the list fill before the first discovery
	 * result arrives.
	 */
	public void startScan() {
		stopScan();
		this.scanCountdown = 20;
		
		if (devices.size() > 0) {
			if (deviceListener != null)
				deviceListener.onDeviceFound();
		}
		loadBondedDevices();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		try {
			this.context.registerReceiver(bluetoothReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection.getBluetoothAdapter().startDiscovery();
		// stop the scan after about 20 seconds
		// A timer still running from an earlier scan counts down again from the reset value, and
		// a second timer would halve the time.
		if (scanTimerRunning)
			return;
		scanTimerRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (scanCountdown >= 0) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					scanCountdown--;
				}
				scanTimerRunning = false;
				
				if (BaseActivity.currentActivity != null) {
					BaseActivity.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopScan();
						}
					});
				} else
					stopScan();
			}
		}).start();
	}

	/**
	 * The line is passed on as given. Callers that expect an echo add "\r\n" themselves.
	 */
	public void sendCommand(String line) {
		this.log("send:" + line);
		this.connection.send(line, false);
	}

	public void setAlarmOn(boolean on) {
		this.alarmOn = on;
		// Local state changes before the device answers. The echoed line carries no "\r\n", and
		// handleResponse matches it, with "\r\n" added, against this string.
		this.pendingCommand = on ? "I_ALARM_ON\r\n" : "I_ALARM_OFF\r\n";
		sendCommand(this.pendingCommand);
	}

	public void setNoiseMode(boolean on) {
		this.noiseModeOn = on;
		this.pendingCommand = on ? "L_NOISE_MODE_ON\r\n" : "L_NOISE_MODE_OFF\r\n";
		sendCommand(this.pendingCommand);
	}

	/**
	 * Turning the alarm off only clears the local flag and sends nothing. A threshold below 10 is
	 * zero-padded, for example 9.5 gives "LOW_VA=09.5v\r\n", while 11.2 gives "LOW_VA=11.2v\r\n".
	 * Set the threshold field before calling.
	 */
	public void setLowVoltageAlarm(boolean on) {
		this.lowVoltageAlarmEnabled = on;
		if (on) {
			float v = this.lowVoltageAlarmThreshold;
			if (v < 10)
				this.pendingCommand = String.format(Locale.US, "LOW_VA=0%.1fv\r\n", v);
			else
				this.pendingCommand = String.format(Locale.US, "LOW_VA=%.1fv\r\n", v);
			sendCommand(this.pendingCommand);
		}
	}

	public void setLowVoltageProtect(boolean on) {
		this.lowVoltageProtectEnabled = on;
		if (on) {
			float v = this.lowVoltageProtectThreshold;
			if (v < 10)
				this.pendingCommand = String.format(Locale.US, "LOW_VP=0%.1fv\r\n", v);
			else
				this.pendingCommand = String.format(Locale.US, "LOW_VP=%.1fv\r\n", v);
			sendCommand(this.pendingCommand);
		}
	}

	/**
	 * No zero padding is applied here. For example, 15.5 gives "OVER_VP=15.5v\r\n".
	 */
	public void setOverVoltageProtect(boolean on) {
		this.overVoltageEnabled = on;
		if (on) {
			this.pendingCommand = String.format(Locale.US, "OVER_VP=%.1fv\r\n", this.overVoltageThreshold);
			sendCommand(this.pendingCommand);
		}
	}

	public void setSoundAlarm(boolean on) {
		this.soundAlarm = on;
		saveBoolean("phone_alarm_sound", on);
	}

	public void setAlarmSoundIndex(int i) {
		this.alarmSoundIndex = i;
		saveInt("phone_alarm_sound_index", i);
	}

	public void setVibrationAlarm(boolean on) {
		this.vibrationAlarm = on;
		saveBoolean("phone_alarm_vibration", on);
	}
	
	public void setPowerOnNotification(boolean on) {
		this.powerOnNotification = on;
		saveBoolean("poweron_notification", on);
	}
	/**
	 * For example, 2 gives "PowerOff=2.0hr\r\n". No pendingCommand is set, so an echo goes to the
	 * PowerOff= branch and stores the same value again.
	 */
	public void setPowerOff(boolean on) {
		this.powerOffEnabled = on;
		if (on) {
			sendCommand(String.format(Locale.US, "PowerOff=%.1fhr\r\n",this.powerOffHours));
		}
	}

	private StateListener stateListener = null;
	private AlarmListener alarmListener = null;
	private MeasureListener measureListener = null;

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	public void setAlarmListener(AlarmListener listener) {
	     alarmListener = listener;
	}

	public void setMeasureListener(MeasureListener listener) {
		this.measureListener = listener;
	}

	/**
	 * Only a zero duration matters, as it selects B_TEST; any other value sends A_TEST. The thread
	 * polls once a second for up to 21 ticks, counting down from 20. It stops early when power
	 * goes off, the device disconnects or a result arrives, and in every case resets testState to
	 * 0.
	 */
	public void startTest(int duration) {
		if (this.testState > 0)
			return;

		if (duration == 0) {
			this.pendingCommand = "B_TEST\r\n";
			this.testState = 1;
		} else {
			this.pendingCommand = "A_TEST\r\n";
			this.testState = 2;
		}

		sendCommand(this.pendingCommand);
		this.testResult = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i;
				for (i = 20; i >= 0; i--) {
					if (powerOn == false || connectedName == null)
						break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					testCountdown = i;
					TestListener listener = testListener;
					if (testResult != null) {
						String resultName = "Good";
						if (testResult.endsWith("BAD"))
							resultName = "Bad";
						else if (testResult.endsWith("GOOD"))
							resultName = "Good";
						else
							resultName = "Fair";
						// With no testing screen, testListener is null and the tick goes nowhere.
						// A result ending in BAD maps to Bad, one ending in GOOD maps
						// to Good, and anything else maps to Fair.
						if (listener != null)
							listener.onTestTick(i, resultName);
						break;
					} else {
						if (powerOn && listener != null) {
							listener.onTestTick(i, null);
						}
					}
					// resend the test command if no result has arrived yet
					if (i == 17 || i == 14) {
						if (pendingCommand != null)
							sendCommand(pendingCommand);
					}
				}
				testState = 0;
			}
		}).start();
	}

	public void stopScan() {
		// The receiver is unregistered even where discovery has ended on its own; the try covers
		// a receiver that is not registered. The rest happens only while discovery is running.
		try {
			this.context.unregisterReceiver(bluetoothReceiver);
		} catch (Exception e) {
			Log.d("NormeVex", "error=" + e);
		}
		if (this.connection.isDiscovering()) {
			this.connection.cancelDiscovery();

			if (this.deviceListener != null) {
				deviceListener.onScanFinished();
			}
		}
	}

	/**
	 * The passwords are joined with a comma, with no "\r\n". changeResult stays null until the
	 * device answers.
	 */
	public void changePassword(String oldPassword, String newPassword) {
		this.changeResult = null;
		sendCommand("P_CHANGE=" + oldPassword + "," + newPassword);
	}

	/**
	 * When a device is connected, requesting that same device disconnects it, and requesting any
	 * other device does nothing. The name must be a key in devices, because its entry is read
	 * without a null check.
	 */
	public void connect(String deviceName) {
		if (connectedName != null) {
			if (deviceName.equalsIgnoreCase(connectedName)) {
				stopScan();
				disconnect();
			}
			return;
		}

		if (connectingName != null)
			return;
		
		if (connectedName != null && connectedName.equalsIgnoreCase(deviceName))
			return;
		
		// Any disconnect event before this attempt succeeds will skip the stateListener call.
		disconnectByUser = true;

		connectingName = deviceName;
		Log.d("NormeVex", "connect device" + deviceName);

		stopScan();
		
		Map<String, String> item = devices.get(deviceName);
		item.put("state", "Connecting");
		connection.connect(item.get("address"));

		if (deviceListener != null)
			deviceListener.onChanged();
		
		connectTimeout = 0;
		
		// give up the connection attempt after 15 seconds
		if(connectThread==null){
			connectThread=new Thread(new Runnable(){
			@Override
			public void run() {
				connectTimeout = 0;
				while (connectTimeout < 15) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					connectTimeout++;
				}
				// After 15 seconds, an attempt still pending is marked Disconnected and the link
				// is dropped. A connection that succeeded in time has already cleared
				// connectingName.
				if (connectingName != null) {
					Log.d("NormeVex", "15 second");
					Log.d("NormeVex", "disconnect");
					setDeviceState(connectingName, "Disconnected");
					connection.disconnect();
					if (deviceListener != null)
						deviceListener.onChanged();
					
					connectingName = null;
				}
				connectThread = null;
			}	
			});
			connectThread.start();
		}
	}

	/**
	 * Does nothing when no device is connected. The disconnect callback later sets the entry to
	 * Disconnected and skips the stateListener call.
	 */
	public void disconnect() {
		if (connectedName != null) {
			disconnectByUser = true;

			setDeviceState(connectedName, "Disconnecting");
			connection.disconnect();
			
			if (deviceListener != null)
				deviceListener.onChanged();
		}
	}

	/**
	 * Shows the prompt only when an adapter exists and is off. Choosing yes starts the system
	 * enable request with request code 2.
	 */
	public void promptEnableBluetooth(final Activity activity) {
		if (connection != null && connection.getBluetoothAdapter() != null) {
			if (connection.getBluetoothAdapter().isEnabled() == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.alert_dialog_turn_on_bt).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alert_dialog_warning_title).setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								activity.startActivityForResult(enableIntent, 2);
							}
						}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								;
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Bonded devices pass through the same name and BLE filter as discovered ones.
	 */
	public void loadBondedDevices() {
		
		Set<BluetoothDevice> bondedDevices =  connection.getBluetoothAdapter().getBondedDevices();
		
		for (BluetoothDevice device : bondedDevices) {
			addDevice(device);
		}
		if (deviceListener != null)
			deviceListener.onDeviceFound();
	}

	public DeviceListener deviceListener = null;
	private BluetoothConnection connection = null;

	public Map<Long, Short> voltageHistory = new HashMap<Long, Short>();
	
	/**
	 * count is ignored, and the live map is returned, not a copy.
	 */
	public Map<Long,Short> getVoltageHistory(int count) {

		return voltageHistory;
	}

	/**
	 * Holds four entries keyed by power rating, each an array of ten strings.
	 */
	public Map<String,String[]> cableTable;
	
	public NormeVexManager(){
		cableTable=new HashMap<String,String[]>();
		cableTable.put("1000W", new String[]{"8","8","8","6","4","2","2","2","2","2"});
		cableTable.put("1500W", new String[]{"8","6","6","4","4","2","2","2","2","2"});
		cableTable.put("2000W", new String[]{"6","4","4","2","2","1/0","2/0","3/0","3/0","3/0"});
		cableTable.put("3000W", new String[]{"4","4","2","2","2","1/0","2/0","3/0","3/0","3/0"});
		
		resetState();
	}
}
