/*
 * Tests the archive screen, ListOfBatches, opened from Home's archive button: the empty state, a
 * row for a batch made through the app, opening that batch read-only, and deleting it in edit
 * mode. Batches come from real measurements of a 500 Hz tone through AppDriver, so the saved files
 * and the list model are the ones the app writes. Each test ends by dropping the singletons and
 * the fake microphone, so the next one starts with fresh flow models.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Without this, the next test would reuse KWApp's flow models and keep the sine source
     * installed.
     */
    @After
    public void forgetSingletons() {
        SingletonFactory.deleteAllSingletons();
        ShadowAudioRecord.clearSource();
    }

    private static ListOfBatches openArchive() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_archive).performClick();
        return AppDriver.next(home, ListOfBatches.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Puts two measurements at amplitude 0.2 into a new batch and reads the batch from the
     * ManageBatch model before the series is concluded; the tests use it to compare the date and
     * measurement ids.
     */
    private static ListBatches_batch batchMadeThroughTheApp() {
        AppDriver.microphoneHears(500, 0.2);
        ManageBatch manageBatch = AppDriver.batchWithMeasurements(2);
        ListBatches_batch batch = ((ManageBatchActivityModel) KWApp.getFlowModels().models.get(ManageBatch.TAG())).currentBatch;
        manageBatch.concludeTestSeriesClicked(null);
        return batch;
    }

    @Test
    public void anEmptyArchiveSaysSo() {
        ListOfBatches archive = openArchive();
        // Child 1 of this flipper is the view for an empty archive; the same check follows the
        // deletion below.
        assertEquals(1, ((ViewFlipper) archive.findViewById(R.id.vf_edit_or_archive_empty)).getDisplayedChild());
    }

    @Test
    public void aRowOpensItsBatchInArchiveMode() {
        ListBatches_batch batch = batchMadeThroughTheApp();
        ListOfBatches archive = openArchive();
        ViewGroup rows = (ViewGroup) archive.findViewById(R.id.ll_list_of_batches);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        // The first batch is numbered 1 and the row counts its two measurements; the date must
        // equal the batch's stored v_date.
        assertEquals(archive.getString(R.string.measurement_batch) + " 1", text(row, R.id.tv_measurement_batch_name));
        assertEquals(archive.getString(R.string.measurements_colon) + " 2", text(row, R.id.tv_measurement_name));
        assertEquals(archive.getString(R.string.date_label) + " " + batch.v_date, text(row, R.id.tv_measurement_date));

        row.performClick();
        ManageBatch manageBatch = AppDriver.next(archive, ManageBatch.class);
        // In archive mode the name fields cannot take focus, the back button shows, and the button
        // flipper shows its child 1.
        assertFalse(manageBatch.findViewById(R.id.et_batch_name).isFocusable());
        assertFalse(manageBatch.findViewById(R.id.et_measurement_name).isFocusable());
        assertEquals(View.VISIBLE, manageBatch.findViewById(R.id.back_button).getVisibility());
        assertEquals(1, ((ViewFlipper) manageBatch.findViewById(R.id.vf_manage_batch_buttons)).getDisplayedChild());
    }

    @Test
    public void editModeDeletesABatchForGood() {
        ListBatches_batch batch = batchMadeThroughTheApp();
        // This measurement's id names its file, id plus .xml in the app's files folder, which must
        // be gone after the deletion.
        String measurementId = ((ListBatches_measurement) batch._NMXArray.get(0)).v_id;
        ListOfBatches archive = openArchive();
        Button edit = (Button) archive.findViewById(R.id.button_edit);
        ViewGroup rows = (ViewGroup) archive.findViewById(R.id.ll_list_of_batches);

        edit.performClick();
        assertEquals(archive.getString(R.string.cancel), edit.getText().toString());
        // Edit mode switches each row's icon flipper to child 1 and relabels the button as cancel.
        assertEquals(1, ((ViewFlipper) rows.getChildAt(0).findViewById(R.id.vf_go_or_cross_icon)).getDisplayedChild());

        // In edit mode a row click asks for confirmation instead of opening the batch.
        rows.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(archive.getString(R.string.confirm_delete_batch_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the confirmation left queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rows.getChildCount());
        assertEquals(1, ((ViewFlipper) archive.findViewById(R.id.vf_edit_or_archive_empty)).getDisplayedChild());
        assertFalse(new File(archive.getFilesDir(), measurementId + ".xml").exists());
        // A freshly built ListOfBatchesModel must hold no batch either, so the removal reaches
        // beyond the rows on screen.
        assertEquals(0, new ListOfBatchesModel(archive).listOfBatches._NMXArray.size());

        // A second click leaves edit mode and restores the label.
        edit.performClick();
        assertEquals(archive.getString(R.string.edit), edit.getText().toString());
    }
}
