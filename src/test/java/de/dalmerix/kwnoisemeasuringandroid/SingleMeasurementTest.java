/*
 * Feeds SingleMeasurement synthetic spectra and checks its decibel arithmetic. tone() builds a
 * sine of N samples at RATE and transforms it with RealDoubleFFT, and measuring() resets a fresh
 * measurement and takes in the spectra in order. The tests compare the results with hand-worked
 * values: the absolute level of a tone, the step for doubling amplitude, energy averaging over
 * spectra while the maxima are kept, the strings written into a Measurement_measurement, and a
 * full reset.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.uol.aig.fftpack.RealDoubleFFT;

import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import org.junit.Test;

/** SingleMeasurement's rules on spectra made as AudioSpectrumRecorder makes them. */
public class SingleMeasurementTest {

    /**
     * FFT length. 8192 samples at 44100 Hz span about 0.186 s and give bins about 5.4 Hz wide.
     */
    private static final int N = 8192;
    private static final double RATE = 44100;
    /**
     * Index of the 1000 Hz band in SingleMeasurement.frequencyValues, which the saved band's
     * "1000" frequency confirms below.
     */
    private static final int BAND_1000 = 13;

    /** The spectrum of a sine of the given frequency and amplitude (1.0 is full scale). */
    private static AudioSpectrumData tone(double frequency, double amplitude) {
        // samples[i] = amplitude * sin(2 * pi * f * i / RATE). At f = 1000 one period spans 44.1
        // samples.
        double[] samples = new double[N];
        for (int i = 0; i < N; i++) {
            samples[i] = amplitude * Math.sin(2 * Math.PI * frequency * i / RATE);
        }
        // ft overwrites the array in place, so samples holds the spectrum from here on.
        new RealDoubleFFT(N).ft(samples);
        AudioSpectrumData data = new AudioSpectrumData();
        data.currentSpectrum = samples;
        data.sampleFrequency = RATE;
        return data;
    }

    /**
     * resetAllData puts a fresh measurement into its starting state. Each spectrum then updates
     * the current, mean and maximum levels in turn.
     */
    private static SingleMeasurement measuring(AudioSpectrumData... spectra) {
        SingleMeasurement measurement = new SingleMeasurement();
        measurement.resetAllData();
        for (AudioSpectrumData spectrum : spectra) {
            measurement.assimilateNewDataFromRawFFT(spectrum);
        }
        return measurement;
    }

    @Test
    public void aToneLeadsInItsBandAndSetsTheTotal() {
        // A pure tone must stand out in its own band by more than 20 dB over every other band.
        SingleMeasurement measurement = measuring(tone(1000, 0.1));
        for (int i = 0; i < SingleMeasurement.frequencyValues.length; i++) {
            if (i != BAND_1000) {
                assertTrue(measurement.currentSpectrumDBValues[i] < measurement.currentSpectrumDBValues[BAND_1000] - 20);
            }
        }
        // a sine of amplitude 0.1 has a mean square of 0.005 (-23 dB below full scale); A-weighting is 0 dB at 1 kHz
        assertEquals(120 - 23.0, measurement.currentSpectrumDBValues[BAND_1000], 0.5);
        // With energy in only one band, the total equals that band's level within 0.1 dB.
        assertEquals(measurement.currentSpectrumDBValues[BAND_1000], measurement.tmpCurrentAmplitudeDBValue, 0.1);
        // A-weighting takes about 30 dB off in the 50 Hz band
        assertEquals(measurement.currentSpectrumDBValues[BAND_1000] - 30.2, measuring(tone(50, 0.1)).currentSpectrumDBValues[0], 1.0);
    }

    @Test
    public void twiceTheAmplitudeGivesSixDecibelsMore() {
        // Doubling the amplitude quadruples the energy, so the total rises by 10 * log10(4) = 20 *
        // log10(2), about 6.02 dB.
        double once = measuring(tone(2000, 0.05)).tmpCurrentAmplitudeDBValue;
        double twice = measuring(tone(2000, 0.1)).tmpCurrentAmplitudeDBValue;
        assertEquals(6.02, twice - once, 0.05);
    }

    @Test
    public void theMeanIsOfEnergiesAndTheMaximaAreKept() {
        // The second spectrum is 20 dB quieter, a hundredth of the energy, so the mean energy is
        // (1 + 0.01) / 2 = 0.505 of the loud one's.
        SingleMeasurement measurement = measuring(tone(1000, 0.1), tone(1000, 0.01));
        double loud = measuring(tone(1000, 0.1)).tmpCurrentAmplitudeDBValue;
        // The current value follows only the latest spectrum, so it matches the quiet tone
        // measured alone.
        assertEquals(measuring(tone(1000, 0.01)).tmpCurrentAmplitudeDBValue, measurement.tmpCurrentAmplitudeDBValue, 1e-9);
        // the energy mean of two spectra 20 dB apart lies 2.6 dB below the louder
        assertEquals(loud + 10 * Math.log10(0.505), measurement.finalAmplitudeDBValue, 0.05);
        assertEquals(loud, measurement.maxAmplitudeDBValue, 1e-9);
        assertEquals(loud, measurement.maxSpectrumDBValues[BAND_1000], 0.1);

        // The duration is a preformatted string copied through unchanged.
        measurement.durationOfMeasurement = "00 : 02";
        Measurement_measurement saved = new Measurement_measurement();
        measurement.assignModelDataToMeasurement(saved);
        // Levels are written with one decimal through String.format's default locale, so the
        // expected strings are formatted the same way.
        assertEquals(String.format("%.1f", measurement.finalAmplitudeDBValue), saved.v_dba);
        assertEquals(String.format("%.1f", loud), saved.v_maxdba);
        assertEquals("00 : 02", saved.v_duration);
        assertEquals(SingleMeasurement.frequencyValues.length, saved._NMXArray.size());
        Measurement_data band = (Measurement_data) saved._NMXArray.get(BAND_1000);
        assertEquals("1000", band.v_freq);
        assertEquals(String.format("%.1f", measurement.finalSpectrumDBValues[BAND_1000]), band.v_dba);
        assertEquals(String.format("%.1f", measurement.maxSpectrumDBValues[BAND_1000]), band.v_maxdba);
    }

    /**
     * After a reset, the levels and duration are zero, and new data is averaged as if it were the
     * first spectrum. Nothing from before the reset counts.
     */
    @Test
    public void resetClearsEverything() {
        SingleMeasurement measurement = measuring(tone(1000, 0.1));
        measurement.durationOfMeasurement = "00 : 05";
        measurement.resetAllData();
        assertEquals(0, measurement.finalAmplitudeDBValue, 0);
        assertEquals(0, measurement.maxAmplitudeDBValue, 0);
        assertEquals(0, measurement.currentSpectrumDBValues[BAND_1000], 0);
        assertEquals("00 : 00", measurement.durationOfMeasurement);
        measurement.assimilateNewDataFromRawFFT(tone(1000, 0.01));
        assertEquals(measuring(tone(1000, 0.01)).finalAmplitudeDBValue, measurement.finalAmplitudeDBValue, 1e-9);
    }
}
