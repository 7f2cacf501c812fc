/*
 * Shows the splash layout, then after one second asks the flow model to dismiss it.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.os.Bundle;

public class SplashScreen extends KWActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // The 1000 ms delay runs on the activity's UI handler.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KWApp.getFlowModels().dismissSplashScreen(SplashScreen.this);
            }
        }, 1000);
    }
}
