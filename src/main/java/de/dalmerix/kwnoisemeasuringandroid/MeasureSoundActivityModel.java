/*
 * Holds the measuring screen's state, kept in the flow models and shared across activity
 * instances.
 */
package de.dalmerix.kwnoisemeasuringandroid;

public class MeasureSoundActivityModel {
	public boolean measurementHasStarted = true;
	/**
	 * Each tick adds 1, and ticks keep reposting only while the value is above 0.
	 */
	public long durationCounter = -10;
	public SingleMeasurement currentSingleMeasurement = new SingleMeasurement();

	public MeasureSoundActivityModel() {
		super();
		currentSingleMeasurement.resetAllData();
	}
}
