/*
 * Holds the state ManageBatch keeps between instances: the open batch, its loaded measurement, the
 * index of the page being viewed and the archive-mode flag.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

public class ManageBatchActivityModel {
	
	public ListBatches_batch        currentBatch = null;
	public Measurement_measurement  currentMeasurement = null;
	public int                      currentlyViewingMeasurementNumber = 0;
	public boolean                  isInArchiveMode = false;

}
