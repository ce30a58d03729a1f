/*
 * Shows one slider row for the controller's power-off timer and writes changes back. The row
 * starts from powerOffHours and powerOffEnabled. buildItems turns the parallel arrays into adapter
 * rows. Slider moves update currentValues and the row map, while the switch writes powerOffEnabled
 * at once. onApply sends the chosen hours on a background thread and retries while the controller
 * still reports a pending command. onCreate must fill every array before calling buildItems, which
 * reads each array by row index.
 */
package com.ixridex.normevex2;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;

public class SetTurnOffActivity extends BaseActivity
{
	/**
	 * Parallel arrays indexed by row; they must all be as long as titles, whose length drives the
	 * row loop in buildItems.
	 */
	private String[] titles;
	private boolean[] switches;
	private float[] currentValues;
	private float[] minValues;
	private float[] maxValues;
	
	ArrayList<HashMap<String, Object>> items = null;
	
	private void buildItems()
	{
		items = new ArrayList<HashMap<String, Object>>();
	    
		for ( int i = 0; i < titles.length; i++ )
		{
		    HashMap<String, Object> item = new HashMap<String, Object>();
		    item.put("ItemTitle", titles[i]);
		    item.put("ItemSwitch", switches[i]);
		    item.put("Cur", currentValues[i]);
		    item.put("Min", minValues[i]);
		    item.put("Max", maxValues[i]);
		    item.put("Unit", "hr");
		    
		    items.add(item);
		}
		
		SliderAdapter listAdapter = new SliderAdapter(this, items, new SliderAdapter.SliderListener() {
						
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The adapter tags each slider with its row index, which selects the slot in every
				// array.
				Integer index = (Integer) seekBar.getTag();	
				// Worked example: progress 5 is odd, so value = 0.5 + 2 + 0 = 2.5 hours; progress
				// 4 gives 2.0.
				float value = 0.0f;
				
				// each slider step is half an hour
				if((progress % 2) == 0)
					value = (progress / 2) + minValues[index];
				else
					value = 0.5f + (progress / 2) + minValues[index];
				
				currentValues[index] = value;
				// Keeps the map handed to the adapter in step with currentValues without
				// rebuilding the list.
				items.get(index).put("Cur", value);
			}
		
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Integer index = (Integer) buttonView.getTag();			
				switches[index] = isChecked;
				controller.powerOffEnabled = isChecked;
			}
		});
			
		listView.setAdapter(listAdapter);		
	}
	
	boolean applying = false;
	
	public void onApply(final View v) 
	{
		// applying stops a second tap while a send is running; the worker thread clears it when
		// its loop ends.
		if(applying)
			return;
		applying = true;
		
		new Thread(new Runnable(){
			public void run()
			{
				// Up to three attempts 3 s apart, ending early once pendingCommand is null after a
				// wait; only row 0 exists, so currentValues[0] is the timer value.
				for(int i = 0; i < 3; i++)
				{
					controller.powerOffHours = currentValues[0];
					controller.setPowerOff(true);
	
					try {
						Thread.sleep(3000);
						} catch (Exception e) {}
					
					// The message is posted through the UI thread on the first pass only, whether
					// or not a command is still pending.
					if(i == 0)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								showMessage(null, "Setting completed", 0);
							}
						});							
					}
					
					if(controller.pendingCommand == null)
						break;
				}
				applying = false;
			}
		}).start();
	}
	
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        titleView.setText("TURN OFF TIMER");
        titleView.setTextSize(22.0f);

    	titles = new String[] { "TIMER OFF" };
    	switches = new boolean[] { controller.powerOffEnabled };
    	currentValues = new float[] { controller.powerOffHours };
    	minValues = new float[] { 0.0f };
    	maxValues = new float[] { 24.0f };
		
    	buildItems();        
    }
    
    protected void onResume()
    {
    	super.onResume();
    	// Marks this screen as currentActivity each time it returns to the foreground.
    	currentActivity = this;
    }
    
    public void onSettingChange(View view) 
    {
    	// The view is a Switch tagged with its row index; the list is rebuilt so the row shows the
    	// new switch state.
    	Switch sw = (Switch) view;
    	Integer index = (Integer) view.getTag();
    	switches[index] = sw.isChecked();
    	
    	buildItems();
	}
}
