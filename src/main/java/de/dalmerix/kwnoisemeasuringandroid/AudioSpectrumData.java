package de.dalmerix.kwnoisemeasuringandroid;

/**
 * Holds a computed audio spectrum together with its sample frequency.
 */
public class AudioSpectrumData {
    // Sample frequency
    public double sampleFrequency;
    // Recorded and FFTed audio spectrum
    public double[] currentSpectrum;
}
