package de.dalmerix.kwnoisemeasuringandroid;

import android.media.AudioFormat;

/**
  * This class contains configuration information for
 * {@link AudioSpectrumRecorder}. You might wish to preset various properties of that
 * class to your liking.
  */
public class AudioSpectrumConfig {
	// Frequencies we support, in most to least preferrable decrease rating.
	public int[] supportedFrequencies = new int[] { 44100, 22050, 16000, 11025 };
	
	// Selected recording buffer size, or 0 for autoconfiguration
	public int selectedBufferSize = 0;
	
	// Selected sample frequency, or 0 for autoconfiguration
	public int selectedFrequency = 0;
	
	// Channel configuration
	public int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
	// Audio encoding - 16-bit PCM
	public int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	
	// Maximum desired recording buffer size
	public int maxDesiredBufferSize = 8192;
	
	// Desired sound data measurement interval, in seconds
	public double measurementInterval = 0.1;
}
