/*
 * Runs the sound measuring screen: a recorder delivers audio spectra to this activity, which feeds
 * them into the current measurement, redraws the spectrum graph and shows the total level. State
 * lives in a model kept in the shared flow models under TAG(), so a recreated activity picks up
 * the same measurement. Recording starts in onResume and stops in onPause. A one-second tick on
 * uiHandler counts the measurement's duration. The buttons start, restart or stop a measurement,
 * and stop or back hand control to the flow models.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.dalmerix.kwnoisemeasuringandroid.SpectrumGraphFragment.SpectrumGraphAppearance;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser;

import java.io.FileOutputStream;

public class MeasureSound extends KWActivity implements AudioSpectrumRecorderListener {
	private MeasureSoundActivityModel model;
	private SpectrumGraphFragment graphFragment;
	private AudioSpectrumRecorder recorder;
	private TextView totalDuration; 
	private TextView currentTotalAmplitude;
	private ViewFlipper buttonsBelow;
	private Runnable durationTick;
	
	//*******************************************************************
	// HOUSE KEEPING
	//*******************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measure_sound);
		
		// The fragment is added to its container in code here, so graphFragment is always this
		// activity's own instance for the refresh and screenshot calls below.
		graphFragment = new SpectrumGraphFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.spectrum_graph_fragment_container, graphFragment);
		ft.commit();
		
		// if there already is a model, reuse it
		model = (MeasureSoundActivityModel) KWApp.getFlowModels().models.get(TAG());

		// if there is none, create a new one
		if (this.model == null) {
			model = new MeasureSoundActivityModel();
			KWApp.getFlowModels().models.put(TAG(), model);
		}

		// These views and the recorder are set up in onCreate, before onResume first uses them.
		totalDuration = (TextView)findViewById(R.id.tv_total_duration_during_measurement);
		currentTotalAmplitude = (TextView)findViewById(R.id.tv_total_sound_pressure_during_measurement);
		buttonsBelow = (ViewFlipper)findViewById(R.id.vf_measurement_buttons_below);
		
		recorder = new AudioSpectrumRecorder(uiHandler, new AudioSpectrumConfig());
		// Spectra and start/stop events come back to this activity through the listener methods
		// below.
		recorder.listener = this;
	}
	
	private void setupView() {
		// Child 1 of the flipper holds the buttons shown during a measurement and child 0 the
		// buttons shown before one; the graph appearance follows the same flag.
		if (model.measurementHasStarted) {
			buttonsBelow.setDisplayedChild(1);
		} else {
			buttonsBelow.setDisplayedChild(0);
		}
		graphFragment.setAppearance(model.measurementHasStarted 
				? SpectrumGraphAppearance.ShowAllBarsDuringMeasurement 
				: SpectrumGraphAppearance.ShowOnlyRealtimeBars);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Recording runs whenever the screen is visible, whether or not a measurement has started,
		// so the graph still shows live bars.
		startAudioRecording(null);
		// The timer is restarted only for a running measurement. onPause cleared its earlier
		// chain.
		if (model.measurementHasStarted) {
			startDurationTimer();
		}
		setupView();
	}

	@Override
	protected void onPause() {
		stopAudioRecording(null);
		stopDurationTimer();
		
		// Clears every pending callback and message on uiHandler, including the next duration
		// tick, so no tick runs while the activity is paused.
		uiHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	//*******************************************************************
	// START / STOP
	//*******************************************************************
	@SuppressWarnings("unused")
	public void stopAudioRecording(View sender) {
		recorder.finishRecording();
	}

	public static String TAG() {
		return "MeasureSound";
	}

	@SuppressWarnings("unused")
	public void startAudioRecording(View sender) {
		// The recorder is expected to set config.selectedFrequency while it begins recording; a
		// value of 0 sends the user to the alert below.
		recorder.beginRecording();
		// no sample rate has worked on this microphone
		if (recorder.config.selectedFrequency == 0) {
			recordingIsNotSupported();
		}
	}


	//*******************************************************************
	// AudioSpectrumRecorderListener
	//*******************************************************************
	@Override
	public void obtainedSpectrum(AudioSpectrumData data) {
		// Each spectrum is merged into the running measurement before the graph and label read
		// from it. The label shows one decimal, e.g. 63.27 becomes "63.3 dB(A)".
		model.currentSingleMeasurement.assimilateNewDataFromRawFFT(data);
		graphFragment.refreshWithMeasurement(model.currentSingleMeasurement, model.measurementHasStarted);
		currentTotalAmplitude.setText(String.format("%.1f dB(A)", model.currentSingleMeasurement.finalAmplitudeDBValue));
	}
	
	@Override
	public void recordingDidStop(AudioSpectrumRecorder audioSpectrumRecorder) {
		Log.d(TAG(), "recordingDidStop");
	}

	// the microphone is not supported: inform the user with an alert
    public void recordingIsNotSupported()
    {
        // Runs when no sample rate works and shows the user an alert. The listener overload below
        // only logs.
        Log.e(TAG(),"recording is not supported at any of the frequencies we tried");
        
        KWApp.showInfoAlert(this, getString(R.string.audio_frequency_not_supported));	
    }

	@Override
	public void recordingDidStart(AudioSpectrumRecorder audioSpectrumRecorder) {
		Log.d(TAG(), "recordingDidStart");
	}

	@Override
	public void recordingIsNotSupported(AudioSpectrumRecorder audioSpectrumRecorder) {
		Log.d(TAG(), "recording temporarily failed for a technical reason");
	}

	//*******************************************************************
	// STOP & CANCEL
	//*******************************************************************
	@Override
	public void onBackPressed() {
		// super is not called; the flow models decide what back does, and they get whether a
		// measurement had started.
		KWApp.getFlowModels().measurementWasCancelled(this, model.measurementHasStarted);
	}
	
	@SuppressWarnings("unused")
	public void startMeasurement(View sender) {
		// Starting clears earlier data and sets the counter to 0, so the first tick one second
		// later shows 1 and each later tick reposts itself.
		model.currentSingleMeasurement.resetAllData();
		model.measurementHasStarted = true;
		setupView();
		model.durationCounter = 0;
		startDurationTimer();
	}

	@SuppressWarnings("unused")
	public void restartMeasurement(View sender) {
		model.currentSingleMeasurement.resetAllData();
		model.measurementHasStarted = false;
		setupView();
		// With the counter at -10, the next pending tick raises it to -9, which is not above 0, so
		// that chain stops without reposting. stopDurationTimer then writes "00 : 00" to the
		// label.
		model.durationCounter = -10;
		stopDurationTimer();
	}

	@SuppressWarnings("unused")
	public void stopMeasurement(View sender) {
		// The flag is cleared before control passes on, so a reused model no longer counts as
		// measuring.
		model.measurementHasStarted = false;
		KWApp.getFlowModels().measurementWasFinished(this);
	}

	private void updateTotalDurationLabel() {
		// Worked example: counter 3725 gives hours 1, minutes (3725 - 3600) / 60 = 2 and seconds
		// 5, shown as "01 : 02 : 05". Counter 125 gives "02 : 05". A counter of 0 or less keeps
		// "00 : 00".
		String durationString = "00 : 00";
		if (model.durationCounter>0) {
			long hours = model.durationCounter / 60 / 60;
			long minutes = (model.durationCounter - 60 * 60 * hours) / 60;
			long seconds = model.durationCounter - 60 * 60 * hours - 60 * minutes;
			if (model.durationCounter >= (60*60)) {
				durationString = String.format("%02d : %02d : %02d", hours, minutes, seconds);
			} else {
				durationString = String.format("%02d : %02d", minutes, seconds);
			}
		}
		totalDuration.setText(durationString);
		// The shown string is also stored on the measurement, so the saved duration matches the
		// label.
		model.currentSingleMeasurement.durationOfMeasurement = durationString;
	}

	private void startDurationTimer() {
		// Each tick reposts itself one second later while the counter is positive. Every call
		// starts a new chain, so the earlier chain's pending tick is removed first.
		uiHandler.removeCallbacks(durationTick);
		durationTick = new Runnable() {
			@Override
			public void run() {
				// The count rises before the check, so a chain started at a negative count runs
				// one tick and then ends.
				model.durationCounter++;
				updateTotalDurationLabel();
				if (model.durationCounter > 0) {
					uiHandler.postDelayed(this, 1000);
				}
			}};
		uiHandler.postDelayed(durationTick, 1000);
	}

	private void stopDurationTimer() {
		// Stopping only refreshes the label. The pending tick chain ends through the counter check
		// in the tick or through onPause.
		updateTotalDurationLabel();
	}
	
	//*******************************************************************
	// HELPERS TO DELEGATE & SHIELD OTHER ACTIVITIES FROM OUR MODEL
	//*******************************************************************
	public void assignDataToMeasurement(Measurement_NMXparser.Measurement_measurement measurement) {
		// Lets other screens fill a parser measurement from the current data without touching the
		// model.
		model.currentSingleMeasurement.assignModelDataToMeasurement(measurement);
	}

	public void saveGraphPicture(Measurement_NMXparser.Measurement_measurement measurement, FileOutputStream fos, SpectrumGraphAppearance spectrumGraphAppearance) {
		// Writes the graph fragment's screenshot, in the given appearance, to fos.
		graphFragment.saveGraphScreenshot(this, fos, spectrumGraphAppearance);
	}
}
