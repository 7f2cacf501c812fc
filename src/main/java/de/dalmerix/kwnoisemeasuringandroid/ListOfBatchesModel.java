/*
 * Keeps the in-memory list of measurement batches and stores it as an XML file in app-private
 * storage, with each measurement in its own XML file named after its id. The constructor loads the
 * list, or creates and saves an empty one when no file exists yet. New batches and measurements
 * get a random UUID id, the current long date and a display number. Only the constructor and
 * saveData write the list file, and only saveMeasurement writes a measurement file. The static
 * helpers reach the shared instance through the flow-model registry under the ListOfBatches tag,
 * build display names and the HTML report of one measurement, and delete batches and measurements
 * together with their files.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.util.Log;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_list;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

public class ListOfBatchesModel {
	
	/**
	 * The same file name is used for reading in the constructor and for writing in saveDataList,
	 * both in the app's private files directory.
	 */
	private static final String ListBatchesFilename = "list_of_batches.xml";

	public ListBatches_list            listOfBatches;
	
	public boolean isInEditMode;

	public ListOfBatchesModel(Context c) {
		ListBatches_NMXparser dummy_for_reference_list_batches = new ListBatches_NMXparser();
		Measurement_NMXparser dummy_for_reference_measurement  = new Measurement_NMXparser();
		
		try {
			// Only a missing file is handled here; the parser builds the whole list tree from the
			// stream.
			listOfBatches = (ListBatches_list) ListBatches_NMXparser.rootXMLElementFromParsingInputStream(ListBatches_list.class, c.openFileInput(ListOfBatchesModel.ListBatchesFilename));
		} catch (FileNotFoundException e2) {
			listOfBatches = new ListBatches_list();
			// Writes the empty list at once, so the file exists on the next start.
			saveDataList(c);
		}
	}
	
	public ListBatches_batch makeNewBatchAndAddToList(Context c) {
		// The number is one more than the highest number in the list, not from a stored counter.
		// With batches "1" and "3" the new one gets "4", so no two batches share a number.
		int batchCounter = 1;
		for (Object o_batch: listOfBatches._NMXArray) {
			String number = ((ListBatches_batch) o_batch).v_number;
			// A number that is not a decimal integer makes parseInt throw, and batches renamed by
			// the user have a null number and are skipped.
			if (number != null) batchCounter = Math.max(batchCounter, Integer.parseInt(number) + 1);
		}
		
		ListBatches_batch   batch = new ListBatches_batch();
		batch.v_id     = UUID.randomUUID().toString();
		batch.v_date   = getCurrentDateString(c);
		batch.v_number = String.format("%d", batchCounter);
		
		// The array keeps display order and the dictionary gives lookup by id, so both must always
		// be updated together.
		listOfBatches._NMXArray.add(batch);
		listOfBatches._NMXDict.put(batch.v_id, batch);
		
		return batch;
	}

	/**
	 * The counter is one plus the measurement count of all batches: batches holding 2 and 3
	 * measurements give "6". Only an id reference is added to the batch, the returned measurement
	 * is written by nobody here, and the list itself is not saved.
	 */
	public Measurement_measurement makeNewMeasurementAndAddToBatch(Context c, ListBatches_batch batch) {
		Measurement_measurement measurement = new Measurement_measurement();

		int measurementCounter = 1;
		for (Object o_batch: listOfBatches._NMXArray)
		{
			ListBatches_batch aBatch = (ListBatches_batch) o_batch;
			measurementCounter += aBatch._NMXArray.size();
		}
		
		measurement.v_id = UUID.randomUUID().toString();
		measurement.v_date = getCurrentDateString(c);
		measurement.v_number = String.format("%d", measurementCounter);

		ListBatches_measurement lbMeasurement = new ListBatches_measurement();
		lbMeasurement.v_id = measurement.v_id;
		batch._NMXArray.add(lbMeasurement);
		batch._NMXDict.put(lbMeasurement.v_id, lbMeasurement);
		
		return measurement;
	}

	/**
	 * Overwrites the file named after the measurement id plus ".xml"; write errors are only
	 * printed, so the caller cannot tell whether the file was written.
	 */
	public static void saveMeasurement(Context c, Measurement_measurement measurement) {
		String dataString = Measurement_NMXparser.dumpXMLTextForElement(measurement);
		Log.d(ListOfBatchesModel.TAG(), "about to save measurement data: " + dataString);
		try {
			FileOutputStream outstream = c.openFileOutput(measurement.v_id + ".xml", Context.MODE_PRIVATE);
			// getBytes uses the platform default charset.
			outstream.write(dataString.getBytes());
			outstream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats today with the device's long date format, so the text depends on the user's locale.
	 */
	public static String getCurrentDateString(Context c) {
		DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(c); 
		return dateFormat.format(new Date());		
	}

	private void saveDataList(Context c) {
		String dataString = ListBatches_NMXparser.dumpXMLTextForElement(listOfBatches);
		Log.d(ListOfBatchesModel.TAG(), "about to save list, having " + listOfBatches._NMXArray.size() + "batches, XML data: "+dataString);
		try {
			FileOutputStream outstream = c.openFileOutput(ListOfBatchesModel.ListBatchesFilename, Context.MODE_PRIVATE);
			outstream.write(dataString.getBytes());
			outstream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The shared model must already be registered under the ListOfBatches tag, or this call fails
	 * on null.
	 */
	public static void saveData(Context c) {
		final ListOfBatchesModel listOfBatchesModel =
				(ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
		listOfBatchesModel.saveDataList(c);
	}

	/**
	 * A user-given name wins over the number: with no name and number "4", the result is the
	 * localized batch label, a space and "4".
	 */
	public static String getNameOfBatch(Context c, ListBatches_batch batch) {
		if (batch.v_name != null) {
			return batch.v_name;
		} else if (batch.v_number != null) {
			return c.getString(R.string.measurement_batch) + " " + batch.v_number;
		} else {
			return "...???...";	
		} 
	}

	public static String getNameOfMeasurement(Context c, Measurement_measurement measurement) {
		if (measurement.v_name != null) {
			return measurement.v_name;
		} else if (measurement.v_number != null) {

			return c.getString(R.string.measurement) + " " + measurement.v_number;
		} else {
			return "...???...";	
		} 
	}

	/**
	 * Needs at least one data entry per value in SingleMeasurement.frequencyValues, in the same
	 * order, and a non-empty dB(A) text for each.
	 */
	public static String prepareHtmlStringForMeasurement(Context c, Measurement_measurement measurement) {
		String assetFileName = c.getString(R.string.html_for_measurement);
		String htmlString = KWApp.readAssetIntoString(c, assetFileName);
		String tableContent = "";
		for (int i=0; i<SingleMeasurement.frequencyValues.length; i++) {
			Measurement_data data = (Measurement_data) measurement._NMXArray.get(i);
			// A negative level is shown as zero, formatted with one decimal in the default locale.
			tableContent += "<tr>" +
				   "<td align=\"left\">" + data.v_freq + " Hz</td>\n"  +
				   "<td align=\"right\"> " + (String.valueOf(data.v_dba.charAt(0)).equals("-") ? String.format("%.1f", 0.0) : data.v_dba) + " dB(A)</td></tr>\n";
		}
		
		// Each marker text in the HTML template is replaced by its value, and every occurrence is
		// replaced.
		htmlString = htmlString.replace("measurement_name=", ListOfBatchesModel.getNameOfMeasurement(c, measurement));
		htmlString = htmlString.replace("total_lam=", measurement.v_dba + " dB(A)");
		htmlString = htmlString.replace("table_data=", tableContent);

		return htmlString;
	}

	public static String TAG() {
		return "ListOfBatchesModel";
	}
	
	/**
	 * Removes the data file and both graph images, then the list and dictionary entries.
	 * measurementNumber must be a valid index. The list is not saved here, and failed deletes are
	 * ignored.
	 */
	public static void deleteMeasurement(Context c, ListBatches_batch currentBatch, int measurementNumber) {
		if (currentBatch != null) {
			ListBatches_measurement lbMeasurement = (ListBatches_measurement) currentBatch._NMXArray.get(measurementNumber);
			File measurementXMLFile = new File(c.getFilesDir(), lbMeasurement.v_id + ".xml");
			measurementXMLFile.delete();
			File measurementPNGFile = new File(c.getFilesDir(), lbMeasurement.v_id + ".png");
			measurementPNGFile.delete();
			// Also removes the graph image made for the PDF, so three files go per measurement.
			new File(c.getFilesDir(), lbMeasurement.v_id + ".for_pdf.png").delete();
			// The data file is found through the array index, and the dictionary entry is then
			// removed by the same id.
			currentBatch._NMXArray.remove(measurementNumber);
			currentBatch._NMXDict.remove(lbMeasurement.v_id);
		}
	}

	/**
	 * The batch is found in the list by id, not by object identity. If it is not there, its
	 * measurements and files are still deleted but the list is unchanged, and nothing is saved
	 * here.
	 */
	public static void deleteBatch(Context c, ListBatches_batch currentBatch) {
		if (currentBatch != null) {
			final ListOfBatchesModel listOfBatchesModel = (ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
			int index = -1;
			for (int i=0; i<listOfBatchesModel.listOfBatches._NMXArray.size(); i++) {
				ListBatches_batch batch = (ListBatches_batch) listOfBatchesModel.listOfBatches._NMXArray.get(i);
				if (batch.v_id.equals(currentBatch.v_id)) {
					index = i;
					break;
				}
			}
			int numberOfMeasurements = currentBatch._NMXArray.size();
			// always delete the first one, the list shrinks with each deletion
			for (int i = 0; i<numberOfMeasurements; i++) {
				deleteMeasurement(c, currentBatch, 0);
			}
			if (index >= 0) {
				listOfBatchesModel.listOfBatches._NMXArray.remove(index);
				listOfBatchesModel.listOfBatches._NMXDict.remove(currentBatch.v_id);
			}
		}
	}

}
