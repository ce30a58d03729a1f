/*
 * Phone alarm settings list with switches for vibration, sound and power-on notification, a
 * pick-one list of three tones, and a note row. Rows are built as maps for SettingAdapter from the
 * manager's current values. Both the switch callback and the row click handler identify a setting
 * by its row position, so the row order in buildSettingsList is fixed. Picking a tone plays it,
 * and leaving the screen stops it.
 */
package com.ixridex.normevex2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;

import settings.SettingAdapter;

public class SetPhoneAlarmActivity extends BaseActivity {

    
    /**
     * Row order fixes the positions: 0 vibration, 1 sound, 2 to 4 the tones, 5 power-on
     * notification, 6 the note. ItemChecked marks the tone whose number equals alarmSoundIndex.
     */
    private void buildSettingsList(){
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
        HashMap<String, Object> map = new HashMap<String, Object>(); 
        map.put("ItemTitle", "VIBRATION"); 
        map.put("ItemSwitch",  controller.vibrationAlarm);
        listItem.add(map);
        
        
        map = new HashMap<String, Object>(); 
        map.put("ItemTitle", "SOUND"); 

        map.put("ItemSwitch",  controller.soundAlarm);
        
        listItem.add(map);
        
        map = new HashMap<String, Object>(); 
        map.put("ItemTitle", "Tone1"); 
        map.put("ItemChecked",   controller.alarmSoundIndex == 0);
        listItem.add(map);
        
        map = new HashMap<String, Object>(); 
        map.put("ItemTitle", "Tone2"); 
        map.put("ItemChecked",   controller.alarmSoundIndex == 1);
        listItem.add(map);
        
        map = new HashMap<String, Object>(); 
        map.put("ItemTitle", "Tone3"); 
        map.put("ItemChecked",   controller.alarmSoundIndex == 2);
        listItem.add(map);
        
        map = new HashMap<String, Object>(); 
        map.put("ItemTitle", "POWER ON NOTIFICATION"); 
        map.put("ItemSwitch",  controller.powerOnNotification);
        listItem.add(map);
        
        map = new HashMap<String, Object>(); 
        map.put("ItemText", "Audible notification when inverter power up and is working correctly."); 
        listItem.add(map);

        
        SettingAdapter  adapter  = new SettingAdapter(this, listItem, new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag is compared with the row positions from buildSettingsList, so 1 handles
				// SOUND and 5 the power-on notification.
				Integer index = (Integer) buttonView.getTag();

				if (index == 0){

					controller.setVibrationAlarm(isChecked);
					
				}
				else if (index == 1){

					controller.setSoundAlarm(isChecked);
					
					// Turning sound off also stops the current tone.
					if (!isChecked){

						controller.playAlarmRingtone(controller.alarmSoundIndex, false);
						
					}
					
				}
				else if (index == 5){

					controller.setPowerOnNotification(isChecked);
					
				}
				
			}
		});
        listView.setAdapter(adapter);
    }
    
	
    protected void onCreate(Bundle savedInstanceState) {

    
    	
        super.onCreate(savedInstanceState);
        

        
        titleView.setText("PHONE ALARM");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
    	      
    	    @Override 
    	    //当在列表中选择项时激发该事件 
    	    public void onItemClick(AdapterView<?> parent, View view, 
    	            int position,//The position of the view in the list 
    	            long id 
    	    ) { 

    	    	// rows 2 to 4 are the three tones
    	    	switch (position){
    	    		case 2: 
    	    		case 3: 
    	    		case 4: {

    	    	    	// Acts only with sound on and a different tone; for example, row 4 sets
    	    	    	// index 2. The old tone stops, the new one plays, and the list is rebuilt
    	    	    	// so the check mark moves.
    	    	    	if (controller.soundAlarm && controller.alarmSoundIndex != position - 2){
        	    	    	controller.playAlarmRingtone(controller.alarmSoundIndex, false);

    	    	            controller.setAlarmSoundIndex(position - 2);
    	    	            
    	    	            controller.playAlarmRingtone(controller.alarmSoundIndex, true);
        	    	    	buildSettingsList();
    	    	    	}
    	    		
    	    	    	break;
    	    		}
	    	    		
	    	    	
    	    	}
    	    }
        });
        

       
        
        buildSettingsList();
    	
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

	    // Stops the tone whenever the screen leaves the foreground.
	    controller.playAlarmRingtone(controller.alarmSoundIndex, false);
    }
    
    @Override
    protected void onResume() {
    	
        super.onResume();
        
  	    BaseActivity.currentActivity = this;
        
    }

  

}
