/*
 * Turns FFT spectra of microphone samples into A-weighted levels for 24 one-third-octave bands and
 * keeps running results for one measurement. resetAllData must run first: it zeroes every sum and
 * the spectrum count, and the next assimilateNewDataFromRawFFT uses that count to seed the maxima.
 * Each spectrum passed in updates the current levels, the maxima and the energy sums, and the mean
 * levels are recomputed from those sums at once. assignModelDataToMeasurement then copies the
 * means, maxima and duration into a Measurement_measurement as formatted strings.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

/**
 * One measurement's A-weighted one-third-octave levels: the latest spectrum's levels, their energy
 * mean since the last reset and the maxima.
 */
public class SingleMeasurement {

	/**
	 * Band centres in Hz, in the order of the graph's bars, the measurement page and the PDF table.
	 */
	public static final double[] frequencyValues = new double[] {
		50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
		800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000 };

	/**
	 * Level in dB of a signal whose mean square is digital full scale (1.0).
	 */
	private static final double dBAtDigitalFullScale = 120.0;
	// A band reaches from its centre divided by this to its centre times this.
	private static final double bandEdgeFactor = Math.pow(2, 1.0 / 6);
	// Mean squares below this count as this, so silence gives a finite level.
	private static final double minimalMeanSquare = 1e-12;

	/**
	 * Levels of the latest spectrum only, overwritten by every call; tmpCurrentAmplitudeDBValue is
	 * their energy sum in dB.
	 */
	public double[] currentSpectrumDBValues = new double[frequencyValues.length];
	public double tmpCurrentAmplitudeDBValue;
	/**
	 * Energy means over all spectra since the reset, not means of levels: levels of 60 and 70 dB
	 * average to about 67.4 dB.
	 */
	public double[] finalSpectrumDBValues = new double[frequencyValues.length];
	public double finalAmplitudeDBValue;
	/**
	 * Highest level per band since the reset; the first spectrum after a reset sets these
	 * outright, so a zeroed maximum never survives.
	 */
	public double[] maxSpectrumDBValues = new double[frequencyValues.length];
	public double maxAmplitudeDBValue;
	public String durationOfMeasurement;

	/**
	 * Linear energies, 10^(level/10), summed per band and over all bands; divided by
	 * numberOfSpectra they give the final values.
	 */
	private double[] summedBandEnergies = new double[frequencyValues.length];
	private double summedTotalEnergy;
	private int numberOfSpectra;

	/**
	 * Must run before a measurement's first spectrum; setting numberOfSpectra to 0 makes the next
	 * spectrum replace the maxima instead of comparing them with the zeros.
	 */
	public void resetAllData() {
		for (int i = 0; i < frequencyValues.length; i++) {
			currentSpectrumDBValues[i] = 0;
			finalSpectrumDBValues[i] = 0;
			maxSpectrumDBValues[i] = 0;
			summedBandEnergies[i] = 0;
		}
		tmpCurrentAmplitudeDBValue = 0;
		finalAmplitudeDBValue = 0;
		maxAmplitudeDBValue = 0;
		summedTotalEnergy = 0;
		numberOfSpectra = 0;
		durationOfMeasurement = "00 : 00";
	}

	/**
	 * A-weighting in dB at frequency f (IEC 61672).
	 */
	private static double aWeighting(double f) {
		// The ratio falls away below about 1 kHz and above about 6 kHz; the +2.0 brings 1 kHz out
		// at about 0 dB, and 50 Hz comes out at about -30 dB.
		double f2 = f * f;
		double ra = 12194.0 * 12194.0 * f2 * f2
				/ ((f2 + 20.6 * 20.6) * Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12194.0 * 12194.0));
		return 20 * Math.log10(ra) + 2.0;
	}

	/**
	 * Inverse of Math.pow(10, level / 10); zero energy would give negative infinity, which is why
	 * band mean squares are floored before this call.
	 */
	private static double energyToDB(double energy) {
		return 10 * Math.log10(energy);
	}

	/**
	 * Takes a spectrum in FFTPACK's real layout (x[0] the sum, then real and imaginary parts of
	 * bins 1, 2, ... in pairs) of samples scaled to [-1, 1).
	 */
	public void assimilateNewDataFromRawFFT(AudioSpectrumData data) {
		double[] x = data.currentSpectrum;
		int n = x.length;
		double[] bandMeanSquares = new double[frequencyValues.length];
		// Bin k holds frequency k * sampleFrequency / n; with n = 4096 at 44100 Hz, bin 93 is
		// about 1001 Hz. For even n the last bin, k = n/2, is the Nyquist bin, which has no
		// imaginary part and no mirror.
		for (int k = 1; 2 * k <= n; k++) {
			double re = x[2 * k - 1];
			double im = (2 * k < n) ? x[2 * k] : 0;
			// one-sided: a bin below n/2 carries the power of its mirror bin too
			double meanSquare = (2 * k < n ? 2 : 1) * (re * re + im * im) / ((double) n * n);
			double frequency = k * data.sampleFrequency / n;
			for (int i = 0; i < frequencyValues.length; i++) {
				// Nominal centres make neighbouring ranges overlap slightly (80 Hz reaches 89.8,
				// 100 Hz starts at 89.1) or leave tiny gaps; the break gives an overlapping bin to
				// the lower band, and bins outside every range, below 44.5 Hz or from 11.2 kHz up,
				// are dropped.
				if (frequency >= frequencyValues[i] / bandEdgeFactor && frequency < frequencyValues[i] * bandEdgeFactor) {
					bandMeanSquares[i] += meanSquare;
					break;
				}
			}
		}

		double totalEnergy = 0;
		for (int i = 0; i < frequencyValues.length; i++) {
			// A mean square of 0.5 gives -3.0 + 120 = 117.0 dB before weighting; an empty band is
			// floored to 1e-12, so -120 + 120 = 0 dB, and its level is just the band's A-weighting
			// value.
			double level = energyToDB(Math.max(bandMeanSquares[i], minimalMeanSquare)) + dBAtDigitalFullScale + aWeighting(frequencyValues[i]);
			double energy = Math.pow(10, level / 10);
			totalEnergy += energy;
			summedBandEnergies[i] += energy;
			currentSpectrumDBValues[i] = level;
			maxSpectrumDBValues[i] = (numberOfSpectra == 0) ? level : Math.max(maxSpectrumDBValues[i], level);
		}
		// The overall level is the energy sum of the weighted bands, so it is never below the
		// loudest band.
		tmpCurrentAmplitudeDBValue = energyToDB(totalEnergy);
		maxAmplitudeDBValue = (numberOfSpectra == 0) ? tmpCurrentAmplitudeDBValue : Math.max(maxAmplitudeDBValue, tmpCurrentAmplitudeDBValue);
		summedTotalEnergy += totalEnergy;
		// Incremented after the maxima, so the == 0 tests above mark the first spectrum since a
		// reset, and before the means, which divide by it.
		numberOfSpectra++;

		for (int i = 0; i < frequencyValues.length; i++) {
			finalSpectrumDBValues[i] = energyToDB(summedBandEnergies[i] / numberOfSpectra);
		}
		finalAmplitudeDBValue = energyToDB(summedTotalEnergy / numberOfSpectra);
	}

	/**
	 * Writes the mean levels, maxima and duration into the measurement, with one data element per
	 * band in band order.
	 */
	public void assignModelDataToMeasurement(Measurement_measurement measurement) {
		measurement.v_dba = String.format("%.1f", finalAmplitudeDBValue);
		measurement.v_maxdba = String.format("%.1f", maxAmplitudeDBValue);
		measurement.v_duration = durationOfMeasurement;
		for (int i = 0; i < frequencyValues.length; i++) {
			Measurement_data data = new Measurement_data();
			data.v_freq = String.format("%.0f", frequencyValues[i]);
			data.v_dba = String.format("%.1f", finalSpectrumDBValues[i]);
			data.v_maxdba = String.format("%.1f", maxSpectrumDBValues[i]);
			// Appends without clearing _NMXArray, so a second call on the same measurement adds
			// another 24 entries.
			measurement._NMXArray.add(data);
		}
	}
}
