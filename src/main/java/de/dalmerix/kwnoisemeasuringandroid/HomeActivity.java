/*
 * Home screen whose click handlers each pass this activity to a navigation request on the app's
 * flow models, opening measuring, the archive, products or a static HTML page. Each resume also
 * sets up crash logging.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.os.Bundle;
import android.view.View;

public class HomeActivity extends KWActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, after the base class has registered this activity with the app.
        NMCrashLogger.setup(this, "KWNoiseMeteringAndroid");
    }

    /**
     * The View argument is ignored here and in the other handlers.
     */
    public void start_measurement(View view) {
        KWApp.getFlowModels().requestToShowMeasuringSpectrum(HomeActivity.this, true);
    }

    public void show_archive(View view) {
        KWApp.getFlowModels().requestToShowListOfBatches(HomeActivity.this);
    }

    public void show_dalmerix(View view) {
        // The last argument is false here and true for the impressum page.
        KWApp.getFlowModels().requestToShowStaticContent(HomeActivity.this, getString(R.string.kutzner_weber_html), false);
    }

    public void show_products(View view) {
        KWApp.getFlowModels().requestToShowListOfProducts(HomeActivity.this);
    }

    public void show_impressum(View view) {
        KWApp.getFlowModels().requestToShowStaticContent(HomeActivity.this, getString(R.string.impressum_html), true);
    }

}
