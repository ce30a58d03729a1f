package com.ixridex.normevex2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.normevex.BluetoothConnection;
import app.normevex.NormeVexManager;
import inverter.ShadowInverter;

/**
 * Runs the app as the phone would, against the stand-in inverter: screens open as the app asks
 * for them, and taps go through the app's own views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	static final String ADDRESS = "00:0E:0B:00:20:00", NAME = "NormeVex 2000W";

	BluetoothAdapter adapter;
	Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();
	ShadowInverter.Unit inverter;
	NormeVexManager controller;
	HomeActivity home;

	@Before
	public void startFresh() throws Exception {
		Field instance = NormeVexManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BaseActivity.currentActivity = null;
		ShadowInverter.reset();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(paired);
		paired.add(device(ADDRESS, NAME, BluetoothDevice.BOND_BONDED));
		inverter = ShadowInverter.unit(ADDRESS);
	}

	/** Ends the links, and lets the app take their ends before the next test starts. */
	@After
	public void endLinks() throws InterruptedException {
		ShadowInverter.reset();
		Thread.sleep(100);
		idle();
	}

	BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/** Home as the close button of a screen brings it back: without the splash. */
	HomeActivity home() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		controller = NormeVexManager.getInstance();
		return home;
	}

	/** Opens the screen that the given one asked for last, as the phone would. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was asked for", next);
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, next).setup().get();
		if (screen instanceof HomeActivity)
			home = (HomeActivity) screen;
		return screen;
	}

	boolean asksFor(Activity from, Class<? extends Activity> screen) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
	}

	<T extends Activity> T click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		idle();
		return open(screen);
	}

	/** Home, Connect, a tap on the inverter's row, then Connect's close button. */
	ConnectActivity connect() throws Exception {
		ConnectActivity connect = click(home(), R.id.btnConnect);
		tap(connect.listView, NAME);
		waitFor(() -> controller.model != null);
		connect.onClose(null);
		open(connect);
		return connect;
	}

	/** Connected, and the inverter turned on with home's power button. */
	void powerOn() throws Exception {
		connect();
		home.findViewById(R.id.btnPower).performClick();
		waitFor(() -> home.findViewById(R.id.btnStatus).isEnabled());
	}

	<T extends Activity> T settings(int row) throws Exception {
		SettingsActivity settings = click(home, R.id.btnSettings);
		tap(settings.listView, row);
		return open(settings);
	}

	/** Fills the three passcode fields and taps Reset. */
	static void enter(SetPasswordActivity screen, String old, String first, String second) {
		((EditText) screen.findViewById(R.id.oldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.newPassword1)).setText(first);
		((EditText) screen.findViewById(R.id.newPassword2)).setText(second);
		screen.onChangePassword(null);
	}

	void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemTitle")))
				tap(list, i);
	}

	void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(show(row(list, i)));
		return rows;
	}

	/** What a row shows: its title, its text, and the resource of its picture. */
	String show(View row) {
		return text(row, R.id.ItemTitle) + "|" + text(row, R.id.ItemText) + "|" + picture(row.findViewById(R.id.ItemImage));
	}

	String picture(ImageView image) {
		int picture = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
		return picture == 0 ? "" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(picture);
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the dialog in front, or null. */
	String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** A line as the inverter's link hands it to the app. */
	void receive(String line) throws Exception {
		Field connection = NormeVexManager.class.getDeclaredField("connection");
		connection.setAccessible(true);
		Field callback = BluetoothConnection.class.getDeclaredField("dataCallback");
		callback.setAccessible(true);
		((BluetoothConnection.DataCallback) callback.get(connection.get(controller))).onDataReceived(line.getBytes(), line);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for 30 s at most. */
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}
}
