/*
 * Cable-length picker: a ten-step NumberPicker labelled 1 ft to 10 ft, starting at 3 ft. The
 * calculate action looks up the connected model in the manager's cableTable and shows the
 * suggested gauge for the chosen length. The picker's text entry is switched off, so values come
 * only from scrolling.
 */
package com.ixridex.normevex2;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class SetCableActivity extends BaseActivity {

	
	NumberPicker cablePicker;
	public void onCalculate(View v){
		
		
        Log.e("main1", "666");
        String model = controller.model;
        if (model != null){
        	
        	// cableTable maps a model to gauges indexed by picker value; for example, value 2 (3
        	// ft) reads cables[2]. A missing model or a too-short array shows nothing.
        	String[] cables = controller.cableTable.get(model);
        	
        	int selectedIndex = cablePicker.getValue();
        	
        	if (cables != null &&  selectedIndex < cables.length){
        		 Log.e("main1", "555");
        		 showMessage(null, "We suggest you to choose a " + cables[selectedIndex] +" gauge connection cable to satisfy the usage.", 0);
        		
            
        	}
            
        }
        
	}
    
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        addContentLayout(R.layout.content_picker_layout);
        
        titleView.setText("CABLE SELECTION");
        
        cablePicker = findViewById(R.id.numberPicker);

        // Label i reads i+1 ft, so values 0 to 9 show 1 to 10 ft.
        String[] values = new String[10];
        for(int i=0;i<values.length;i++){
           values[i]=(i+1)+ " ft";

        }

        cablePicker.setMaxValue(9);
        cablePicker.setMinValue(0);
        cablePicker.setWrapSelectorWheel(false);
        cablePicker.setDisplayedValues(values);

        cablePicker.setFocusable(false);
       
        // The default value 2 shows 3 ft.
        cablePicker.setValue(2);
        final int count = cablePicker.getChildCount();

        for (int i = 0; i < count; i++) {

        	cablePicker.getChildAt(0).setEnabled(false);
        	
                try {
                    // The cast sits inside the try, so if that child is not an EditText the
                    // failure is ignored.
                    final EditText npEdit = (EditText)cablePicker.getChildAt(0);

                    npEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							
							((EditText) v).setInputType(InputType.TYPE_NULL);
							
						}
                    	
                    });
                    
                    npEdit.setInputType(InputType.TYPE_NULL); //禁用数字编辑框
                    npEdit.setFocusable(false);
                } catch (Exception e) {
                }

        }

    }
    
    @Override
    protected void onResume() {
    	
        super.onResume();
        
  	    currentActivity = this;
        
    }
    

}
