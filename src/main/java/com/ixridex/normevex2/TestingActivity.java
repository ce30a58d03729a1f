/*
 * Runs the battery and alternator tests through the shared controller and shows their progress on
 * the button that started them. startTest remembers the clicked button and starts the controller's
 * test unless one is running. The tick listener set in onCreate writes the countdown to that
 * button and, at the end, shows the result or a not-completed dialog, using currentActivity, set
 * in onResume, as the dialog context.
 */
package com.ixridex.normevex2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.normevex.NormeVexManager;

public class TestingActivity extends BaseActivity {

    private Button testButton;

    private void startTest(int duration, Button btn){
        // A positive testState means a test is already running, so another click is ignored.
        if (controller.testState>0)
            return;
        testButton = btn;
        controller.startTest(duration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("Testing");
        addContentLayout(R.layout.content_testing_layout);

        // When the screen is rebuilt during a test, state 1 picks the battery button and 2 the
        // alternator button, so the countdown keeps showing on the right one.
        if (controller.testState==1)
            testButton = findViewById(R.id.btnBatteryTest);
        else if (controller.testState==2)
            testButton = findViewById(R.id.btnAlternatorTest);
        if (testButton!=null)
            testButton.setText(controller.testCountdown+"");

        controller.testListener = new NormeVexManager.TestListener() {
            @Override
            public void onTestTick(int countdown, String result) {
                Log.d("NormeVex", "c:" + countdown + " result:" + result);
                // The UI changes are posted with runOnUiThread so they run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = "Begin test";
                        if (result!=null) {
                            // Result text sets the message level: fair gives 1, bad gives 2 and
                            // any other text stays 0.
                            int level = 0;
                            if (result.equalsIgnoreCase("fair"))
                                level = 1;
                            else if (result.equalsIgnoreCase("bad"))
                                level = 2;
                            showMessage("Test result:", result, level);
                            text = "Begin test";
                        } else if (countdown != 0) {
                            text = countdown + "";
                        } else {
                            // A zero countdown with no result means the test did not complete; the
                            // dialog appears only while controller.powerOn is true.
                            Log.d("NormeVex", "test not completed");
                            if (controller.powerOn)
                                new AlertDialog.Builder(currentActivity).setMessage("Test not completed").
                                    setNeutralButton("Help", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(currentActivity).setMessage("1. Please go back to test again.\n" +
                                            "2. If after re-test and still shows \"Test not completed\", please be sure that where you stand is with 20 feet from the control panel and test again.\n" +
                                            "3. If after step 2 and still shows \"Test not completed\" please contact the technical service staff of the local distributor.").
                                            setPositiveButton("OK", null).create().show();

                                }
                            }).create().show();
                        }
                        // Every branch ends by writing its chosen text to the remembered button.
                        testButton.setText(text);
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that is gone gets no more ticks.
        controller.testListener = null;
    }

    public void startAlternatorTest(View view) {
        // The clicked view must be a Button because of the cast; this test passes 1 and the
        // battery test 0 as startTest's first argument.
        startTest(1, (Button)view);
    }

    public void startBatteryTest(View view) {
        startTest(0, (Button)view);
    }
}
