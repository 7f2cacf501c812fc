/*
 * Checks the start as a launcher would run it. The application object registers its flow models
 * and writes the batch list file. The launcher activity opens Home after its delay and finishes.
 * Home shows five visible buttons, whose texts the test also prints.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start as the host runs it: KWApp from the manifest, the launcher activity SplashScreen,
 * then Home after one second. Also the README's start command: it prints what Home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensHomeWithItsFiveButtons() {
        KWApp app = (KWApp) RuntimeEnvironment.getApplication();
        // These hold before any activity exists, so KWApp does this work when the application
        // object is created.
        assertTrue(KWApp.getFlowModels().models.get(ListOfBatches.TAG()) instanceof ListOfBatchesModel);
        assertTrue(KWApp.getFlowModels().models.get(ManageBatch.TAG()) instanceof ManageBatchActivityModel);
        assertTrue(new File(app.getFilesDir(), "list_of_batches.xml").exists());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Advances the paused main looper by one second, so the splash screen's delayed work due
        // within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        List<String> buttons = new ArrayList<String>();
        // Starts at the content root, so only the activity's own layout is searched and the window
        // decor is not.
        collectButtons(home.findViewById(android.R.id.content), buttons);
        System.out.println(app.getString(R.string.app_name) + " shows " + home.getClass().getSimpleName()
                + " with the buttons " + buttons);
        assertEquals(5, buttons.size());
    }

    /**
     * Depth-first in layout order; only a Button's own visibility is checked, so a visible button
     * inside a hidden group still counts.
     */
    private static void collectButtons(View v, List<String> texts) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
            texts.add(((Button) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectButtons(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
