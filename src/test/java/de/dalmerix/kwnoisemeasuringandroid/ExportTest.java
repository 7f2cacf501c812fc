/*
 * Tests ActivityFlowAndModels.makeCSVandPDF on a batch built directly through ListOfBatchesModel,
 * holding two saved measurements whose band values are given as text. The whole CSV text is
 * compared; for the PDF, only a complete file with one page per measurement is checked.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The CSV and PDF export of a batch, from measurement files with known values. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @After
    public void forgetSingletons() {
        SingletonFactory.deleteAllSingletons();
    }

    /** Number of pages in a PDF file. */
    static int pdfPages(File pdf) throws Exception {
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-") && text.trim().endsWith("%%EOF"));
        Matcher pages = Pattern.compile("/Type\\s*/Page\\b(?!s)").matcher(text);
        int count = 0;
        while (pages.find()) count++;
        return count;
    }

    /**
     * Each band is "freq;LAm;LAmax", for example "1000;60.1;63.5", and one with fewer than three
     * parts throws ArrayIndexOutOfBoundsException. Every measurement gets the same overall 61.5,
     * and saveMeasurement writes it before the export.
     */
    private static void addMeasurement(Activity activity, ListBatches_batch batch, String name, String... bands) {
        ListOfBatchesModel model = (ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
        Measurement_measurement measurement = model.makeNewMeasurementAndAddToBatch(activity, batch);
        measurement.v_name = name;
        measurement.v_dba = "61.5";
        measurement.v_duration = "00 : 10";
        for (String band : bands) {
            String[] values = band.split(";");
            Measurement_data data = new Measurement_data();
            data.v_freq = values[0];
            data.v_dba = values[1];
            data.v_maxdba = values[2];
            measurement._NMXArray.add(data);
        }
        ListOfBatchesModel.saveMeasurement(activity, measurement);
    }

    @Test
    public void csvAndPdfHoldEachMeasurement() throws Exception {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListOfBatchesModel model = (ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
        ListBatches_batch batch = model.makeNewBatchAndAddToList(activity);
        batch.v_name = "Keller";
        addMeasurement(activity, batch, "Brenner an", "50;40.2;44.0", "1000;60.1;63.5");
        addMeasurement(activity, batch, "Brenner aus", "50;30.0;31.0", "1000;35.5;36.0");
        File csv = new File(activity.getCacheDir(), "k.csv");
        File pdf = new File(activity.getCacheDir(), "k.pdf");

        // The last argument is null; the call must still succeed and return true.
        assertTrue(ActivityFlowAndModels.makeCSVandPDF(activity, batch, csv, pdf, null));

        String head = "Frequenz (Hz);LAm dB(A);LAmax dB(A)\n";
        // The batch name line and a blank line come first. Each measurement then has its name, the
        // column heads, one row per band in the order added, the overall LAm line and two blank
        // lines; LAmax appears only in the band rows.
        assertEquals("Messreihe;Keller\n\n"
                + "Messung;Brenner an\n" + head + "50;40.2;44.0\n1000;60.1;63.5\nLAm;61.5\n\n\n"
                + "Messung;Brenner aus\n" + head + "50;30.0;31.0\n1000;35.5;36.0\nLAm;61.5\n\n\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, pdfPages(pdf));
    }
}
