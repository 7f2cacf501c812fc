/*
 * Screen listing stored measurement batches, with one inflated row per entry of the model's
 * _NMXArray. Its model is the ListOfBatchesModel that KWApp put under TAG() in the flow models, so
 * the edit flag lives in that shared model rather than in the activity. In normal mode, tapping a
 * row hands the batch to the flow model. In edit mode, tapping asks for confirmation and then
 * deletes the batch. refreshListOfBatches rebuilds every row on resume and after a delete, and
 * refreshDeleteIcons restyles the existing rows when edit mode toggles.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser;

public class ListOfBatches extends KWActivity {


    //region fields
    private ListOfBatchesModel model;
    private Button editButton;
    private ViewGroup listOfBatches;
    /**
     * Child 0 shows when there are batches, and child 1 when the list is empty.
     */
    private ViewFlipper editOrArchiveEmpty;
    //endregion

    public static String TAG() {
        // The key under which KWApp registers this screen's model.
        return "ListOfBatches";
    }

    //region onCreate and onResume
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_batches);

        // Fetched rather than created, so KWApp must have registered it under this tag. The cast
        // fails if another type is stored there.
        this.model = (ListOfBatchesModel) KWApp.getFlowModels().models.get(TAG());
        this.editButton = (Button)findViewById(R.id.button_edit);
        this.listOfBatches = (ViewGroup)findViewById(R.id.ll_list_of_batches);
        this.editOrArchiveEmpty = (ViewFlipper)findViewById(R.id.vf_edit_or_archive_empty);
    }

    //endregion

    //region clicking events

    public void clicked_edit_button(View v_unused) {
        // Toggling restyles the existing rows without rebuilding them.
        model.isInEditMode = !model.isInEditMode;
        refreshEditButton();
        refreshDeleteIcons();
    }

    private void refreshEditButton() {
        // In edit mode the button offers cancel, which toggles back.
        editButton.setText(model.isInEditMode ? R.string.cancel : R.string.edit);
    }

    private void listItemWasClicked(final int index) {

        // index is the position captured when the rows were built, so it must still match the
        // model's current order.
        final ListBatches_NMXparser.ListBatches_batch batch = (ListBatches_NMXparser.ListBatches_batch)model.listOfBatches._NMXArray.get(index);
        if (model.isInEditMode) {
            KWApp.showConfirmationDialog(this,R.string.confirm_delete_batch_title,R.string.confirm_delete_batch, new Runnable() {
                @Override
                public void run() {
                    // Removal shifts later indices down. Rebuilding the rows here keeps every
                    // captured itemIndex in step with _NMXArray. The batch's files go too, and the
                    // list is saved, so the deletion lasts.
                    ListOfBatchesModel.deleteBatch(ListOfBatches.this, batch);
                    ListOfBatchesModel.saveData(ListOfBatches.this);
                    refreshListOfBatches();
                }
            });
        } else {
            // Outside edit mode, the flow model takes over to open the chosen batch.
            KWApp.getFlowModels().requestToManageBatch(this,batch);
        }
    }

    private void refreshDeleteIcons() {
        for (int i=0;i<listOfBatches.getChildCount();i++) {
            ViewGroup v = (ViewGroup)listOfBatches.getChildAt(i);
            ViewFlipper vIcon = (ViewFlipper)v.findViewById(R.id.vf_go_or_cross_icon);
            // Child 1 shows in edit mode and child 0 otherwise. The three text views are marked
            // selected only in edit mode.
            vIcon.setDisplayedChild(model.isInEditMode ? 1 : 0);
            v.findViewById(R.id.tv_measurement_batch_name).setSelected(model.isInEditMode);
            v.findViewById(R.id.tv_measurement_name).setSelected(model.isInEditMode);
            v.findViewById(R.id.tv_measurement_date).setSelected(model.isInEditMode);
        }
    }

    //endregion

    @Override
    protected void onResume() {
        super.onResume();

        refreshListOfBatches();
    }

    private void refreshListOfBatches() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Old rows are removed first so that rebuilding never duplicates them.
        listOfBatches.removeAllViews();
        // With no batches, the empty child is shown, and the edit button and icons are not
        // refreshed.
        if (model.listOfBatches._NMXArray.size() == 0) {
            editOrArchiveEmpty.setDisplayedChild(1);
        } else {
            editOrArchiveEmpty.setDisplayedChild(0);
            for (int i=0;i< model.listOfBatches._NMXArray.size();i++) {
                // Copied into a final local so that each row's listener keeps its own index.
                final int itemIndex = i;
                ListBatches_NMXparser.ListBatches_batch batch = (ListBatches_NMXparser.ListBatches_batch)model.listOfBatches._NMXArray.get(i);
                ViewGroup v = (ViewGroup)inflater.inflate(R.layout.list_of_batches_row,listOfBatches,false);
                TextView batchName = (TextView)v.findViewById(R.id.tv_measurement_batch_name);
                batchName.setText(ListOfBatchesModel.getNameOfBatch(this,batch));

                TextView measurementName = (TextView)v.findViewById(R.id.tv_measurement_name);
                // The label is followed by a space and the number of measurements in the batch.
                measurementName.setText(getString(R.string.measurements_colon)+" "+batch._NMXArray.size());

                TextView measurementDateText = (TextView) v.findViewById(R.id.tv_measurement_date);
                measurementDateText.setText(getString(R.string.date_label)+" "+ batch.v_date);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listItemWasClicked(itemIndex);
                    }
                });
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The texts look pressed while the finger is down or moving, and unpressed
                        // on up or cancel.
                        boolean isActive = (event.getActionMasked()== MotionEvent.ACTION_DOWN) || (event.getActionMasked() == MotionEvent.ACTION_MOVE);
                        Log.d(TAG(),"got event "+event.getActionMasked());
                        v.findViewById(R.id.tv_measurement_batch_name).setPressed(isActive);
                        v.findViewById(R.id.tv_measurement_date).setPressed(isActive);
                        v.findViewById(R.id.tv_measurement_name).setPressed(isActive);
                        // Returning false lets the click listener still receive the tap.
                        return false;
                    }
                });
                listOfBatches.addView(v,i);
            }

            // Applied after building so the new rows match the current edit mode.
            refreshEditButton();
            refreshDeleteIcons();
        }


    }
}
