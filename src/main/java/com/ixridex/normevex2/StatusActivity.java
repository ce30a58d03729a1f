/*
 * Shows three status rows built from the controller's latest voltage, power and temperature
 * readings, each with an icon picked by threshold. refreshItems rebuilds the whole list and a new
 * SimpleAdapter each time. It runs once in onCreate and again on every measurement callback.
 * Tapping the voltage row opens StatusVoltageActivity, and onDestroy clears the measure listener.
 */
package com.ixridex.normevex2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.normevex.NormeVexManager;

public class StatusActivity extends BaseActivity {

	private void refreshItems() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		float reading = controller.voltage;
		int icon;

		// Thresholds climb in steps of about 0.08–0.09 V from 12.0 to 12.6, and the first bound
		// the reading falls under picks the icon. For example, 12.2 V is not below 12.17 but is
		// below 12.26, so it gets battery_50.
		if (reading < 12.0f)
			icon = R.drawable.battery_20;
		else if (reading < 12.09)
			icon = R.drawable.battery_30;
		else if (reading < 12.17)
			icon = R.drawable.battery_40;
		else if (reading < 12.26)
			icon = R.drawable.battery_50;
		else if (reading < 12.35)
			icon = R.drawable.battery_60;
		else if (reading < 12.43)
			icon = R.drawable.battery_70;
		else if (reading < 12.52)
			icon = R.drawable.battery_80;
		else if (reading < 12.6)
			icon = R.drawable.battery_90;
		else
			icon = R.drawable.battery_100;

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ItemTitle", "CAR BATTERY VOLTAGE");
		map.put("ItemImage", icon);
		map.put("ItemText", controller.voltage + "v");
		list.add(map);

		int icon2;
		reading = controller.power;

		// Bands are 10 wide from 20 upward: 45 falls under 50 and gets power_40, and 90 or more
		// gets power_90.
		if (reading < 20.0f)
			icon2 = R.drawable.power_10;
		else if (reading < 30.0f)
			icon2 = R.drawable.power_20;
		else if (reading < 40.0f)
			icon2 = R.drawable.power_30;
		else if (reading < 50.0f)
			icon2 = R.drawable.power_40;
		else if (reading < 60.0f)
			icon2 = R.drawable.power_50;
		else if (reading < 70.0f)
			icon2 = R.drawable.power_60;
		else if (reading < 80.0f)
			icon2 = R.drawable.power_70;
		else if (reading < 90.0f)
			icon2 = R.drawable.power_80;
		else
			icon2 = R.drawable.power_90;

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemTitle", "OUTPUT POWER");
		map2.put("ItemImage", icon2);
		map2.put("ItemText", controller.power + "%");
		list.add(map2);

		// temp_cautious is the default and is kept for readings from 113 to 122 inclusive; below
		// 113 gets temp_safe and above 122 gets temp_danger.
		int icon3 = R.drawable.temp_cautious;
		float temperature = controller.temperature;

		if (temperature < 113)
			icon3 = R.drawable.temp_safe;
		else if (temperature > 122)
			icon3 = R.drawable.temp_danger;

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemTitle", "PRODUCT TEMP");
		map3.put("ItemImage", icon3);
		// The temperature row shows only its icon, with no numeric text.
		map3.put("ItemText", "");
		list.add(map3);

		// Keys bind to view ids in order; ItemImage holds a drawable resource id, which
		// SimpleAdapter sets on the image view.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.listitem_status, new String[] { "ItemTitle",
						"ItemText", "ItemImage" }, new int[] { R.id.ItemTitle,
						R.id.ItemText, R.id.ItemImage });

		listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleView.setText("Status");

		refreshItems();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> viewGroup, View view,
					int position, long id) {
				// Only the voltage row leads to a detail screen.
				if (position == 0) {
					Intent intent = new Intent(StatusActivity.this,
							StatusVoltageActivity.class);
					startActivity(intent);
				}
			}
		});

		// Any of the three readings redraws all rows, because refreshItems reads every controller
		// field anew.
		controller.setMeasureListener(new NormeVexManager.MeasureListener() {

			public void onVoltage(float voltage) {
				refreshItems();
			}

			public void onTemperature(float temperature) {
				refreshItems();
			}

			public void onPower(float power) {
				refreshItems();
			}
		});
	}

	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	protected void onDestroy() {
		super.onDestroy();
		// A screen that is gone gets no more readings.
		controller.setMeasureListener(null);
	}
}
