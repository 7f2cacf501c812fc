/*
 * Drives the batch-management screen under Robolectric. AppDriver builds a batch with
 * measurements, each test acts on the screen, and then it checks the views and also what was
 * stored, either in files or through a fresh ListOfBatchesModel. Setup makes the simulated
 * microphone hear a 1000 Hz tone before every test. Teardown drops singletons, the audio source
 * and debug mode, so state kept in KWApp's flow models never reaches the next test. The helpers
 * look up models in KWApp.getFlowModels() by screen TAG. After any click that posts work, they
 * idle the main looper so dialogs and views settle before the assertions run.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ManageBatchTest {

    /**
     * Runs before each test, so every measurement AppDriver records hears the same 1000 Hz sine at
     * amplitude 0.1 and yields predictable spectra.
     */
    @Before
    public void tone() {
        AppDriver.microphoneHears(1000, 0.1);
    }

    /**
     * All three resets are needed: singletons hold the flow models, the shadow audio source would
     * keep feeding later tests, and debug mode is a static flag that one test switches on.
     */
    @After
    public void forgetSingletons() {
        SingletonFactory.deleteAllSingletons();
        ShadowAudioRecord.clearSource();
        KWApp.haveDebugMode = false;
    }

    /**
     * Returns the live batch-list model shared by the screens, unlike the new
     * ListOfBatchesModel(manageBatch) instances the tests build to see what was stored.
     */
    private static ListOfBatchesModel listModel() {
        return (ListOfBatchesModel) KWApp.getFlowModels().models.get(ListOfBatches.TAG());
    }

    /**
     * The batch the ManageBatch screen works on, read from its activity model rather than from the
     * views.
     */
    private static ListBatches_batch currentBatch() {
        return ((ManageBatchActivityModel) KWApp.getFlowModels().models.get(ManageBatch.TAG())).currentBatch;
    }

    /**
     * The id found by position is also the base name of the measurement's .xml, .png and
     * .for_pdf.png files.
     */
    private static String measurementId(ListBatches_batch batch, int number) {
        return ((ListBatches_measurement) batch._NMXArray.get(number)).v_id;
    }

    /**
     * Clicks a dialog button and then drains the main looper, so that work the click posts
     * (finishing the activity, rebuilding pages) has run before the caller asserts.
     */
    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the view of the page the pager shows for an index. It jumps without animation, lets
     * layout run, then picks the child whose left edge equals the pager's scroll offset. For
     * example, with pages 1080 px wide, page 1 has left 1080 and is chosen when scrollX is 1080.
     */
    private static View page(ManageBatch manageBatch, int number) {
        ViewPager pager = (ViewPager) manageBatch.findViewById(R.id.vp_graphs);
        pager.setCurrentItem(number, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Decor children stay fixed and would not scroll with the pages, so only non-decor
            // children are matched by position.
            if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor == false
                    && child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        // Reached when no page child lines up with the scroll position after layout.
        throw new AssertionError("no page " + number);
    }

    /**
     * Waits up to 60 seconds for the export task kept in the screen's private pdfTask field, then
     * idles the looper. That lets the task's completion, which AsyncTask runs on the main thread,
     * update the progress bar and start its intents.
     */
    private static void finishTask(ManageBatch manageBatch) throws Exception {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(manageBatch, "pdfTask");
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With two measurements the name field shows the last one. Concluding with edited texts
     * finishes the screen, writes the batch name into the batch list and writes the measurement
     * name into the second measurement's own XML file.
     */
    @Test
    public void namesAndGraphPagesAreShownAndRenamingIsSaved() {
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(2);
        ListBatches_batch batch = currentBatch();
        EditText batchName = (EditText) manageBatch.findViewById(R.id.et_batch_name);
        EditText measurementName = (EditText) manageBatch.findViewById(R.id.et_measurement_name);
        // Default names are the resource text plus a number counting from 1.
        assertEquals(manageBatch.getString(R.string.measurement_batch) + " 1", batchName.getText().toString());
        assertEquals(manageBatch.getString(R.string.measurement) + " 2", measurementName.getText().toString());
        assertEquals(2, ((ViewPager) manageBatch.findViewById(R.id.vp_graphs)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) manageBatch.findViewById(R.id.ll_manage_batch_navigation_points)).getChildCount());
        assertTrue(manageBatch.findViewById(R.id.et_batch_name).isFocusable());

        batchName.setText("Heizungskeller");
        measurementName.setText("Brenner an");
        // Concluding is what stores the edited names. The checks below read them back from
        // storage, not from the views.
        manageBatch.concludeTestSeriesClicked(null);
        assertTrue(manageBatch.isFinishing());

        ListBatches_batch reread = (ListBatches_batch) new ListOfBatchesModel(manageBatch).listOfBatches._NMXArray.get(0);
        assertEquals("Heizungskeller", reread.v_name);
        Measurement_measurement second = (Measurement_measurement) Measurement_NMXparser.rootXMLElementFromParsingFile(
                Measurement_measurement.class, new File(manageBatch.getFilesDir(), measurementId(batch, 1) + ".xml"));
        assertEquals("Brenner an", second.v_name);
    }

    /**
     * Fills the batch up to ManageBatch.MaxNumberOfMeasurements, then expects one more add to show
     * a refusal dialog and to start no measuring activity.
     */
    @Test
    public void aThirteenthMeasurementIsRefused() {
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(1);
        // The loop starts at 1 because the batch already holds one measurement, so afterwards it
        // holds exactly MaxNumberOfMeasurements.
        for (int i = 1; i < ManageBatch.MaxNumberOfMeasurements; i++) {
            listModel().makeNewMeasurementAndAddToBatch(manageBatch, currentBatch());
        }
        manageBatch.addNewMeasurementClicked(null);
        assertEquals(manageBatch.getString(R.string.too_many_measurements),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(manageBatch).getNextStartedActivity());
    }

    /**
     * Each delete asks for confirmation first. With two measurements, only that measurement and
     * its files go. Deleting the last one asks a different question, about the batch, then removes
     * the whole batch and finishes the screen.
     */
    @Test
    public void deletingAsksAndTheLastMeasurementTakesTheBatchAlong() {
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(2);
        ListBatches_batch batch = currentBatch();
        String first = measurementId(batch, 0);
        File files = manageBatch.getFilesDir();

        View firstPage = page(manageBatch, 0);
        firstPage.findViewById(R.id.b_in_graph_scroller_delete_measurement).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(manageBatch.getString(R.string.confirm_delete_measurement_title), shadowOf(dialog).getTitle().toString());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // The in-memory batch shrinks as soon as the confirm click has been handled.
        assertEquals(1, batch._NMXArray.size());
        // the deleted measurement's page, graph and delete button go with it
        assertNotSame(firstPage, page(manageBatch, 0));
        // Every file named after the deleted id must be gone: the data and both graph images.
        for (String suffix : new String[] {".xml", ".png", ".for_pdf.png"}) {
            assertFalse(suffix, new File(files, first + suffix).exists());
        }
        // Re-reading the list shows the removal was stored, not only made in memory.
        assertEquals(1, ((ListBatches_batch) new ListOfBatchesModel(manageBatch).listOfBatches._NMXArray.get(0))._NMXArray.size());

        // After the first deletion, the remaining measurement sits at index 0.
        String last = measurementId(batch, 0);
        page(manageBatch, 0).findViewById(R.id.b_in_graph_scroller_delete_measurement).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(manageBatch.getString(R.string.confirm_delete_batch_title), shadowOf(dialog).getTitle().toString());
        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(manageBatch.isFinishing());
        assertFalse(new File(files, last + ".xml").exists());
        assertEquals(0, new ListOfBatchesModel(manageBatch).listOfBatches._NMXArray.size());
    }

    /**
     * Tapping a graph opens the static info screen with an HTML table built from the measurement.
     * The table names the measurement, includes the 1000 Hz band and has one row per frequency
     * band.
     */
    @Test
    public void tappingAGraphShowsTheMeasurementPage() {
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(1);
        page(manageBatch, 0).findViewById(R.id.iv_single_graph).performClick();
        ShowStaticInfo info = AppDriver.next(manageBatch, ShowStaticInfo.class);
        String html = shadowOf((WebView) info.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(manageBatch.getString(R.string.measurement) + " 1"));
        assertTrue(html.contains("1000 Hz</td>"));
        // Splitting on "<tr>" gives one piece before the first row plus one per row, so
        // subtracting 2 means the table has one <tr> more than there are bands. For example, 3
        // bands give 4 rows, 5 pieces, and 5 - 2 = 3.
        assertEquals(SingleMeasurement.frequencyValues.length, html.split("<tr>").length - 2);
        assertFalse(html.contains("table_data="));
        assertEquals(View.VISIBLE, info.findViewById(R.id.kw_logo).getVisibility());
    }

    /**
     * The email export runs as a background task behind a wait box. When it ends, progress reads
     * 100, and a chooser wrapping a SEND_MULTIPLE intent is started with subject, body and two
     * attachments.
     */
    @Test
    public void sendingByEmailMakesCsvAndPdfAndOffersBoth() throws Exception {
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(2);
        manageBatch.sendEmailClicked(null);
        // The wait box is already visible before the task is awaited.
        assertEquals(View.VISIBLE, manageBatch.findViewById(R.id.fl_wait_box).getVisibility());
        finishTask(manageBatch);
        assertEquals(100, ((ProgressBar) manageBatch.findViewById(R.id.progressBar)).getProgress());

        Intent chooser = shadowOf(manageBatch).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        String batchName = manageBatch.getString(R.string.measurement_batch) + " 1";
        assertEquals(String.format(manageBatch.getString(R.string.email_subject), batchName), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(batchName));
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Attachment order is fixed: index 0 is the CSV and index 1 the PDF, both in the app's
        // external directory.
        File csv = new File(files.get(0).getPath());
        File pdf = new File(files.get(1).getPath());
        assertEquals("Messreihe_1.csv", csv.getName());
        assertEquals(KWApp.makeExternalDir(manageBatch), csv.getParentFile());
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).startsWith(
                manageBatch.getString(R.string.csv_session) + batchName));
        // Two measurements give a two-page PDF, while the debug test's single measurement gives
        // one page.
        assertEquals(2, ExportTest.pdfPages(pdf));
    }

    /**
     * A directory standing at the PDF's path makes writing the PDF fail. The task then returns
     * Boolean.FALSE instead of throwing from get.
     */
    @Test
    public void anExportWhosePdfCannotBeCreatedEndsAsAFailure() throws Exception {
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(1);
        // a folder that holds a file stands where the PDF should go
        File blocker = new File(KWApp.makeExternalDir(manageBatch), "Messreihe_1.pdf");
        blocker.mkdirs();
        new File(blocker, "in_the_way").createNewFile();
        manageBatch.sendEmailClicked(null);
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(manageBatch, "pdfTask");
        // The task is read directly instead of through finishTask, because only its result matters
        // here.
        assertEquals(Boolean.FALSE, task.get(60, TimeUnit.SECONDS));
    }

    /**
     * The static debug flag must be set before the screen is built for the debug button to show.
     * The debug export uses the fixed names debug_data.pdf and debug_data.csv and opens the PDF
     * with a VIEW intent, and a second debug action opens the measurement info screen.
     */
    @Test
    public void debugBuildShowsThePdfAndTheMeasurement() throws Exception {
        KWApp.haveDebugMode = true;
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(1);
        assertEquals(View.VISIBLE, manageBatch.findViewById(R.id.debug_button_show_pdf).getVisibility());
        manageBatch.debugShowPDF(null);
        finishTask(manageBatch);
        // The VIEW intent is looked up on the application rather than on the activity, because
        // that is where it is started.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals(new File(KWApp.makeExternalDir(manageBatch), "debug_data.pdf"), pdf);
        assertEquals(1, ExportTest.pdfPages(pdf));
        assertTrue(new File(pdf.getParentFile(), "debug_data.csv").exists());

        manageBatch.debugShowCurrentMeasurement(null);
        AppDriver.next(manageBatch, ShowStaticInfo.class);
    }
}
