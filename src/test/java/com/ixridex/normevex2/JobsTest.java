/*
 * Runs each job of the app as a user would, from home through the screens, against the inverter's
 * shadow. Most tests first reach a connected or powered-on inverter through the harness, then
 * change the inverter's readings or state and wait on the main looper until the screens, dialogs,
 * sounds or vibration show the result. Settings tests check both the screen and the value the
 * inverter kept from the command it received, so they cover the command format as well as the
 * screen.
 */
package com.ixridex.normevex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import inverter.ShadowInverter;

/** One test for each job of the app, run from home through the screens against the inverter. */
public class JobsTest extends AppHarness {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void job01_splashThenConnectAndCloseGoesHome() throws Exception {
		// Built without an intent, Home shows the splash; once it has gone after about two
		// seconds, Home asks for Connect.
		HomeActivity splash = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.slashScreen).getVisibility());
		Thread.sleep(2100);
		idle();
		assertEquals(View.GONE, splash.findViewById(R.id.slashScreen).getVisibility());
		ConnectActivity connect = open(splash);
		connect.onClose(null);
		// Connect's close brings back Home from the intent it started, and that Home skips the
		// splash.
		HomeActivity back = open(connect);
		assertEquals(View.GONE, back.findViewById(R.id.slashScreen).getVisibility());
	}

	@Test
	public void job01_bluetoothOffAsksToTurnItOn() throws Exception {
		shadowOf(adapter).setEnabled(false);
		// With the adapter off, the splash ends in a dialog asking to turn Bluetooth on, and no
		// screen is started until its positive button asks the system to enable it.
		HomeActivity splash = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Thread.sleep(2100);
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_turn_on_bt), shadowOf(ask).getMessage());
		assertNull(shadowOf(splash).getNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(splash).getNextStartedActivity().getAction());
	}

	@Test
	public void job02_connectListsPairedAndFoundInverters() throws Exception {
		// Low energy support is reported so that an LE device found by discovery can reach the
		// list, which the test then shows it does not.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ConnectActivity connect = click(home(), R.id.btnConnect);
		assertEquals(View.VISIBLE, connect.findViewById(R.id.ListProgressBar).getVisibility());
		found(device("00:0E:0B:00:10:00", "NORMEVEX 1000W", BluetoothDevice.BOND_NONE));
		found(device("00:0E:0B:00:30:00", "Car speaker", BluetoothDevice.BOND_NONE));
		BluetoothDevice lowEnergy = device("00:0E:0B:00:40:00", "NormeVex LE", BluetoothDevice.BOND_NONE);
		shadowOf(lowEnergy).setType(BluetoothDevice.DEVICE_TYPE_LE);
		found(lowEnergy);
		List<String> rows = rows(connect.listView);
		// Sorted because the order of the rows is not under test; the speaker and the LE device
		// are left out, and the uppercase name of the unpaired inverter is still listed.
		rows.sort(null);
		assertEquals(Arrays.asList("NORMEVEX 1000W|not paired|blank", NAME + "|paired|blank"), rows);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(View.GONE, connect.findViewById(R.id.ListProgressBar).getVisibility());
	}

	private void found(BluetoothDevice device) {
		// The broadcast that discovery sends for each device found; idling lets the app's receiver
		// handle it before the rows are read.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	@Test
	public void job03_tapConnectsThenDisconnects() throws Exception {
		ConnectActivity connect = click(home(), R.id.btnConnect);
		// Clicking the item directly, without the idle that tap does, leaves the main looper unrun
		// so the Connecting row can be seen before the connect callback arrives.
		connect.listView.performItemClick(row(connect.listView, 0), 0, 0);
		assertEquals(Arrays.asList(NAME + "|Connecting|blank"), rows(connect.listView));
		waitFor(() -> rows(connect.listView).equals(Arrays.asList(NAME + "|Connected|checkmark")));
		assertEquals("Connected", text(connect.getWindow().getDecorView(), R.id.promptView));
		// The model arrives in the inverter's answer to the app's first command, so closing before
		// it is known would leave Home without it.
		waitFor(() -> controller.model != null);
		connect.onClose(null);
		assertEquals("2000W", text(this.<HomeActivity>open(connect).getWindow().getDecorView(), R.id.promptView));
		// Tapping the connected row closes the link; the shadow then ends its side, and the app's
		// reader reports the disconnect that sets the row back.
		tap(connect.listView, NAME);
		waitFor(() -> rows(connect.listView).equals(Arrays.asList(NAME + "|Disconnected|blank")));
		assertEquals("Not connected", text(connect.getWindow().getDecorView(), R.id.promptView));
	}

	@Test
	public void job04_powerButtonSwitchesTheInverterWithItsSound() throws Exception {
		// With this preference on, the power button plays a sound, so each MediaPlayer the app
		// creates is collected here.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("poweron_notification", true).commit();
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		DataSource on = sound(R.raw.switchon), off = sound(R.raw.switchoff);
		connect();
		// Players created while connecting are dropped so that the first one left is the power-on
		// sound.
		players.clear();
		assertFalse(home.findViewById(R.id.btnStatus).isEnabled());
		home.findViewById(R.id.btnPower).performClick();
		waitFor(() -> home.findViewById(R.id.btnTesting).isEnabled());
		assertTrue(inverter.on);
		assertTrue(home.findViewById(R.id.btnStatus).isEnabled() && home.findViewById(R.id.btnSettings).isEnabled());
		assertEquals(on, players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		home.findViewById(R.id.btnPower).performClick();
		waitFor(() -> players.size() == 2);
		assertFalse(inverter.on);
		assertEquals(off, players.get(1).getDataSource());
		assertFalse(home.findViewById(R.id.btnSettings).isEnabled());
	}

	private DataSource sound(int id) {
		// Media info gives the raw resource a duration of 300 ms and no preparation delay, so a
		// player built from it can be prepared and started.
		DataSource source = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(300, 0));
		return source;
	}

	@Test
	public void job05_statusShowsReadingsInTheirBands() throws Exception {
		// 12.3 V falls in the battery_60 band and a load of 45 in power_40; the default 95 F is
		// safe.
		inverter.volts = 12.3f;
		inverter.load = 45;
		powerOn();
		StatusActivity status = click(home, R.id.btnStatus);
		waitFor(() -> rows(status.listView).equals(Arrays.asList("CAR BATTERY VOLTAGE|12.3v|battery_60",
				"OUTPUT POWER|45.0%|power_40", "PRODUCT TEMP||temp_safe")));
		// 130 F shows the danger icon but stays under the 149 F the inverter trips at, so readings
		// keep coming.
		inverter.temperature = 130;
		waitFor(() -> rows(status.listView).get(2).equals("PRODUCT TEMP||temp_danger"));
	}

	@Test
	public void job06_voltageRowOpensItsChart() throws Exception {
		powerOn();
		StatusActivity status = click(home, R.id.btnStatus);
		// At least three voltage readings give the chart more than one segment to draw.
		waitFor(() -> controller.voltageHistory.size() >= 3);
		tap(status.listView, 0);
		// The controller is kept so that the chart's lifecycle can be run again further down.
		ActivityController<StatusVoltageActivity> shown = Robolectric.buildActivity(StatusVoltageActivity.class,
				shadowOf(status).getNextStartedActivity()).setup();
		StatusVoltageActivity chart = shown.get();
		View wave = ((ViewGroup) chart.findViewById(R.id.waveView)).getChildAt(0);
		Thread.sleep(200);
		idle();
		// One stroked line is drawn between each pair of neighbouring readings, so the trace has
		// one fewer line than the history has readings.
		Chart drawn = new Chart(wave);
		assertEquals(controller.voltageHistory.size() - 1, drawn.trace);
		assertTrue(drawn.labels.contains("55\""));
		// The view tagged "3" changes the span, and the labels change to minutes and half-minutes,
		// such as 2'30".
		chart.getWindow().getDecorView().findViewWithTag("3").performClick();
		assertTrue(new Chart(wave).labels.containsAll(Arrays.asList("3'", "2'30\"")));
		// The chart goes through the background and comes back; the invalidation flag is cleared
		// first so that only a redraw after resuming counts.
		shown.pause().stop().restart().start().resume();
		shadowOf(wave).clearWasInvalidated();
		waitFor(() -> shadowOf(wave).wasInvalidated()); // the chart refreshes again once it is back in front
	}

	/** What the chart draws: its labels, and the lines of its trace. */
	private static class Chart extends Canvas {
		/**
		 * Every string passed to drawText, in order.
		 */
		final List<String> labels = new ArrayList<String>();
		/**
		 * Counts only lines drawn with a stroke paint; lines with any other style are left out of
		 * the trace.
		 */
		int trace = 0;

		Chart(View view) {
			// Draws the view onto this canvas at once, so a new Chart is taken whenever the
			// current drawing is needed.
			view.draw(this);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			labels.add(text);
		}

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
			if (paint.getStyle() == Paint.Style.STROKE)
				trace++;
		}
	}

	@Test
	public void job07_alarmAndLowNoiseSwitchesReachTheInverter() throws Exception {
		// Set before the link opens, so the app learns the alarm state from the inverter's first
		// answer.
		inverter.alarm = true;
		powerOn();
		SettingsActivity settings = click(home, R.id.btnSettings);
		Switch alarm = row(settings.listView, 0).findViewById(R.id.ItemSwitch);
		assertTrue(alarm.isChecked());
		alarm.performClick();
		// The inverter keeps the setting and echoes it back, and the app's pending command clears
		// once that echo is read.
		waitFor(() -> !inverter.alarm && controller.pendingCommand == null);
		Switch noise = row(settings.listView, 3).findViewById(R.id.ItemSwitch);
		assertFalse(noise.isChecked());
		noise.performClick();
		waitFor(() -> inverter.lowNoise && controller.pendingCommand == null);
		// A state line from the inverter turns the switch off again; row builds a new view from
		// the adapter, so it shows the app's current state.
		receive("L_NOISE_MODE_OFF");
		assertFalse(((Switch) row(settings.listView, 3).findViewById(R.id.ItemSwitch)).isChecked());
	}

	@Test
	public void job08_phoneAlarmIsKeptAcrossRestarts() throws Exception {
		powerOn();
		SetPhoneAlarmActivity alarm = settings(1);
		for (int row : new int[] { 0, 1, 5 })
			row(alarm.listView, row).findViewById(R.id.ItemSwitch).performClick();
		tap(alarm.listView, 4);
		assertEquals("checkmark", picture(row(alarm.listView, 4).findViewById(R.id.ItemChecked)));
		idle();
		// startFresh resets the manager and the inverter but not shared preferences, so the
		// choices must come back from them after reconnecting.
		startFresh();
		powerOn();
		SetPhoneAlarmActivity again = settings(1);
		for (int row : new int[] { 0, 1, 5 })
			assertTrue(((Switch) row(again.listView, row).findViewById(R.id.ItemSwitch)).isChecked());
		// Row 4 keeps its checkmark after the restart, and row 3 shows blank.
		assertEquals("blank", picture(row(again.listView, 3).findViewById(R.id.ItemChecked)));
		assertEquals("checkmark", picture(row(again.listView, 4).findViewById(R.id.ItemChecked)));
	}

	@Test
	public void job09_voltageThresholdIsAppliedAndAcknowledged() throws Exception {
		powerOn();
		SetVoltageActivity voltage = settings(2);
		row(voltage.listView, 0).findViewById(R.id.ItemSwitch).performClick();
		View row = row(voltage.listView, 0);
		((SeekBar) row.findViewById(R.id.ItemSlider)).setProgress(3);
		assertEquals("11.3v", text(row, R.id.ItemCur));
		assertTrue(row.findViewById(R.id.ItemApply).isEnabled());
		// With a comma as the decimal separator the inverter must still get "11.3", taken from
		// between "LOW_VA=" and the final "v".
		Locale.setDefault(Locale.GERMANY); // a phone whose decimal separator is a comma
		row.findViewById(R.id.ItemApply).performClick();
		waitFor(() -> "Setting completed".equals(message()));
		assertEquals("11.3", inverter.lowAlarm);
	}

	@Test
	public void job10_turnOffTimerInHalfHours() throws Exception {
		powerOn();
		SetTurnOffActivity timer = settings(4);
		row(timer.listView, 0).findViewById(R.id.ItemSwitch).performClick();
		View row = row(timer.listView, 0);
		SeekBar slider = row.findViewById(R.id.ItemSlider);
		assertEquals(48, slider.getMax());
		// At half an hour a step, progress 5 reads 2.5hr; the inverter keeps "2.5" once "hr" is
		// stripped from "PowerOff=2.5hr".
		slider.setProgress(5);
		assertEquals("2.5hr", text(row, R.id.ItemCur));
		Locale.setDefault(Locale.GERMANY);
		row.findViewById(R.id.ItemApply).performClick();
		waitFor(() -> "2.5".equals(inverter.offHours) && "Setting completed".equals(message()));
	}

	@Test
	public void job11_cableGaugeForTheConnectedModel() throws Exception {
		powerOn();
		SetCableActivity cable = settings(5);
		NumberPicker picker = cable.findViewById(R.id.numberPicker);
		// Picker value 5 is the 6 ft length, which for the default 2000W model gives a 1/0 gauge.
		picker.setValue(5);
		assertEquals("6 ft", picker.getDisplayedValues()[picker.getValue()]);
		cable.onCalculate(null);
		assertEquals("We suggest you to choose a 1/0 gauge connection cable to satisfy the usage.", message());
	}

	@Test
	public void job12_passcodeResetShowsTheInvertersAnswer() throws Exception {
		powerOn();
		SetPasswordActivity passcode = settings(6);
		// A matching old passcode changes the inverter's passcode, while a wrong one at the next
		// step makes it answer with a failure.
		enter(passcode, "0000", "1234", "1234");
		waitFor(() -> "The passcode been reset successfully.".equals(message()));
		assertEquals("1234", inverter.passcode);
		enter(passcode, "0000", "5678", "5678");
		waitFor(() -> "The exist passcode you key in is incorrect, please re-key in again.".equals(message()));
		// A silent inverter still reads the command but never answers, so the app times out and
		// the passcode stays 1234.
		inverter.silent = true;
		enter(passcode, "1234", "5678", "5678");
		waitFor(() -> "No response, please try again later.".equals(message()));
		assertEquals("1234", inverter.passcode);
		inverter.silent = false;
		enter(passcode, "1234", "4321", "4321");
		waitFor(() -> controller.changeResult != null);
		// Recreated while the change is under way; more than a second later, no dialog is in
		// front.
		passcode.recreate(); // the screen turns while it waits for the answer
		idle();
		Thread.sleep(1100);
		idle();
		assertNull(message());
	}

	@Test
	public void job13_batteryTestCountsDownToItsResult() throws Exception {
		powerOn();
		TestingActivity testing = click(home, R.id.btnTesting);
		Button battery = testing.findViewById(R.id.btnBatteryTest);
		battery.performClick();
		// The button counts down with two digits starting with 1 before the result comes, three
		// seconds after the command plus the next tick.
		waitFor(() -> battery.getText().toString().matches("1\\d"));
		waitFor(() -> "Good".equals(message()));
		assertEquals("Begin test", battery.getText().toString());
		waitFor(() -> controller.testState == 0);
		// A silent inverter never sends the alternator result, so the app reports the test as not
		// completed.
		inverter.silent = true;
		testing.findViewById(R.id.btnAlternatorTest).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notCompleted = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Test not completed", shadowOf(notCompleted).getMessage());
		// The neutral button opens a second dialog with advice that starts with its first step.
		notCompleted.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("1. Please go back to test again."));
	}

	@Test
	public void job14_faultAlertShowsItsMessageAndVibrates() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("phone_alarm_vibration", true).commit();
		powerOn();
		// Over 149 F is error 4: the inverter turns off, and Home disables Status along with
		// showing the message.
		inverter.temperature = 160;
		waitFor(() -> message() != null && !home.findViewById(R.id.btnStatus).isEnabled());
		assertTrue(message().startsWith("The inverter has shut down since over tempture protection activated."));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
		idle();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void job15_lostPowerOrLinkGoesHome() throws Exception {
		powerOn();
		StatusActivity status = click(home, R.id.btnStatus);
		// A load over 100 % is error 3, which turns the inverter off and sends the app from Status
		// back to Home.
		inverter.load = 120;
		waitFor(() -> asksFor(status, HomeActivity.class));
		// Lowered first, or the next reading after powering on would trip the same error again.
		inverter.load = 20;
		open(status).findViewById(R.id.btnPower).performClick();
		waitFor(() -> home.findViewById(R.id.btnTesting).isEnabled());
		TestingActivity testing = click(home, R.id.btnTesting);
		// Ending every link makes the app read the end of its link, which sends Testing back to
		// Home.
		ShadowInverter.reset();
		waitFor(() -> asksFor(testing, HomeActivity.class));
	}
}
