package de.dalmerix.kwnoisemeasuringandroid;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import ca.uol.aig.fftpack.RealDoubleFFT;

import java.util.Date;

/**
 * Records audio on a background HandlerThread, FFTs one block per measurement interval and posts
 * the spectrum to the listener on the UI handler.
 */
public class AudioSpectrumRecorder {

    /**
     * Also used as the name of the recording HandlerThread.
     */
    public static String TAG()
    {
        return "AudioSpectrumRecorder";
    }

    public AudioSpectrumConfig config;

    public AudioSpectrumRecorderListener listener = null;

    private boolean isRecordingNow = false;
    private RealDoubleFFT transformer = null;

    private AudioSpectrumData currentSpectrumData = new AudioSpectrumData();

    private android.media.AudioRecord audioRecorder = null;
    private HandlerThread recordThread = null;
    private Handler listenerUIThreadHandler = null;

    private double notificationCount;
    private int notificationsLeftToSkip;

    /**
     * uiHandler is where finished spectra are posted, so listener.obtainedSpectrum runs on that
     * handler's thread.
     */
    public AudioSpectrumRecorder(Handler uiHandler, AudioSpectrumConfig aconfig)
    {
        configure(aconfig);
        listenerUIThreadHandler = uiHandler;
    }

    /**
     * Replaces the config used by the next beginRecording.
     */
    public void configure(AudioSpectrumConfig aconfig) {
        config = aconfig;
        isRecordingNow = false;
    }

    public void beginRecording() {

        debugRecordingState();

        // Picks a sample rate and sizes the spectrum array; this also writes selectedFrequency and
        // selectedBufferSize into config.
        if (!isRecordingNow) {
            // A recorder left by a call that could not start is released before it is replaced.
            if (audioRecorder != null)
                audioRecorder.release();
            audioRecorder = findSupportedFrequencyAndInitializeRecorder(config);

            // create data storage, and set sample frequency
            currentSpectrumData.currentSpectrum = new double[config.selectedBufferSize];
            currentSpectrumData.sampleFrequency = config.selectedFrequency;
        }

        // Starts only with a recorder and a listener, and never twice; isRecordingNow becomes true
        // only at the end.
        if (!(audioRecorder == null) && listener != null && !isRecordingNow) {
            // initialize the RealDoubleFFT transformer
            transformer = new RealDoubleFFT(config.selectedBufferSize);

            // create thread that will do the record position notification events
            recordThread = new HandlerThread(TAG());
            recordThread.start();

            audioRecorder.startRecording();

            // The sample count actually returned by the first read caps the period, so
            // notifications never span more than one read block.
            double maxNotificationPeriod = Math.min(config.selectedBufferSize, readSomeAudioDataInitially());

            // Measurement interval in samples, e.g. 0.5 s at 44100 Hz gives 22050.
            double desiredNotificationPeriod = Math.round(config.measurementInterval * config.selectedFrequency);

            // E.g. ceil(22050 / 4096) = 6 notifications per interval.
            notificationCount = Math.ceil(desiredNotificationPeriod / maxNotificationPeriod); // number of notifications per measurement interval
            notificationsLeftToSkip = 0; // we start right away with a valid update

            // notification period is the number of samples between notifications, never more than one buffer
            int notificationPeriod = (int) (desiredNotificationPeriod <= maxNotificationPeriod ? maxNotificationPeriod : Math.min((desiredNotificationPeriod / notificationCount), maxNotificationPeriod));

            audioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
                @Override
                public void onPeriodicNotification(AudioRecord recorder) {
                    Log.d(TAG(), "onPeriodicNotification was fired, notification count = " + notificationsLeftToSkip + ", millis now=" + (new Date().getTime() % 100000));

                    if (notificationsLeftToSkip == 0)
                    {
                        // deliver data
                        readAndProcessAudioData(true);

                        // After a delivery the next notificationCount - 1 notifications only read,
                        // e.g. 5 when the count is 6, so one spectrum comes per measurement interval.
                        notificationsLeftToSkip = (int) Math.max(0, notificationCount - 1);

                        // report back on the UI thread once the processing is done
                        boolean status = listenerUIThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendDataToListener();
                            }
                        });

                        if (!status)
                            Log.e(TAG(), "cannot post to listenerUIThreadHandler!");

                    }
                    else {
                        notificationsLeftToSkip -= 1;
                        // just read but do not process data
                        readAndProcessAudioData(false);
                    }
                }

                @Override
                public void onMarkerReached(AudioRecord recorder) {
                    // we are not using this one.
                }
            }, new Handler(recordThread.getLooper()));

            int status = audioRecorder.setPositionNotificationPeriod(notificationPeriod);

            Log.d(TAG(), "setting position notification period = " + notificationPeriod + ", notification skip=" + (int) notificationCount + ", max.notification period=" + maxNotificationPeriod + ", with frequency=" + config.selectedFrequency + ", returns success: " + ((status == AudioRecord.SUCCESS) ? "yes" : "no"));

            // Reads and discards one more block before notifications start.
            readSomeAudioDataInitially();

            if (listener != null)
                listener.recordingDidStart(this);
            isRecordingNow = true;

            debugRecordingState();
        }
        else
            Log.w(TAG(), "Will not start recording because listener is null (" + ((listener != null) ? "no" : "null!") + ") or recorder is null (" + ((audioRecorder != null) ? "no" : "null!") + ") or we are already recording (" + (isRecordingNow ? "yes" : "no") + ")");
    }

    private void debugRecordingState() {
        if (audioRecorder == null)
            Log.d(TAG(), "recorder is now null");
        else
            Log.d(TAG(), "recorder now has recording state " + (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? "recording" : "stopped"));
    }

    public void finishRecording() {
        debugRecordingState();

        if (isRecordingNow) {
            // Cleared first so a failing read during shutdown does not report an error.
            isRecordingNow = false;
            Log.d(TAG(), "stopping recorder");
            if (recordThread.isAlive()){
                // Quitting the looper stops delivery of further position notifications. A
                // notification already running still reads from the recorder, so it is waited for
                // before the recorder is stopped and released.
                recordThread.quit();
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG(), "stopping recording thread");
            }
            else
                Log.d(TAG(), "recording thread is not alive, not stopping it");
            recordThread = null;

            // audioRecorder is nulled after release so the next beginRecording builds a fresh one.
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;

            if (listener != null)
                listener.recordingDidStop(this);
        }
    }

    /**
     * Tries rates in config order; the first rate with a positive minimum buffer whose recorder
     * constructs and initializes wins. Returns null if none does.
     */
    public static AudioRecord findSupportedFrequencyAndInitializeRecorder(AudioSpectrumConfig config) {
        for (int frequency : config.supportedFrequencies) {
            int minBufferSize = AudioRecord.getMinBufferSize(frequency, config.channelConfiguration, config.audioEncoding);
            // getMinBufferSize returns a negative error code for unsupported settings.
            if (minBufferSize > 0) {
                try {
                    // take the smaller of the desired maximum and the minimum buffer size
                    int actualBufferSize = Math.min(config.maxDesiredBufferSize, minBufferSize);

                    int multiplier = 2;

                    // The size argument is in bytes; doubling gives room for actualBufferSize
                    // 16-bit samples, the count read into short arrays.
                    AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, frequency, config.channelConfiguration, config.audioEncoding, actualBufferSize * multiplier);
                    // Without the microphone permission, or with a buffer the device refuses, the
                    // recorder constructs but stays uninitialized and cannot start.
                    if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecorder.release();
                        continue;
                    }
                    config.selectedFrequency = frequency;
                    config.selectedBufferSize = actualBufferSize;
                    Log.d(TAG(), "configured audio recorder with buffer size " + actualBufferSize + ", sample frequency " + frequency + ", min buffer size was " + minBufferSize);
                    return audioRecorder;
                } catch (IllegalArgumentException e) {
                    Log.w(TAG(), "could not initialize audio recorder with sample frequency " + frequency);
                }
            }
        }
        Log.e(TAG(), "did not find any supported frequency, cannot configure audio recording");
        return null;
    }


    // internal / private methods
    private void reportError() {
        if (listener != null)
            listener.recordingIsNotSupported(this);
    }

    private void sendDataToListener() {
        if (listener != null) {
            listener.obtainedSpectrum(currentSpectrumData);
        }
        else {
            Log.w(TAG(), "not sending data to listener since listener=null!");
        }
    }

    /**
     * Returns the sample count read, or a negative AudioRecord error code.
     */
    private int readSomeAudioDataInitially() {
        int blockSize = config.selectedBufferSize;
        Log.d(TAG(), "recorded audio with frequency " + config.selectedFrequency + ", selected buffer size " + config.selectedBufferSize);

        short[] buffer = new short[blockSize];

        int bufferReadResult = audioRecorder.read(buffer, 0, blockSize);
        
        Log.d(TAG(), "read " + bufferReadResult + " audio samples initially");
        
        return bufferReadResult;
    }

    private void readAndProcessAudioData(boolean doTransform) {
        int blockSize = config.selectedBufferSize;
        short[] buffer = new short[blockSize];
        int bufferReadResult = audioRecorder.read(buffer, 0, blockSize);

        // A short read is treated like an error code; the block is dropped.
        if (bufferReadResult == android.media.AudioRecord.ERROR_BAD_VALUE || bufferReadResult == android.media.AudioRecord.ERROR_INVALID_OPERATION || bufferReadResult < blockSize) {
            Log.e(TAG(), "cannot read audio buffer due to an error, bytes read: " + bufferReadResult);
            // Errors are reported only while recording, not during shutdown.
            if (isRecordingNow)
                reportError();
            return;
        }

        if (doTransform) {
            double[] toTransform = new double[blockSize];
            int n, i;
            for (i = 0; i < blockSize; i++) {
                n = buffer[i];
                // normalize 16 bit samples to [-1, 1)
                toTransform[i] = n / 32768.0;
            }
            // ft transforms in place; toTransform holds the spectrum afterwards.
            transformer.ft(toTransform);

            // A new array every time, so an array already handed to the listener is never written
            // again.
            currentSpectrumData.currentSpectrum = toTransform;
        }
    }
}
