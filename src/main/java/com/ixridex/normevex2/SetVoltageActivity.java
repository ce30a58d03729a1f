/*
 * Edits three voltage thresholds as slider rows: low-voltage alarm, low-voltage protection and
 * over-voltage protection. Each row has its own enable switch and a fixed min/max range. Values
 * start from the controller's fields. Slider moves update currentValues, and each switch change
 * writes the matching controller enable flag at once. onApply sends one row's threshold on a
 * background thread through applyThreshold, picking the row from the tapped view's tag, and
 * retries while a command remains pending.
 */
package com.ixridex.normevex2;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;

public class SetVoltageActivity extends BaseActivity {

	private String[] titles;
	private boolean[] switches;
	private float[] currentValues;
	private float[] minValues;
	private float[] maxValues;
	boolean applying = false;
	ArrayList<HashMap<String, Object>> items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleView.setText("LOW/OVER VOLTAGE");
		titleView.setTextSize(22.0f);

		titles = new String[] { "LOW VOLTAGE ALARM THRESHOLD",
				"LOW VOLTAGE PROTECTION THRESHOLD",
				"OVER VOLTAGE PROTECTION THRESHOLD" };
		switches = new boolean[] { controller.lowVoltageAlarmEnabled,
				controller.lowVoltageProtectEnabled,
				controller.overVoltageEnabled };
		currentValues = new float[] { controller.lowVoltageAlarmThreshold,
				controller.lowVoltageProtectThreshold,
				controller.overVoltageThreshold };
		// Row ranges in volts: alarm 11.0–11.5, protection 9.5–11.0, over-voltage 15.0–16.0; the
		// slider offset is added to these minimums.
		minValues = new float[] { 11.0f, 9.5f, 15.0f };
		maxValues = new float[] { 11.5f, 11.0f, 16.0f };

		buildItems();
	}

	/**
	 * Copies the row's current value into the controller and sends it; any index other than 0 or 1
	 * falls through to the over-voltage branch.
	 */
	private void applyThreshold(int index) {
		if (index == 0) {
			controller.lowVoltageAlarmThreshold = currentValues[0];
			controller.setLowVoltageAlarm(true);
		} else if (index == 1) {
			controller.lowVoltageProtectThreshold = currentValues[1];
			controller.setLowVoltageProtect(true);
		} else {
			controller.overVoltageThreshold = currentValues[2];
			controller.setOverVoltageProtect(true);
		}
	}

	private void buildItems() {
		items = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < titles.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("ItemTitle", titles[i]);
			item.put("ItemSwitch", switches[i]);
			item.put("Cur", currentValues[i]);
			item.put("Min", minValues[i]);
			item.put("Max", maxValues[i]);
			item.put("Unit", "v");

			items.add(item);
		}

		SliderAdapter listAdapter = new SliderAdapter(this, items,
				new SliderAdapter.SliderListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						Integer index = (Integer) seekBar.getTag();
						// Each slider step is 0.1 V above the row minimum; for example, progress 7
						// on row 1 gives 0.7 + 9.5 = 10.2.
						float value = (progress / 10.0f)
								+ minValues[index];
						currentValues[index] = value;

						items.get(index).put("Cur", value);
					}

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Integer index = (Integer) buttonView.getTag();
						switches[index] = isChecked;

						// Only the enable flag changes here; the threshold itself is not sent
						// until onApply.
						if (index == 0)
							controller.lowVoltageAlarmEnabled = isChecked;
						else if (index == 1)
							controller.lowVoltageProtectEnabled = isChecked;
						else if (index == 2)
							controller.overVoltageEnabled = isChecked;
					}
				});

		listView.setAdapter(listAdapter);
	}

	public void onApply(final View v) {
		if (applying)
			return;
		applying = true;

		// The apply button's tag holds the row index; it is final so the worker thread can read
		// it.
		final Integer index = (Integer) v.getTag();

		new Thread(new Runnable() {
			public void run() {
				// Up to three sends 3 s apart. "Setting completed" appears only when a wait ends
				// with no pending command, so three tries that leave a command pending end with no
				// message.
				for (int i = 0; i < 3; i++) {
					applyThreshold(index);
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}

					if (controller.pendingCommand == null) {
						runOnUiThread(new Runnable() {
							public void run() {
								showMessage(null, "Setting completed", 0);
							}
						});
						break;
					}
				}
				// Cleared on the worker thread, so the next tap can start another send.
				applying = false;
			}
		}).start();
	}

	public void onSettingChange(View view) {
		// The view is a Switch tagged with its row index; rebuilding the list makes the row show
		// the new state.
		Switch sw = (Switch) view;
		Integer index = (Integer) view.getTag();
		switches[index] = sw.isChecked();

		buildItems();
	}
}
