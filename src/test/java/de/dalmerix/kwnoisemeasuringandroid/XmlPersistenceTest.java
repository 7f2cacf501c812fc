/*
 * Checks that the app's XML model objects come back unchanged after being written out and parsed
 * again by NMXMLParser. It runs under Robolectric so that a real application Context and files
 * directory exist. One test builds a batch list through the ListOfBatchesModel found among KWApp's
 * flow models, saves it and parses the file. Another dumps a hand-made measurement to text and
 * parses it from a stream. A nested subclass covers element text and a renamed attribute, and the
 * last test covers inputs that cannot be opened.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.next.util.NMXMLParser;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_list;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Batch lists and measurements written and read back as the app stores them. */
@RunWith(RobolectricTestRunner.class)
public class XmlPersistenceTest {

    /**
     * Runs after every test so singletons made in one test do not carry over; the first test's
     * size and index checks hold only if the batch list starts empty.
     */
    @After
    public void forgetSingletons() {
        SingletonFactory.deleteAllSingletons();
    }

    @Test
    public void aBatchListRoundTripsThroughItsFile() {
        Context context = RuntimeEnvironment.getApplication();
        ListOfBatchesModel model = (ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
        ListBatches_batch first = model.makeNewBatchAndAddToList(context);
        // The name holds the XML special characters <, &, > and a double quote, so the exact
        // comparison below fails unless they are escaped on writing and restored on reading.
        first.v_name = "Flur <2> & Raum \"B\"";
        model.makeNewMeasurementAndAddToBatch(context, first);
        ListBatches_batch second = model.makeNewBatchAndAddToList(context);
        model.makeNewMeasurementAndAddToBatch(context, second);
        model.makeNewMeasurementAndAddToBatch(context, second);
        // The parse below opens list_of_batches.xml in the files directory, so the test passes
        // only if saveData writes the model's list to that file.
        ListOfBatchesModel.saveData(context);

        ListBatches_list read = (ListBatches_list) NMXMLParser.rootXMLElementFromParsingFile(ListBatches_list.class,
                new File(context.getFilesDir(), "list_of_batches.xml"));
        assertEquals(2, read._NMXArray.size());
        ListBatches_batch readFirst = (ListBatches_batch) read._NMXArray.get(0);
        ListBatches_batch readSecond = (ListBatches_batch) read._NMXArray.get(1);
        assertEquals(first.v_id, readFirst.v_id);
        assertEquals(first.v_date, readFirst.v_date);
        assertEquals("1", readFirst.v_number);
        assertEquals(first.v_name, readFirst.v_name);
        // The second batch's name was never set and must come back null, not as an empty string.
        assertNull(readSecond.v_name);
        assertEquals(2, readSecond._NMXArray.size());
        ListBatches_measurement measurement = (ListBatches_measurement) readSecond._NMXArray.get(1);
        assertEquals(((ListBatches_measurement) second._NMXArray.get(1)).v_id, measurement.v_id);
        // The parsed batch must index each measurement by v_id in _NMXDict as the very same object
        // held in _NMXArray, not as a copy.
        assertSame(measurement, readSecond._NMXDict.get(measurement.v_id));
        assertSame(readFirst, read._NMXDict.get(first.v_id));
        // Dumping the original and the parsed list must give identical text, which also catches
        // fields or ordering that the single checks above miss.
        assertEquals(NMXMLParser.dumpXMLTextForElement(model.listOfBatches), NMXMLParser.dumpXMLTextForElement(read));
    }

    @Test
    public void aMeasurementRoundTripsThroughAStream() {
        Measurement_measurement measurement = new Measurement_measurement();
        measurement.v_id = "m-1";
        measurement.v_name = "Brenner an";
        measurement.v_dba = "61.5";
        measurement.v_maxdba = "70.2";
        measurement.v_duration = "01 : 02 : 05";
        for (String freq : new String[] {"50", "63"}) {
            Measurement_data data = new Measurement_data();
            data.v_freq = freq;
            data.v_dba = "-3.5";
            data.v_maxdba = "4.0";
            measurement._NMXArray.add(data);
        }
        // Nothing written by this save is read back; only the in-memory dump on the next line
        // feeds the round trip, so this call just has to complete without throwing.
        ListOfBatchesModel.saveMeasurement(RuntimeEnvironment.getApplication(), measurement);
        String xml = NMXMLParser.dumpXMLTextForElement(measurement);

        Measurement_measurement read = (Measurement_measurement) NMXMLParser.rootXMLElementFromParsingInputStream(
                Measurement_measurement.class, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(measurement.v_name, read.v_name);
        assertEquals("01 : 02 : 05", read.v_duration);
        assertEquals("70.2", read.v_maxdba);
        assertEquals(2, read._NMXArray.size());
        Measurement_data data = (Measurement_data) read._NMXArray.get(1);
        assertEquals("63", data.v_freq);
        assertEquals("-3.5", data.v_dba);
        assertEquals("4.0", data.v_maxdba);
        // Re-dumping the parsed measurement must reproduce the first dump exactly, including the
        // spaced duration and the negative decibel value kept as text.
        assertEquals(xml, NMXMLParser.dumpXMLTextForElement(read));
    }

    /** A list with text, and a flag whose attribute is read into a renamed boolean field. */
    public static class ListWithTextAndFlag extends ListBatches_list {
        /**
         * Receives the element's text content with entities decoded; the test reads "R&amp;D
         * &lt;1&gt;" into "R&D <1>".
         */
        public String _NMXText;
        public String flag;
        public boolean isFlagged;

        @Override
        @SuppressWarnings("unchecked")
        protected Pair<String, String>[] overriddenFields() {
            // Each pair names an XML attribute and the field that takes its value; here the
            // attribute flag is stored in isFlagged, and the test expects "YES" to become true.
            return new Pair[] {Pair.create("flag", "isFlagged")};
        }
    }

    private static ListWithTextAndFlag parseListWithTextAndFlag(String xml) {
        return (ListWithTextAndFlag) NMXMLParser.rootXMLElementFromParsingInputStream(
                ListWithTextAndFlag.class, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void textAndRenamedFlagsRoundTrip() {
        ListWithTextAndFlag read = parseListWithTextAndFlag("<list flag=\"YES\">R&amp;D &lt;1&gt;</list>");
        assertEquals("R&D <1>", read._NMXText);
        assertTrue(read.isFlagged);

        // Parsing the dump again checks the reverse mapping: isFlagged must be written under the
        // attribute name flag, in a form that reads back as true.
        ListWithTextAndFlag again = parseListWithTextAndFlag(NMXMLParser.dumpXMLTextForElement(read));
        assertEquals("R&D <1>", again._NMXText);
        assertTrue(again.isFlagged);
    }

    @Test
    public void whatCannotBeOpenedGivesNoElement() {
        Context context = RuntimeEnvironment.getApplication();
        // A missing asset and a missing file must both give null rather than an exception.
        assertNull(NMXMLParser.rootXMLElementFromParsingAssetName(Measurement_measurement.class, context, "no_such.xml"));
        assertNull(NMXMLParser.rootXMLElementFromParsingFile(ListBatches_list.class, new File(context.getFilesDir(), "no_such.xml")));
    }
}
