/*
 * Launcher screen that initialises the NormeVexManager singleton and gates navigation on its
 * state: connect needs isReady, power also needs a connection, and status, settings and testing
 * need power on as well. A fresh launch shows a splash for about two seconds, then opens the
 * connect screen or asks for Bluetooth to be enabled; a return through CLEAR_TOP skips the splash.
 * It does not extend BaseActivity but sets and clears its static currentActivity so dialogs can
 * appear here. Its own state listener redraws the buttons and releases the power lock.
 */
package com.ixridex.normevex2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.normevex.NormeVexManager;

public class HomeActivity extends Activity {

	 private NormeVexManager controller;
	private Button connectButton;
	private Button statusButton;
	private Button settingsButton;
	private Button testingButton;
	private Button powerButton;
	private TextView promptView;
    /**
     * Blocks repeated power taps until a state change or a resume clears it.
     */
    boolean powerBusy = false;
	
	/**
	 * Derives every button from manager state. Connect follows isReady; power is enabled only when
	 * ready and connected; status, settings, testing and the power highlight need powerOn and a
	 * connection. The prompt shows the model, else connected, else not connected.
	 */
	private void updateButtons(){
		
		if (controller.isReady()){
			connectButton.setEnabled(true);
        	connectButton.setBackgroundResource(R.drawable.button_connect_enable);

		}
		else{
			connectButton.setEnabled(false);
        	connectButton.setBackgroundResource(R.drawable.button_connect);
		}
		
		if (controller.isReady() && controller.connectedName!=null){
			
			powerButton.setEnabled(true);
			
			if (controller.model != null){
				promptView.setText (controller.model);
				
			}
			else{
				promptView.setText (R.string.connected);
			}

		}
		else{
			powerButton.setEnabled(false);
			promptView.setText (R.string.not_connected);
		}
		
		if (controller.powerOn && controller.connectedName!= null){
			 statusButton.setEnabled(true);
	        statusButton.setBackgroundResource(R.drawable.button_status_enable);
	        
	        settingsButton.setEnabled(true);
	        settingsButton.setBackgroundResource(R.drawable.button_settings_enable);
	
	        testingButton.setEnabled(true);
	        testingButton.setBackgroundResource(R.drawable.button_testing_enable);
	        
	        powerButton.setBackgroundResource(R.drawable.button_power_highlight);
		}
		else{
			 statusButton.setEnabled(false);
	        statusButton.setBackgroundResource(R.drawable.button_status);
	        
	        settingsButton.setEnabled(false);
	        settingsButton.setBackgroundResource(R.drawable.button_settings);
	
	        testingButton.setEnabled(false);
	        testingButton.setBackgroundResource(R.drawable.button_testing);
	        
	        powerButton.setBackgroundResource(R.drawable.button_power);
			
		}
		
	}
	
    @Override

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        controller = NormeVexManager.getInstance();
        
        // init runs before any view or listener reads the manager.
        controller.init(this);
        
        promptView = findViewById(R.id.promptView);
        connectButton = findViewById(R.id.btnConnect);
        statusButton = findViewById(R.id.btnStatus);
        settingsButton = findViewById(R.id.btnSettings);
        testingButton = findViewById(R.id.btnTesting);
        powerButton = findViewById(R.id.btnPower);
        
        View splashScreen=findViewById(R.id.slashScreen);
        
    	// Exact equality with CLEAR_TOP, as set by BaseActivity.onClose, marks a return. Any other
    	// flag value, including a normal launch, shows the splash.
    	if (HomeActivity.this.getIntent().getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP)
    	{
			
      	    splashScreen.setVisibility(View.GONE);
    	}
    	else{
        
          // Waits off the UI thread so the splash stays drawn, then switches back to the UI thread
          // to hide it.
          new Thread(new Runnable(){
		        public void run() {
		    		try {
		    			Thread.sleep(2000);
	                } catch (Exception e) {
	                }
		    		
		    		HomeActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
                          // a home screen closed during the splash opens nothing
                          if (isFinishing() || isDestroyed()) return;
                          splashScreen.setVisibility(View.GONE);
	                        // When ready, the app goes straight to the connect screen; otherwise
	                        // the user is asked to enable Bluetooth.
	                        if (controller.isReady()) {
				    		    showConnectView(null);
	                        } else {
	                        	controller.promptEnableBluetooth(HomeActivity.this);
	                        }
						}
		    			
		    		});
		        }
		      }).start();
    	}

       



    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    	// With this cleared, showDialog is a no-op until another screen resumes.
    	// A home screen that close made again has resumed before this one ends, and stays current.
    	if (BaseActivity.currentActivity == this)
    		BaseActivity.currentActivity = null;
    }

    protected void onResume() {
        
        super.onResume();


    	BaseActivity.currentActivity = this;
    	// Any power request still pending while the screen was away is treated as finished.
    	powerBusy = false;
    	updateButtons();
    	
        // Registers this screen's own listener: each state change releases the power lock and
        // redraws the buttons.
        controller.setStateListener(new NormeVexManager.StateListener(){

			@Override
			public void onStateChanged() {
				 
                  Log.d("NormeVex", "BtStatusChanged");
                  powerBusy = false;
                  updateButtons();

				
			}
        	
        });
    }
    
    /**
     * Sends one power toggle per state change, because powerBusy stays set until onStateChanged or
     * onResume clears it. If powerOn reads false right after the request, the buttons are redrawn
     * at once; otherwise the redraw waits for the state callback.
     */
    public void onPower(View v){
    	
    	
       
      if (powerBusy) return;
    	
    	powerBusy = true;
    	
    	controller.setPowerOn(!controller.powerOn); 
    	
    	if (!controller.powerOn){
	    	updateButtons();
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();

        Log.d("NormeVex",  (!controller.isReady()) ? "bt not enable":"bt enabled");

        
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        Log.d("NormeVex",  "HomeActivity onStop");
        
        
    }
    
    public void showConnectView(View v){
		Intent intent = new Intent(this, ConnectActivity.class);

		startActivity(intent);
		
    }
    
    public void showStatusView(View v){
		Intent intent = new Intent(this, StatusActivity.class);

		startActivity(intent);
    }
    
    public void showTestingView(View v){
		Intent intent = new Intent(this, TestingActivity.class);

		startActivity(intent);
    }    
    
    public void showSettingsView(View v){
		Intent intent = new Intent(this, SettingsActivity.class);

		startActivity(intent);
    }
}
