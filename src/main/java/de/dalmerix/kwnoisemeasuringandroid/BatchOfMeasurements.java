/*
 * Holds one group of measurements, named or numbered; each new batch starts with an empty list and
 * its creation time as the measurement date.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A batch of measurements.
 */
public class BatchOfMeasurements {
    public String batchName;
    public boolean batchIsNamed;
    public int batchNumberIfNotNamed;
    public Date dateMeasured;
    public List<SingleMeasurement> measurements;

    public BatchOfMeasurements() {
        measurements = new ArrayList<SingleMeasurement>();
        dateMeasured = new Date();
    }
}
