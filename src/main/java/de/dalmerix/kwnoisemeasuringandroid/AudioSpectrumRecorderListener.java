/*
 * Callbacks through which an AudioSpectrumRecorder reports starting, stopping, failed reads while
 * recording, and each new spectrum.
 */
package de.dalmerix.kwnoisemeasuringandroid;

public interface AudioSpectrumRecorderListener {
    public void recordingDidStart(AudioSpectrumRecorder recorder);
    public void recordingDidStop(AudioSpectrumRecorder recorder);
    public void recordingIsNotSupported(AudioSpectrumRecorder recorder);
    public void obtainedSpectrum(AudioSpectrumData currentSpectrumData);
}
