/*
 * Drives the app against the inverter's shadow through its rules and error paths: passcode fields
 * rejected before anything is sent, lines that don't parse, icon band edges, a repeated fault, a
 * refused link, an unknown model, a threshold under ten volts and test results below good. Where
 * exact lines matter, the inverter is made silent and lines go straight to the app's data callback
 * through receive, so no reading from the inverter gets in between.
 */
package com.ixridex.normevex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The rules, branches and error paths that the jobs rest on. */
public class ErrorPathsTest extends AppHarness {

	@Test
	public void passcodeChecksMarkTheFieldAndSendNothing() throws Exception {
		powerOn();
		SetPasswordActivity passcode = settings(6);
		enter(passcode, "000", "1234", "1234");
		assertEquals("Need 4 numbers", ((EditText) passcode.findViewById(R.id.oldPassword)).getError().toString());
		enter(passcode, "0000", "12", "1234");
		assertEquals("Need 4 numbers", ((EditText) passcode.findViewById(R.id.newPassword1)).getError().toString());
		enter(passcode, "0000", "1234", "1235");
		assertEquals("The new passcode are not match", ((EditText) passcode.findViewById(R.id.newPassword2)).getError().toString());
		// More than a second gives any command that went out time to be answered, so no dialog and
		// the unchanged passcode show that nothing was sent.
		Thread.sleep(1100);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("0000", inverter.passcode);
	}

	@Test
	public void linesThatDoNotParseLeaveTheReadings() throws Exception {
		powerOn();
		StatusActivity status = click(home, R.id.btnStatus);
		waitFor(() -> rows(status.listView).get(0).equals("CAR BATTERY VOLTAGE|12.6v|battery_100"));
		// Silent stops the readings sent once a second, and the pause lets one that was already
		// past its check arrive before the lines below.
		inverter.silent = true;
		Thread.sleep(1100);
		for (String line : new String[] { "v=12.x6v", "v=", "w=lots", "t=", "AT+ERROR=x" })
			receive(line);
		// Every malformed line is dropped: the rows keep the inverter's default readings of 12.6 V
		// and 20 %.
		assertEquals(Arrays.asList("CAR BATTERY VOLTAGE|12.6v|battery_100", "OUTPUT POWER|20.0%|power_20",
				"PRODUCT TEMP||temp_safe"), rows(status.listView));
		assertNull(message());
	}

	@Test
	public void readingsPickTheIconOfTheirBand() throws Exception {
		powerOn();
		StatusActivity status = click(home, R.id.btnStatus);
		inverter.silent = true;
		Thread.sleep(1100);
		// The values sit on either side of band edges: 11.9 V shows battery_20 but 12.0 V
		// battery_30, and a load of 95 shows power_90 while 19 shows power_10.
		for (String line : new String[] { "v=11.9v", "w=95", "t=113" })
			receive(line);
		assertEquals(Arrays.asList("CAR BATTERY VOLTAGE|11.9v|battery_20", "OUTPUT POWER|95.0%|power_90",
				"PRODUCT TEMP||temp_cautious"), rows(status.listView));
		for (String line : new String[] { "v=12.0v", "w=19", "t=122" })
			receive(line);
		assertEquals(Arrays.asList("CAR BATTERY VOLTAGE|12.0v|battery_30", "OUTPUT POWER|19.0%|power_10",
				"PRODUCT TEMP||temp_cautious"), rows(status.listView));
	}

	@Test
	public void repeatedFaultShowsOneMessageUntilDismissed() throws Exception {
		connect();
		receive("AT+ERROR=5");
		receive("AT+ERROR=5");
		// A second identical fault while the first message is up adds no dialog; after Close, the
		// same code shows a new one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
		idle();
		receive("AT+ERROR=5");
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("The inverter has shut down since low input voltage protection activated. Please start the engine or charge your car battery immediately.", message());
	}

	@Test
	public void refusedConnectionPutsTheRowBack() throws Exception {
		// The socket fails its connect, so the app reports a failed connection and the row goes
		// back to Disconnected.
		inverter.refuse = true;
		ConnectActivity connect = click(home(), R.id.btnConnect);
		tap(connect.listView, NAME);
		waitFor(() -> rows(connect.listView).equals(Arrays.asList(NAME + "|Disconnected|blank")));
		assertNull(controller.connectedName);
		assertEquals("Not connected", text(connect.getWindow().getDecorView(), R.id.promptView));
	}

	@Test
	public void cableSelectionWithNoKnownModelShowsNothing() throws Exception {
		inverter.model = "600W";
		powerOn();
		SetCableActivity cable = settings(5);
		cable.onCalculate(null);
		assertNull(message());
	}

	@Test
	public void thresholdUnderTenIsSentWithTwoDigits() throws Exception {
		powerOn();
		SetVoltageActivity voltage = settings(2);
		// Row 1 sets the low voltage protection; at 0 the slider gives 9.5 V, which is sent padded
		// as "09.5".
		row(voltage.listView, 1).findViewById(R.id.ItemSwitch).performClick();
		((SeekBar) row(voltage.listView, 1).findViewById(R.id.ItemSlider)).setProgress(0);
		row(voltage.listView, 1).findViewById(R.id.ItemApply).performClick();
		waitFor(() -> "Setting completed".equals(message()));
		assertEquals("09.5", inverter.lowProtect);
	}

	@Test
	public void testResultsOtherThanGoodAreFairOrBad() throws Exception {
		// 12.3 V lies between the battery test's fair limit of 12.2 and good limit of 12.4, giving
		// Fair; 12.9 V is under the alternator's fair limit of 13.0, giving Bad.
		inverter.volts = 12.3f;
		powerOn();
		TestingActivity testing = click(home, R.id.btnTesting);
		testing.findViewById(R.id.btnBatteryTest).performClick();
		waitFor(() -> "Fair".equals(message()));
		waitFor(() -> controller.testState == 0);
		inverter.volts = 12.9f;
		testing.findViewById(R.id.btnAlternatorTest).performClick();
		waitFor(() -> "Bad".equals(message()));
	}
}
