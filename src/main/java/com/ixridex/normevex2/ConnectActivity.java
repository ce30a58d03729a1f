/*
 * Device list screen. It starts a scan through the NormeVexManager singleton, lists each
 * discovered device with its state text and a checkmark on the connected one, and connects or
 * disconnects when a row is tapped. The manager reports progress through the DeviceListener set in
 * onCreate, whose callbacks rebuild the list and the prompt. onResume chooses between scanning and
 * redisplaying, onStop stops the scan, and onDestroy drops the listener. While visible the screen
 * sets isActive, so the base state listener neither closes it on disconnect nor swaps the prompt
 * for the model name.
 */
package com.ixridex.normevex2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.normevex.NormeVexManager;

public class ConnectActivity extends BaseActivity {

    private ProgressBar progressBar;
    
    /**
     * Rebuilds the adapter from scratch: a single Searching... row while devices is null,
     * otherwise one row per entry keyed by device name. For example, devices {"A": {state: "x"}}
     * gives title A and text x, with a checkmark only if A matches connectedName ignoring case.
     */
    private void refreshDeviceList(){
        
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>(); 
        
        if(NormeVexManager.getInstance().devices == null){
	        HashMap<String, Object> map = new HashMap<String, Object>(); 
	        map.put("ItemTitle", "Searching..."); 
	        map.put("ItemText", "");
	        listItem.add(map);
        }
        else{

	        for(Map.Entry<String,Map<String,String>> entry: NormeVexManager.getInstance().devices.entrySet()) {

	        	String name = entry.getKey();
	        	Map<String,String> device = entry.getValue();
	        	
	        	 HashMap<String, Object> map = new HashMap<String, Object>(); 
	 	        map.put("ItemTitle", name); 
	 	        map.put("ItemText", device.get("state"));
	 	       map.put("ItemImage", (controller.connectedName != null && name.equalsIgnoreCase(controller.connectedName))? R.drawable.checkmark:R.drawable.blank);
	 	       listItem.add(map);
	        }
        }
        
        //生成适配器的Item和动态数组对应的元素 
        SimpleAdapter listItemAdapter = new SimpleAdapter(ConnectActivity.this,listItem, R.layout.listitem_rightdetail, 
            new String[] {"ItemTitle", "ItemText", "ItemImage"}, 
            new int[] {R.id.ItemTitle, R.id.ItemText, R.id.ItemImage} 
        ); 
        // Setting a new adapter redraws the whole list, and the row click handler reads rows back
        // from this adapter.
        listView.setAdapter(listItemAdapter);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        titleView.setText("CONNECT");
        
        setListTitle(R.string.devices);

        progressBar = findViewById(R.id.ListProgressBar);
    	
        Log.e("listView", "111");
        controller.startLocation(this);
    	listView.setOnItemClickListener(new ListView.OnItemClickListener() { 
    	      
    	    @Override 
    	    //当在列表中选择项时激发该事件 
    	    public void onItemClick(AdapterView<?> parent, View view, //The view within the ListView that was clicked 
    	            int position,//The position of the view in the list 
    	            long id //The row id of the item that was clicked 
    	    ) { 

    	    	
    	    	// Rows are the HashMaps built in refreshDeviceList, so ItemTitle holds the device
    	    	// name passed to connect or compared for disconnect.
    	    	SimpleAdapter simpleAdapter = (SimpleAdapter)listView.getAdapter(); 
    	    	@SuppressWarnings("unchecked")
				Map<String,String> data = (Map<String,String>)simpleAdapter.getItem(position);
    	    	
    	    	String itemTitle = data.get("ItemTitle");

    	    	// tapping the connected device disconnects it, any other device gets connected
    	    	if (controller.connectedName != null && controller.connectedName.equalsIgnoreCase(itemTitle))
    	    	{
    	    		controller.disconnect();
    	    	}
    	    	else{

    	    		controller.connect(itemTitle);
    	    	}
    	    }
        });


        Log.e("listView", ""+listView.getCount());
    	
        // Assigning the field replaces any earlier listener, so only the most recently created
        // ConnectActivity receives device events.
        controller.deviceListener = new NormeVexManager.DeviceListener(){

			@Override
			public void onScanFinished() {
				// Hides the progress bar on the UI thread; any exception while doing so is
				// swallowed.
				ConnectActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						try{
							progressBar.setVisibility(View.GONE);
							Log.e("listView", "222");
							Log.e("listView", ""+listView.getCount());
						}
						catch(Exception ex){}
					}
				});
				
			}

			@Override
			public void onDeviceFound() {
				progressBar.setVisibility(View.VISIBLE);
				 Log.e("NormeVex", "called OnScanResult");
				 
				 refreshDeviceList();

			}

			@Override
			public void onChanged() {
				
				ConnectActivity.this.runOnUiThread(new Runnable(){
					
					public void run() {
			    		// A connection change refreshes both the prompt and the checkmarks.
			    		setPromptResource((controller.connectedName==null)? R.string.not_connected:R.string.connected);
						refreshDeviceList();
					}
				});

			}
        	
        };

        
    }
    
    @Override
    protected void onResume() {
    	
        super.onResume();
        
  	    currentActivity = this;
        // super.onResume already ran refreshPrompt while isActive was false, so the prompt is set
        // again just below.
        isActive = true;
        
        if (controller.connectedName != null){
            progressBar.setVisibility(View.GONE);
            setPromptResource(R.string.connected);
            Log.e("listView", "333");
            
        }
        else{
            setPromptResource(R.string.not_connected);
        	
        }
        
        // Scans when the list is empty or nothing is connected; only a connected device with a
        // known list goes straight to redisplay. devices must be non-null for size() here.
        if(controller.devices.size() == 0 || controller.connectedName == null){
            
	        progressBar.setVisibility(View.VISIBLE);

	        NormeVexManager.getInstance().startScan();
	        Log.e("listView", "444");
        }
        else{
        	
        	
	        refreshDeviceList();
        }

    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        isActive = false;
        // Scanning stops whenever the screen leaves view, and onResume starts it again when
        // needed.
        NormeVexManager.getInstance().stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that is gone gets no more device changes.
        controller.deviceListener = null;
    }
    

}
