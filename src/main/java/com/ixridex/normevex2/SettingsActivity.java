/*
 * Builds the main settings list from the controller's current flags and routes each tap either to
 * a sub-screen or to a direct on/off command. Rows 0 and 3 carry switches that send setAlarmOn or
 * setNoiseMode from a background thread, retrying while a command stays pending. The other rows
 * show an on/Off mark or open a screen. The menu is rebuilt on every resume and on each alarm
 * event, so the marks follow changes made in the sub-screens.
 */
package com.ixridex.normevex2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;

import app.normevex.NormeVexManager;
import settings.SettingAdapter;

public class SettingsActivity extends BaseActivity {

	/**
	 * Checked before a switch send starts and cleared when that send's loop ends.
	 */
	private boolean busy = false;

	private void buildMenu() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		// Row order matters: onItemClick and the switch listener both use these positions (0–6) to
		// decide what a row does.
		HashMap<String, Object> item0 = new HashMap<String, Object>();
		item0.put("ItemTitle", "INVERT ALARM");
		item0.put("ItemSwitch", controller.alarmOn);
		items.add(item0);

		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("ItemTitle", "PHONE ALARM");
		// Shows on when either sound or vibration alerting is enabled, and Off only when both are
		// off.
		item1.put("ItemMark", (controller.soundAlarm || controller.vibrationAlarm) ? "on"
				: "Off");
		items.add(item1);

		HashMap<String, Object> item2 = new HashMap<String, Object>();
		item2.put("ItemTitle", "LOW/OVER VOLTAGE PROTECTION");
		// Shows on if any one of the three voltage features is enabled.
		item2.put(
				"ItemMark",
				(controller.lowVoltageAlarmEnabled
						|| controller.lowVoltageProtectEnabled || controller.overVoltageEnabled) ? "on"
						: "Off");
		items.add(item2);

		HashMap<String, Object> item3 = new HashMap<String, Object>();
		item3.put("ItemTitle", "LOW NOISE MODE");
		item3.put("ItemSwitch", controller.noiseModeOn);
		item3.put(
				"ItemText",
				"Fan will run at low speed with low noise mode selected. Only select this mode with low output power and/or ambient temperatures. Exeeding limits will cause over temperature protection to trip.");
		items.add(item3);

		HashMap<String, Object> item4 = new HashMap<String, Object>();
		item4.put("ItemTitle", "TURN OFF TIMER");
		item4.put("ItemMark", controller.powerOffEnabled ? "on" : "Off");
		items.add(item4);

		HashMap<String, Object> item5 = new HashMap<String, Object>();
		item5.put("ItemTitle", "CABLE SELECTION");
		items.add(item5);

		HashMap<String, Object> item6 = new HashMap<String, Object>();
		item6.put("ItemTitle", "RESET THE PASSCODE");
		items.add(item6);

		SettingAdapter listAdapter = new SettingAdapter(this, items,
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						// The adapter tags each switch with its row position; only rows 0 and 3
						// send anything.
						final Integer position = (Integer) buttonView.getTag();

						if ((position == 0) || (position == 3)) {
							if (busy)
								return;

							new Thread(new Runnable() {
								public void run() {
									// Up to three attempts with a 5 s wait each, stopping early
									// once pendingCommand is null; each retry sends the same
									// isChecked value again.
									for (int i = 0; i < 3; i++) {
										if (position == 0)
											controller.setAlarmOn(isChecked);
										else if (position == 3)
											controller.setNoiseMode(isChecked);
										try {
											Thread.sleep(5000);
										} catch (Exception e) {
										}

										if (controller.pendingCommand == null)
											break;
									}
									busy = false;
								}
							}).start();
						}
					}

				});
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = this;

		titleView.setText("Settings");

		// Rows 0 and 3 have no screen of their own, and unknown
		// positions do nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> viewGroup, View view,
					int position, long id) {
				Intent intent = null;

				if (position == 1) {
					intent = new Intent(activity, SetPhoneAlarmActivity.class);
				} else if (position == 2) {
					intent = new Intent(activity, SetVoltageActivity.class);
				} else if (position == 4) {
					intent = new Intent(activity, SetTurnOffActivity.class);
				} else if (position == 5) {
					intent = new Intent(activity, SetCableActivity.class);
				} else if (position == 6) {
					intent = new Intent(activity, SetPasswordActivity.class);
				}

				if (intent != null)
					startActivity(intent);
			}
		});

		// Each alarm event rebuilds the whole menu from the controller's fields.
		controller.setAlarmListener(new NormeVexManager.AlarmListener() {

			public void onAlarm() {
				buildMenu();
			}
		});
	}

	protected void onResume() {
		super.onResume();
		currentActivity = this;
		// The menu is rebuilt here, not only in onCreate, so marks changed on the voltage, timer
		// or phone alarm screens show up on return.
		buildMenu();
	}

	protected void onDestroy() {
		super.onDestroy();
		// A screen that is gone gets no more alarm events.
		controller.setAlarmListener(null);
	}
}
