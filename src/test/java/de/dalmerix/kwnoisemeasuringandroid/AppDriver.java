/*
 * Test helpers that drive the app under Robolectric as a user and the audio hardware would.
 * microphoneHears installs a synthetic sine as the input of later AudioRecords. deliverSpectrum
 * fakes one position event from the driver and runs the loopers that handle it. next opens
 * whichever activity another one has just started. measure, measureSoundFromHome and
 * batchWithMeasurements chain these into whole screens: Home, then MeasureSound, then ManageBatch,
 * and back to MeasureSound for each further measurement.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the user and the device: taps, the microphone's samples and the audio driver's position
 * events, as shared/BUILD-NOTES.md describes them.
 */
public class AppDriver {

    /** The microphone hears a sine of this frequency and amplitude (1.0 is full scale). */
    public static void microphoneHears(final double frequency, final double amplitude) {
        // Each source the provider makes keeps its own sample counter, so the sine runs on without
        // a phase jump across reads; at 44100 Hz a 500 Hz tone repeats every 88.2 samples.
        // Amplitudes up to 1.0 fit a short, and larger products wrap in the narrowing cast.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            long sample = 0;

            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, sample++) {
                    a[off + i] = (short) (32767 * amplitude * Math.sin(2 * Math.PI * frequency * sample / rec.getSampleRate()));
                }
                // Reports all n samples as read, never fewer, whatever blocking asks for.
                return n;
            }
        });
    }

    /** The driver reports a new record position: one spectrum reaches the screen. */
    public static void deliverSpectrum(MeasureSound measureSound) {
        // Reads private fields by name, so renaming recorder, audioRecorder or recordThread in the
        // app breaks this at run time, not at compile time.
        Object recorder = ReflectionHelpers.getField(measureSound, "recorder");
        AudioRecord audioRecord = ReflectionHelpers.getField(recorder, "audioRecorder");
        HandlerThread thread = ReflectionHelpers.getField(recorder, "recordThread");
        ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(audioRecord)),
                ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        // The record thread's looper is idled first to run what the event queued there; the main
        // looper then runs whatever that work posted to the screen, and reversing the two would
        // leave that second part queued.
        shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the given one has just started, as the host would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is opened once; if none was started the intent is null and the next line
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Measures the tone from the start button to Stop, and returns the ManageBatch that opens. */
    public static ManageBatch measure(MeasureSound measureSound) {
        measureSound.findViewById(R.id.b_start_recording).performClick();
        // Three spectra give the measurement running means and maxima before Stop.
        for (int i = 0; i < 3; i++) {
            deliverSpectrum(measureSound);
        }
        measureSound.findViewById(R.id.b_stop_recording).performClick();
        return next(measureSound, ManageBatch.class);
    }

    /** Home's start button: the measuring screen on a new batch. */
    public static MeasureSound measureSoundFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_start_measurement).performClick();
        return next(home, MeasureSound.class);
    }

    /** From Home's start button: a new batch with the given number of measurements. */
    public static ManageBatch batchWithMeasurements(int count) {
        ManageBatch manageBatch = measure(measureSoundFromHome());
        // Starts at 1 because measure above already made the first measurement; a count of 0 or 1
        // gives a batch of one.
        for (int i = 1; i < count; i++) {
            manageBatch.addNewMeasurementClicked(null);
            manageBatch = measure(next(manageBatch, MeasureSound.class));
        }
        return manageBatch;
    }
}
