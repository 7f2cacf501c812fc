/*
 * Exercises the live measuring screen under Robolectric. AppDriver opens it from the home screen
 * with a fresh batch and pushes spectra from the simulated microphone into it. The tests press
 * start, stop and restart while advancing the main looper's clock to move the per-second duration
 * display. Results are checked in the views, in activity models held in KWApp's flow models, and
 * in files written on stop. Back navigation is tested for every mix of measuring started or not
 * and batch empty or not, and two AudioRecord shadows fake failing microphones so the error dialog
 * can be checked.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MeasureSoundTest {

    /**
     * Clears singletons and the audio source so no test inherits another's batch or microphone.
     */
    @After
    public void forgetSingletons() {
        SingletonFactory.deleteAllSingletons();
        ShadowAudioRecord.clearSource();
    }

    private static ManageBatchActivityModel manageBatchModel() {
        return (ManageBatchActivityModel) KWApp.getFlowModels().models.get(ManageBatch.TAG());
    }

    private static ListOfBatchesModel listModel() {
        return (ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
    }

    /**
     * Reads the live bar of a band as its bottom margin. Each band's container holds that bar at
     * child index 1, and a louder band gets a larger margin, which the tone test relies on.
     */
    private static int realtimeBarLevel(MeasureSound measureSound, int band) {
        ViewGroup bars = (ViewGroup) measureSound.findViewById(R.id.ll_graph_container_for_bars);
        View realtimeBar = ((ViewGroup) bars.getChildAt(band)).getChildAt(1);
        return ((FrameLayout.LayoutParams) realtimeBar.getLayoutParams()).bottomMargin;
    }

    private static String text(MeasureSound measureSound, int id) {
        return ((TextView) measureSound.findViewById(id)).getText().toString();
    }

    /**
     * A 1000 Hz tone lifts its band above a low band. Three simulated seconds of recording and a
     * stop then save PNG graphs and XML, finish the measuring screen and open ManageBatch. The
     * saved XML holds one entry per band, with the loudest at 1000 Hz and its level equal to the
     * measurement's overall dB(A) value.
     */
    @Test
    public void aToneIsMeasuredSavedAndTheBatchOpens() throws Exception {
        AppDriver.microphoneHears(1000, 0.1);
        MeasureSound measureSound = AppDriver.measureSoundFromHome();
        ListBatches_batch batch = manageBatchModel().currentBatch;
        assertNotNull(batch);

        AppDriver.deliverSpectrum(measureSound);
        // Index of the 1000 Hz band in SingleMeasurement.frequencyValues, as the next line
        // confirms.
        int band1000 = 13;
        assertEquals(1000, SingleMeasurement.frequencyValues[band1000], 0);
        assertTrue(realtimeBarLevel(measureSound, band1000) > realtimeBarLevel(measureSound, 3));
        assertTrue(text(measureSound, R.id.tv_total_sound_pressure_during_measurement).endsWith("dB(A)"));

        measureSound.findViewById(R.id.b_start_recording).performClick();
        // Idling one second at a time lets the per-second timer fire three times, giving "00 :
        // 03".
        for (int second = 0; second < 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("00 : 03", text(measureSound, R.id.tv_total_duration_during_measurement));
        // Delivers a spectrum while recording, so the stopped measurement has data to store.
        AppDriver.deliverSpectrum(measureSound);
        measureSound.findViewById(R.id.b_stop_recording).performClick();

        ManageBatch manageBatch = AppDriver.next(measureSound, ManageBatch.class);
        assertTrue(measureSound.isFinishing());
        assertEquals(1, batch._NMXArray.size());
        String id = ((ListBatches_measurement) batch._NMXArray.get(0)).v_id;
        File files = measureSound.getFilesDir();
        assertTrue(new File(files, id + ".png").length() > 0);
        assertTrue(new File(files, id + ".for_pdf.png").length() > 0);
        Measurement_measurement saved = (Measurement_measurement) Measurement_NMXparser.rootXMLElementFromParsingFile(
                Measurement_measurement.class, new File(files, id + ".xml"));
        assertEquals("00 : 03", saved.v_duration);
        assertEquals(SingleMeasurement.frequencyValues.length, saved._NMXArray.size());
        // Finds the band with the highest saved level. Levels may be written with a comma as the
        // decimal separator, so "81,3" becomes 81.3 before parsing.
        int loudest = 0;
        for (int i = 0; i < saved._NMXArray.size(); i++) {
            double level = Double.parseDouble(((Measurement_data) saved._NMXArray.get(i)).v_dba.replace(',', '.'));
            double loudestLevel = Double.parseDouble(((Measurement_data) saved._NMXArray.get(loudest)).v_dba.replace(',', '.'));
            if (level > loudestLevel) loudest = i;
        }
        assertEquals("1000", ((Measurement_data) saved._NMXArray.get(loudest)).v_freq);
        assertEquals(((Measurement_data) saved._NMXArray.get(loudest)).v_dba, saved.v_dba);
        // A fresh list model must contain the batch, so the batch list was stored as well.
        ListOfBatchesModel reread = new ListOfBatchesModel(measureSound);
        assertEquals(batch.v_id, ((ListBatches_batch) reread.listOfBatches._NMXArray.get(0)).v_id);
    }

    /**
     * Restart sets the level, the started flag and the duration back to zero and shows the start
     * button again. The second part starts at 0 s, restarts at 0.5 s and starts again. A timer
     * left from the first start would tick at 1.0, 2.0 and 3.0 s alongside the new one at 1.5, 2.5
     * and 3.5 s, so "00 : 03" after 3.5 s shows that only the new timer runs.
     */
    @Test
    public void restartResetsValuesAndDuration() {
        AppDriver.microphoneHears(1000, 0.1);
        MeasureSound measureSound = AppDriver.measureSoundFromHome();
        measureSound.findViewById(R.id.b_start_recording).performClick();
        AppDriver.deliverSpectrum(measureSound);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        measureSound.findViewById(R.id.b_restart_recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        MeasureSoundActivityModel model = (MeasureSoundActivityModel) KWApp.getFlowModels().models.get(MeasureSound.TAG());
        assertEquals(0, model.currentSingleMeasurement.finalAmplitudeDBValue, 0);
        assertFalse(model.measurementHasStarted);
        assertEquals("00 : 00", text(measureSound, R.id.tv_total_duration_during_measurement));
        assertTrue(measureSound.findViewById(R.id.b_start_recording).isShown());

        // a start within a second of a restart counts each second once
        measureSound.findViewById(R.id.b_start_recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        measureSound.findViewById(R.id.b_restart_recording).performClick();
        measureSound.findViewById(R.id.b_start_recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00 : 03", text(measureSound, R.id.tv_total_duration_during_measurement));
    }

    /**
     * Presses back, asserts the dialog that appears has the expected title, and returns the dialog
     * so the caller can answer it.
     */
    private static AlertDialog backAsks(MeasureSound measureSound, int titleId) {
        measureSound.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(measureSound.getString(titleId), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void backAsksTheQuestionThatFits() {
        // not started, empty batch: the batch goes without a question
        MeasureSound measureSound = AppDriver.measureSoundFromHome();
        ListBatches_batch batch = manageBatchModel().currentBatch;
        // The batch is removed from the live list and from storage, as the fresh model checked
        // below shows.
        measureSound.onBackPressed();
        assertTrue(measureSound.isFinishing());
        assertFalse(listModel().listOfBatches._NMXArray.contains(batch));
        assertEquals(0, new ListOfBatchesModel(measureSound).listOfBatches._NMXArray.size());

        // started, empty batch: no keeps measuring, yes deletes the batch
        measureSound = AppDriver.measureSoundFromHome();
        batch = manageBatchModel().currentBatch;
        measureSound.findViewById(R.id.b_start_recording).performClick();
        backAsks(measureSound, R.string.delete_first_measurement_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(measureSound.isFinishing());
        backAsks(measureSound, R.string.delete_first_measurement_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(measureSound.isFinishing());
        assertFalse(listModel().listOfBatches._NMXArray.contains(batch));

        // a batch with a measurement is kept, whether the next one has started or not
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(1);
        batch = manageBatchModel().currentBatch;
        // The next measurement is begun from ManageBatch, so this measuring screen follows a batch
        // that already holds one measurement.
        manageBatch.addNewMeasurementClicked(null);
        measureSound = AppDriver.next(manageBatch, MeasureSound.class);
        assertEquals(measureSound.getString(R.string.do_not_start_measurement_but_conclude_question),
                shadowOf(backAsks(measureSound, R.string.do_not_start_measurement_but_conclude_title)).getMessage().toString());
        measureSound.findViewById(R.id.b_start_recording).performClick();
        // "Yes" here concludes the series: the screen finishes, but the batch and its earlier
        // measurement stay, and the unfinished one is not added.
        backAsks(measureSound, R.string.delete_and_conclude_series_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(measureSound.isFinishing());
        assertTrue(listModel().listOfBatches._NMXArray.contains(batch));
        assertEquals(1, batch._NMXArray.size());
    }

    /** A microphone on which no sample rate works. */
    @Implements(android.media.AudioRecord.class)
    public static class ShadowMicrophoneWithoutSampleRates {
        /**
         * AudioRecord.getMinBufferSize goes through this native method, so returning
         * ERROR_BAD_VALUE rejects every rate, channel and format the screen tries.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return android.media.AudioRecord.ERROR_BAD_VALUE;
        }
    }

    /**
     * Opening the screen with such a microphone must show the unsupported-audio dialog at once.
     */
    @Test
    @Config(shadows = ShadowMicrophoneWithoutSampleRates.class)
    public void aMicrophoneWithoutSampleRatesIsReported() {
        MeasureSound measureSound = AppDriver.measureSoundFromHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(measureSound.getString(R.string.audio_frequency_not_supported), shadowOf(dialog).getMessage().toString());
    }

    /** A microphone that cannot be opened, as without the permission to record. */
    @Implements(android.media.AudioRecord.class)
    public static class ShadowMicrophoneThatCannotOpen {
        /**
         * A positive buffer size lets the sample-rate check pass, so the failure comes only when
         * the recorder is set up.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 4096;
        }

        /**
         * Robolectric matches shadow methods by signature, so this parameter list must match the
         * platform's native_setup. Returning ERROR leaves the recorder uninitialised.
         */
        @Implementation
        protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int audioFormat, int buffSizeInBytes, int[] sessionId, android.os.Parcel attributionSource, long nativeRecordInJavaObj,
                int maxSharedAudioHistoryMs, int halInputFlags) {
            return android.media.AudioRecord.ERROR;
        }
    }

    /**
     * The same dialog as for unsupported rates is expected, so both failures are reported alike.
     */
    @Test
    @Config(shadows = ShadowMicrophoneThatCannotOpen.class)
    public void aMicrophoneThatCannotBeOpenedIsReported() {
        MeasureSound measureSound = AppDriver.measureSoundFromHome();
        assertEquals(measureSound.getString(R.string.audio_frequency_not_supported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
