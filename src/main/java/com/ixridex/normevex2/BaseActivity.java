/*
 * Shared base screen for the app's pages. onCreate loads a common navbar layout with a list, a
 * title and a prompt line, and subclasses add their own views to its content area through
 * addContentLayout. On resume the screen records itself in the static currentActivity and
 * registers a state listener with the NormeVexManager singleton. That listener refreshes the
 * prompt and, on a screen that does not manage the connection, goes back to HomeActivity once
 * power or the connection drops. The static showMessage and showDialog build non-cancelable,
 * colour-coded dialogs on whichever screen is current, so callers need no Activity reference.
 */
package com.ixridex.normevex2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.normevex.NormeVexManager;

public class BaseActivity extends Activity {

	/**
	 * The screen the static dialog helpers draw on. It is set on resume here and by screens that
	 * don't inherit this class; while it is null, dialogs are skipped.
	 */
	public static Activity currentActivity;
	/**
	 * Marks a screen that manages the connection itself; ConnectActivity sets it while visible. It
	 * stops the state listener from closing the screen and makes the prompt show the connection
	 * state instead of the model.
	 */
	public boolean isActive;
	public NormeVexManager controller;
	public ListView listView = null;
	public TextView titleView = null;
    
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
    	// Subclasses use listView and titleView found here, so they must call super.onCreate
    	// before touching them.
    	setContentView(R.layout.navbar);
    	listView = findViewById(R.id.listView);
    	titleView = findViewById(R.id.titleView);
        
        controller = NormeVexManager.getInstance();
        
        Log.d("NormeVex", "111");
        
    }

	private void refreshPrompt() {
		
		// A screen that is not active shows the connected model name when one is known. An active
		// screen, or one with no model, shows connected or not connected.
		if (!isActive && controller.model != null){
	    	setPromptText(controller.model); 

		} 
		else{
	    	setPromptResource((controller.connectedName!=null)? R.string.connected:R.string.not_connected);
		}
		
	}
	
	public void setListTitle(int resId){
		TextView labelView = findViewById(R.id.listTitleView);
		labelView.setVisibility(View.VISIBLE);
		labelView.setText(resId);
	}
	
    /**
     * Inflates the layout with no parent and appends it to the navbar's contentView; it needs the
     * navbar layout set by onCreate first.
     */
    public void addContentLayout(int layoutId){
    	View content = View.inflate(this, layoutId, null);
    	RelativeLayout contentView = findViewById(R.id.contentView);
        contentView.addView(content);
    }
	
	public void setPromptResource(int resId){
		((TextView)findViewById(R.id.promptView)).setText(resId);
	}
	
	public void setPromptText(String text){
		((TextView)findViewById(R.id.promptView)).setText(text);
	}    
    
	protected void onResume() {
        
        super.onResume();

        currentActivity = this;
       
        refreshPrompt();
    	
        
        // A fresh listener is registered on each resume, bound to the screen now in front.
        controller.setStateListener(new NormeVexManager.StateListener(){

			@Override
			public void onStateChanged() {

				// Does nothing while no screen is current, for example after the home screen
				// cleared the field on destroy.
				if (currentActivity == null) return;
				
				refreshPrompt();
				
				// go back home once power or the connection is lost, unless this screen manages the connection
				if ( (controller.powerOn && controller.connectedName!=null) || isActive) return;
					
				
				onClose(null);
					
				
				
			}
        	
        });
	}
	 

    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("NormeVex", "BaseActivity onStop");
        // Resets the manager's error code whenever a screen leaves view.
        controller.lastError = 0;
    }
    
	public void onClose (View v)
	{
        Log.d("NormeVex", "onClose");
		Intent intent = new Intent(this, HomeActivity.class);
		
		// CLEAR_TOP finishes every screen above an existing HomeActivity. Without SINGLE_TOP that
		// instance is recreated, and its onCreate sees exactly this flag and skips the splash.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onBack (View v)
	{
		onBackPressed();
        Log.d("NormeVex", "onBack");
	}
	
	/**
	 * Uses type 2, the bad-style dialog, with no title, button or dismiss callback.
	 */
	public void showError(String message){
		
		showMessage(null,message,2);
	}
	
	public static void showMessage(String title, String message, int messageType){
		Log.e("main1", "444");
		showDialog(title, message, messageType, null, null, null);
	}
	
	/**
	 * messageType picks the layout: 1 is fair, 2 is bad, and any other value is good. A non-null
	 * buttonTitle shows the next button; otherwise that button is hidden.
	 */
	public static void showDialog(String title, String message, int messageType
			,DialogInterface.OnDismissListener dismissListener,
			String buttonTitle, DialogInterface.OnClickListener onClickListener
			){
		Log.e("main1", "111");
		// Returns without showing anything when no screen is current.
		if (currentActivity == null) return;
		Log.e("main1", "222");
		final Dialog dialog = new Dialog(currentActivity);
		//removing the title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Not cancelable, so the back key and outside touches leave it open; the close and next
		// buttons dismiss it.
		dialog.setCancelable(false);
		int layoutId = R.layout.alert_dialog_good;
		
		if (messageType == 1){
			layoutId = R.layout.alert_dialog_fair;
		}
		else if (messageType == 2){
			layoutId = R.layout.alert_dialog_bad;
		}
    
		dialog.setContentView(layoutId);
		TextView messageView = dialog.findViewById(R.id.message);
		TextView titleView = dialog.findViewById(R.id.title);
		Button closeButton = dialog.findViewById(R.id.btnClose);
		Button nextButton = dialog.findViewById(R.id.next_button);
		
		titleView.setText(title);
		messageView.setText(message);
		
		if (buttonTitle !=  null){
			nextButton.setText(buttonTitle);
		}
		else{
			nextButton.setVisibility(View.GONE);
		}
		dialog.show();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    @Override
		    public void onDismiss(DialogInterface dlg) {
		    	if (dismissListener !=  null){
		    		
		    		dismissListener.onDismiss(dialog);
		    	}
		    }
		});
		
		// The caller's dismissListener also gets cancel events and is handed this dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dlg) {
		    	if (dismissListener !=  null){
		    		
		    		dismissListener.onDismiss(dialog);
		    	}
		    }
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dialog.dismiss();
            	
            }
		}); 
		
		nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The dialog is closed before onClickListener runs, which receives 0 as the button
            	// index.
            	dialog.dismiss();
            	if (onClickListener != null){
	            	onClickListener.onClick(dialog, 0);
            	}
            	
            }
		}); 
		Log.e("main1", "333");
    }
}
