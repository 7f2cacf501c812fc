/*
 * Base activity that marks itself alive and registers with the app on resume, then clears the flag
 * and unregisters on pause.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class KWActivity extends FragmentActivity {
    protected boolean isAlive = false;
    /**
     * Created during construction, so it posts to the looper of the thread building the activity.
     */
    protected Handler uiHandler = new Handler();

    public boolean isAlive() {
        return isAlive;
    }

    public static String TAG() {
        return "KWActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // register this with app
        KWApp.activityStarted(this);
        isAlive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister from app
        isAlive = false;
        KWApp.activityStopped(this);
    }

    /**
     * Lets a layout button trigger the standard back behaviour.
     */
    public void clicked_back_button(View view) {
        onBackPressed();
    }
}
