/*
 * Passcode change form. Each of the three fields must hold exactly four characters, and the new
 * and confirm values must match, before controller.changePassword is sent. A background thread
 * then checks controller.changeResult once a second for up to ten tries. On the UI thread it
 * closes the progress dialog and shows success for OK, an error for any other answer, or a
 * no-response error after the last try.
 */
package com.ixridex.normevex2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SetPasswordActivity extends BaseActivity {

	EditText oldPasswordField;
	EditText newPasswordField;
	EditText confirmPasswordField;
	
	
	public void onChangePassword(View v){
		
		String oldPassword = oldPasswordField.getText().toString();
		
		// Checks length only; the first failing field gets the error and focus, and nothing is
		// sent.
		if (oldPassword.length()!=4){
			oldPasswordField.setError("Need 4 numbers");
        	oldPasswordField.requestFocus();
        	return;
		}
		
		String newPassword = newPasswordField.getText().toString();
		
		if (newPassword.length()!=4){
			newPasswordField.setError("Need 4 numbers");
        	newPasswordField.requestFocus();
        	return;
		}
		
		String confirmPassword = confirmPasswordField.getText().toString();
		
		if (confirmPassword.length()!=4){
			confirmPasswordField.setError("Need 4 numbers");
        	confirmPasswordField.requestFocus();
        	return;
		}
		
		if (!newPassword.equals(confirmPassword)){
			// The match is a case-sensitive equals.
			confirmPasswordField.setError("The new passcode are not match");
        	confirmPasswordField.requestFocus();
        	return;
		}
		
		controller.changePassword(oldPassword, newPassword);
		
		
        final ProgressDialog dlg= ProgressDialog.show(SetPasswordActivity.this, null, "Resting passcode");
        
        // poll for the device's answer for up to 10 seconds
        new Thread(new Runnable(){
        	
        		public void run()
        		{
        			
        			for (int i = 0; i < 10; i ++){
        				
        				
	                  try {
	                       Thread.sleep(1000);
	                   } catch (Exception e) {
	                   }
	                   // A non-null changeResult ends the wait; for example, an answer arriving at
	                   // 2.5 s is seen on the third check, at about 3 s.
	                   if (controller.changeResult != null){
	                	   SetPasswordActivity.this.runOnUiThread(new Runnable(){
	                
	            			@Override
	            			public void run() {
	            				// a screen that is gone, turned or closed, shows nothing
	            				if (isDestroyed()) return;
					        		dlg.dismiss();
					        		
					        		// OK in any letter case counts as success and is shown as type
					        		// 0; any other answer is shown as type 2.
					        		final String message = (controller.changeResult.equalsIgnoreCase("OK"))?
					        				"The passcode been reset successfully."
					        				:"The exist passcode you key in is incorrect, please re-key in again.";
					        		showMessage(null, message, (controller.changeResult.equalsIgnoreCase("OK"))?0:2);
	            			}
	                  });
	            		return;
	                  }
        			}
        		
        			// Reached only after all ten checks found null, about 10 s after sending.
        			SetPasswordActivity.this.runOnUiThread(new Runnable(){
        				
            			@Override
            			public void run() {
            				if (isDestroyed()) return;
            				dlg.dismiss();
	
	                        showError("No response, please try again later.");
            			}
	       		
                    });
        		}
              }).start();
		
          
	
	}
	
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        addContentLayout(R.layout.activity_set_password);

        titleView.setText("RESET THE PASSCODE");

        oldPasswordField = findViewById(R.id.oldPassword);
        newPasswordField = findViewById(R.id.newPassword1);
        confirmPasswordField = findViewById(R.id.newPassword2);
        
    }
    
    @Override
    protected void onResume() {
    	
        super.onResume();
        
    }


}
