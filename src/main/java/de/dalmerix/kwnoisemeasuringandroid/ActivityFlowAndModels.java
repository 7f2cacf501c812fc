package de.dalmerix.kwnoisemeasuringandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.view.View;

import com.pdfjet.A4;
import com.pdfjet.Color;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_batch;
import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_data;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityFlowAndModels {
    /**
     * Per-screen models keyed by each activity's TAG(). Readers cast what they get, so each key
     * must hold its matching model type. The ManageBatch and ListOfBatches entries must be present
     * before the flow methods that read them run.
     */
    public Map<String, Object> models = new HashMap<String, Object>();

    private static void markIntentAsClearTop(Intent intent)
    {
        // If the target activity is already in the task, the activities above it are closed and it
        // comes to the front, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Request to show one of our activities.
     * @param oldActivity old activity
     * @param newActivityClass class for new activity
     * @param needToFinish - true if old activity should be finished after starting the new one
     * @param needToClearTop - true if new activity should be marked as 'clear top'
     */
    private static void passFromOldToNewActivity(KWActivity oldActivity, Class<?> newActivityClass, boolean needToFinish,
                                                 boolean needToClearTop)
    {
        Intent intent = new Intent(oldActivity, newActivityClass);
        if(needToClearTop)
            markIntentAsClearTop(intent);
        oldActivity.startActivity(intent);
        // Finishing after startActivity takes the old screen off the back stack, so Back skips it.
        if(needToFinish)
            oldActivity.finish();
    }

    // *********
    // Here follows application flow management.
    // *********


    /**
     * Request to show the measuring screen. If the measurement is to be placed in a new batch,
     * a new batch is created first.
     * @param activity activity which has requested
     * @param measurementIsInNewBatch true if measurement is to be placed in a new batch
     */
    public void requestToShowMeasuringSpectrum(KWActivity activity, boolean measurementIsInNewBatch)
    {
        // Our modal flow between screens will pass information about the measurement in this new activity.
        MeasureSoundActivityModel model = new MeasureSoundActivityModel();
        // Read by measurementWasCancelled to pick which question to ask when measuring is
        // cancelled.
        model.measurementHasStarted = false;

        // Store the model for use down the chain
        models.put(MeasureSound.TAG(), model);

        // Needs the ManageBatch and ListOfBatches models already stored in models. A new batch is
        // assigned before the screen opens, so measurementWasFinished finds it set.
        if(measurementIsInNewBatch)
        {
            ManageBatchActivityModel manageBatchModel =
                    (ManageBatchActivityModel) models.get(ManageBatch.TAG());
            ListOfBatchesModel listOfBatchesModel =
                    (ListOfBatchesModel) models.get(ListOfBatches.TAG());
            // Measurement goes into a new batch - let's make one.
            manageBatchModel.currentBatch = listOfBatchesModel.makeNewBatchAndAddToList(activity);
        }

        // Prepare and show the measurement screen
        boolean needToFinish = !measurementIsInNewBatch; // keep the old activity when a new batch was made
        passFromOldToNewActivity(activity, MeasureSound.class, needToFinish, false);
    }

    /**
     * Request to show list of products.
     * @param activity activity which has requested
     */
    public void requestToShowListOfProducts(KWActivity activity)
    {
        passFromOldToNewActivity(activity, ProductList.class, false, false);
    }

    /**
     * Request to show a single measurement. Single measurement is shown as a plain html page.
     * @param activity activity which has requested
     * @param measurement single measurement
     */
    public void requestToShowSingleMeasurement(KWActivity activity,
                                                Measurement_measurement measurement)
    {
        ShowStaticInfoModel modelForSingleMeasurement = new ShowStaticInfoModel();
        modelForSingleMeasurement.showKWLogo = true;
        modelForSingleMeasurement.contentHtmlString =
                ListOfBatchesModel.prepareHtmlStringForMeasurement(activity, measurement);

        // Store the model in order to pass data to be presented in ShowStaticInfo activity
        models.put(ShowStaticInfo.TAG(), modelForSingleMeasurement);

        passFromOldToNewActivity(activity, ShowStaticInfo.class, false, false);
    }

    /**
     * Request to show static HTML content known under a certain name.
     * @param activity activity which has requested
     * @param staticContentFileName internal html file name to be loaded
     * @param showKWLogo whether kw logo should be shown
     */
    public void requestToShowStaticContent(KWActivity activity,
                                                String staticContentFileName,
                                                boolean showKWLogo)
    {
        // Store the model for use in showing ShowStaticInfo activity
        ShowStaticInfoModel modelForImpressum = new ShowStaticInfoModel();
        modelForImpressum.showKWLogo = showKWLogo;
        modelForImpressum.staticContentFileName = staticContentFileName;
        models.put(ShowStaticInfo.TAG(), modelForImpressum);

        passFromOldToNewActivity(activity, ShowStaticInfo.class, false, false);
    }

    /**
     * Request to conclude a test series (meaning: this was a final measurement of a series)
     * @param activity ManageBatch activity
     */
    public void requestToConcludeTestSeries(ManageBatch activity)
    {
        // simply finish the activity
        activity.finish();
    }

    /**
     * A measurement was finished: store it in the current batch and show the batch.
     * @param activity MeasureSound activity which measured the sound
     */
    public void measurementWasFinished(MeasureSound activity)
    {
        ManageBatchActivityModel manageBatchModel =
                (ManageBatchActivityModel) models.get(ManageBatch.TAG());
        ListOfBatchesModel listOfBatchesModel =
                (ListOfBatchesModel) models.get(ListOfBatches.TAG());

        // If batch was not yet created - let's make one
        if(manageBatchModel.currentBatch == null)
        {
            // The batch must exist before a measurement can be added to it.
            manageBatchModel.currentBatch = listOfBatchesModel.makeNewBatchAndAddToList(activity);
        }

        // Add measurement to a batch
        Measurement_measurement measurement =
                listOfBatchesModel.makeNewMeasurementAndAddToBatch(activity,
                        manageBatchModel.currentBatch);

        // Get data assigned and store
        activity.assignDataToMeasurement(measurement);
        // The measurement is saved before its graphs are rendered and before the batch list is
        // persisted by saveData.
        ListOfBatchesModel.saveMeasurement(activity, measurement);

        // Update content displayed in ManageBatch activity to reflect changes
        manageBatchModel.currentMeasurement = measurement;
        // Index of the measurement just appended, which is the last one in the batch. For example,
        // a batch now holding 3 measurements gives 2.
        manageBatchModel.currentlyViewingMeasurementNumber = manageBatchModel.currentBatch
                ._NMXArray.size() - 1;
        // Save graphic picture rendering for pdf generation and displaying at ManageBatch activity
        try {
            // The ".for_pdf.png" name must match the id + ".for_pdf.png" that makeCSVandPDF reads
            // back for the PDF page. The plain ".png" is the copy shown in ManageBatch.
            FileOutputStream fos = activity.openFileOutput(measurement.v_id + ".for_pdf.png",
                    Context.MODE_PRIVATE);
            activity.saveGraphPicture(measurement, fos,
                    SpectrumGraphFragment.SpectrumGraphAppearance.ShowValuesForPDF);
            // Image errors are only logged. The flow still persists the data and shows
            // ManageBatch, so a measurement can exist without its pictures.
            fos.close();
            fos = activity.openFileOutput(measurement.v_id + ".png",
                    Context.MODE_PRIVATE);
            activity.saveGraphPicture(measurement, fos,
                    SpectrumGraphFragment.SpectrumGraphAppearance.ShowValuesForStaticDisplay);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // persist the data
        ListOfBatchesModel.saveData(activity);

        // Change interface to show mode
        manageBatchModel.isInArchiveMode = false;

        // Present ManageBatch.
        boolean needToFinish = true; // finish MeasureSound
        // MeasureSound is finished so Back does not return to a completed measurement.
        passFromOldToNewActivity(activity, ManageBatch.class, needToFinish, false);
    }

    public static String TAG() {
        return "ActivityFlowAndModels";
    }

    /**
     * Request to show list of batches created over time.
     * @param homeActivity activity which has requested
     */
    public void requestToShowListOfBatches(HomeActivity homeActivity) {
        ListOfBatchesModel model = (ListOfBatchesModel)models.get(ListOfBatches.TAG());
        // Make sure we are NOT in edit mode!
        model.isInEditMode = false;
        // pass to next activity
        passFromOldToNewActivity(homeActivity, ListOfBatches.class, false, false);
    }

    /**
     * Request to manage a selected batch
     * @param activity activity which has requested
     * @param batch batch to be managed
     */
    public void requestToManageBatch (KWActivity activity,
                                      ListBatches_batch batch)
    {
        // Prepare model for the next activity
        ManageBatchActivityModel manageBatchModel =
                (ManageBatchActivityModel) models.get(ManageBatch.TAG());
        manageBatchModel.currentBatch = batch;
        // Archive view opens at the first measurement of the batch.
        manageBatchModel.currentlyViewingMeasurementNumber = 0;
        manageBatchModel.isInArchiveMode = true;

        passFromOldToNewActivity(activity, ManageBatch.class, false, false);
    }

    /**
     * Delete old csv and PDF files of a batch and make new ones.
     * @param activity activity which has requested
     * @param currentBatch batch to be exported
     * @param baseDir directory for the files
     * @param csvFileName name of the csv file
     * @param pdfFileName name of the PDF file
     * @param progressReporter receives the progress, may be null
     * @return true if completed
     */
    public static boolean prepareCsvAndPdfFiles(Activity activity, ListBatches_batch currentBatch,
                                                File baseDir, String csvFileName, String pdfFileName,
                                                Func1<Float, Void> progressReporter) {
        File csvFile = new File(baseDir, csvFileName);
        // Old exports are removed first so a failed export does not leave the previous files
        // behind under the same names. A missing file is fine, because the delete result is
        // ignored.
        csvFile.delete();
        File pdfFile = new File(baseDir, pdfFileName);
        pdfFile.delete();
        return makeCSVandPDF(activity, currentBatch, csvFile, pdfFile, progressReporter);
    }

    /**
     * Request to make csv and PDF files for a given batch,
     * and to send those files by mail.
     * Progress is reported through progressReporter.
     * @param activity activity which has requested
     * @param currentBatch batch to be exported
     * @param progressReporter receives the progress
     */
    public static AsyncTask<Void, Float, Boolean>
    requestToMakeFilesAndSendEmail(final KWActivity activity,
                               final ListBatches_batch currentBatch,
                               final Func1<Float, Void> progressReporter) {
        // External directory for making our PDFs
        final File baseDir = KWApp.makeExternalDir(activity);
        // Spaces, '?', '*' and ':' are replaced so the batch name can be used as a file name. For
        // example, "Batch 1: test?" becomes "Batch_1__test_".
        final String baseFileName = ListOfBatchesModel
                .getNameOfBatch(activity, currentBatch)
                .replaceAll("[ ?*:]", "_");
        final String csvFileName = baseFileName+".csv";
        final String pdfFileName = baseFileName+".pdf";

        // Let's prepare all of our needed files before we send any email
        AsyncTask<Void, Float, Boolean> pdfTask = new AsyncTask<Void, Float, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return prepareCsvAndPdfFiles(
                        activity, currentBatch, baseDir, csvFileName, pdfFileName,
                        new Func1<Float, Void>() {
                            @Override
                            public Void fun(Float progress) {
                                // Runs on the background thread. publishProgress hands the value
                                // to onProgressUpdate on the UI thread.
                                publishProgress(progress);
                                return null ;
                            }
                        });
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                // Called on the UI thread. progressReporter must be non-null here, unlike in
                // prepareCsvAndPdfFiles, which accepts null.
                progressReporter.fun(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean status) {
                if (!status) {
                    // Missing or partial files are not sent. The user is told instead, and the
                    // requesting screen's wait box is hidden, as no other screen opens.
                    activity.findViewById(R.id.fl_wait_box).setVisibility(View.GONE);
                    KWApp.showInfoAlert(activity, activity.getString(R.string.export_failed));
                    return;
                }
                // Finally, let's place a request to send email
                String batchName = ListOfBatchesModel.getNameOfBatch(activity, currentBatch);
                // The format resources take the batch name as their single argument.
                String emailSubject = String.format(activity.getString(R.string.email_subject),
                        batchName);
                String emailBodyText = String.format(activity.getString(R.string.email_text),
                        batchName);
                List<String> filePaths = new ArrayList<String>(2);
                // Only bare file names are listed; they are resolved against baseDir.
                filePaths.add(csvFileName);
                filePaths.add(pdfFileName);
                KWApp.emailMultipleFiles(activity, "", emailSubject, emailBodyText, filePaths, baseDir);

                super.onPostExecute(status);
            }
        };

        // Starts the export at once. The task is returned so the caller can follow or cancel it.
        pdfTask.execute();
        return pdfTask;
    }

    /**
     * Draw a stored asset image into a PDF document and set its position.
     * Image should be readily scaled to avoid enlarging it afterwards.
     * @param context context used to open the asset
     * @param backgroundImageFileName file name of background image containing letterhead, etc.
     * @param pdf PDF document
     * @param pdfPage PDF page onto which we shall arrange this image
     * @param posX x image position
     * @param posY y image position
     * @param pdfBackgroundImageScale scale of preparing scaled asset image
     */
    public static void drawImageAsset(Context context, String backgroundImageFileName, PDF pdf, Page pdfPage,
                                      float posX, float posY, float pdfBackgroundImageScale) {
        // Failures are only logged and do not affect the export status. A missing asset just
        // leaves that image off the page.
        AssetManager assets_manager = context.getAssets();
        try (BufferedInputStream bis1 = new BufferedInputStream(assets_manager
                    .open(backgroundImageFileName))) {
            Image backgroundImageForPDF = new Image(pdf, bis1, ImageType.PNG);
            backgroundImageForPDF.setPosition(posX, posY);
            backgroundImageForPDF.scaleBy(pdfBackgroundImageScale);
            backgroundImageForPDF.drawOn(pdfPage);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw a file image image into a PDF document and set its position.
     * Image should be readily scaled to avoid enlarging it afterwards.
     * @param context context used to open the private file
     * @param backgroundImageFileName file name of background image containing letterhead, etc.
     * @param pdf PDF document
     * @param pdfPage PDF page onto which we shall arrange this image
     * @param posX x image position
     * @param posY y image position
     * @param pdfBackgroundImageScale scale of preparing scaled asset image
     */
    public static void drawImageFile(Context context, String backgroundImageFileName, PDF pdf, Page pdfPage,
                                      float posX, float posY, float pdfBackgroundImageScale) {
        // Same as drawImageAsset, but reads from the app's private files, for example the graph
        // written by measurementWasFinished.
        try (BufferedInputStream bis1 =
                    new BufferedInputStream(context.openFileInput(backgroundImageFileName))) {
            Image backgroundImageForPDF = new Image(pdf, bis1, ImageType.PNG);
            backgroundImageForPDF.setPosition(posX, posY);
            backgroundImageForPDF.scaleBy(pdfBackgroundImageScale);
            backgroundImageForPDF.drawOn(pdfPage);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void reportProgress(int currentPage, float pageRelativeProgress,
                                       int totalPages, Func1<Float, Void> progressReporter) {
        if(progressReporter!=null) {
            // Overall fraction across all pages. For example, page index 1 of 4 at step 0.4 gives
            // (1 + 0.4) / 4 = 0.35. This is never called with totalPages 0, because the page loop
            // does not run then.
            progressReporter.fun((currentPage+pageRelativeProgress)/totalPages);
        }
    }

    /***
     * Request to make csv and PDF files for a given batch.
     * @param activity activity used for resources and private files
     * @param currentBatch batch to be exported
     * @param csvFile target csv file
     * @param pdfFile target PDF file
     * @param progressReporter receives the progress, may be null
     * @return true if completed
     */
    public static boolean makeCSVandPDF(Activity activity,
                                     ListBatches_batch currentBatch, File csvFile, File pdfFile,
                                     Func1<Float, Void> progressReporter) {
        // Status starts true, and each failing step sets it to false without stopping. Later steps
        // still run, so partial PDF and CSV files can be written.
        boolean /* out */ status = true ;
        // String for generating .csv
        String csvString =
                activity.getString(R.string.csv_session) +
                ListOfBatchesModel.getNameOfBatch(activity, currentBatch) + "\n\n";

        // Make the pdf
        FileOutputStream pdfOutputStream = null;
        PDF pdf = null;
        Page page = null;

        // First, let's generate the PDF document.
        float x = 50.0f;
        float y = 50.0f;
        // A4 portrait in PDF points (595 x 842), matching A4.PORTRAIT. The right and bottom
        // anchored images below are placed from these values.
        float width = 595.0f;
        float height = 842.0f;
        try {
            pdfOutputStream = new FileOutputStream(pdfFile);
            pdf = new PDF(pdfOutputStream);


        } catch (FileNotFoundException e) {
            status = false ;
            e.printStackTrace();
        } catch (Exception e) {
            status = false ;
            e.printStackTrace();
        }

        // One PDF page per measurement. An empty batch produces a PDF with no pages and a CSV with
        // only the session line.
        int numberOfPages = currentBatch._NMXArray.size();
        Font helveticaFont = null;
        Font helveticaBoldFont = null;
        try {
            helveticaFont = new Font(pdf, CoreFont.HELVETICA);
            helveticaBoldFont = new Font(pdf, CoreFont.HELVETICA_BOLD);
            helveticaFont.setSize(10);
            helveticaBoldFont.setSize(10);
        } catch(Exception e) {
            // Without a PDF there are no fonts; status is already false then.
            e.printStackTrace();
        }
        for(int i = 0; i<numberOfPages; i++) {
            // The batch list gives only the id. The full data is read from the private file id +
            // ".xml" below.
            ListBatches_measurement lbMeasurement = (ListBatches_measurement) currentBatch._NMXArray.get(i);
            String id = lbMeasurement.v_id;

            if(pdf!=null) {
                try {
                    page = new Page(pdf, A4.PORTRAIT);

                    // Progress checkpoints within a page rise from 0.15 to 1.0, so the overall
                    // value only increases.
                    reportProgress(i, 0.15f, numberOfPages, progressReporter);
                    drawImageAsset(activity, "pdf_ium_text.png", pdf, page, x, y, 0.07138728f);

                    reportProgress(i, 0.25f, numberOfPages, progressReporter);
                    // Logo x = 595 - 50 - 90 = 455.
                    drawImageAsset(activity, "pdf_kw_logo.png", pdf, page, width - x - 90.f, y, 0.06f);

                    reportProgress(i, 0.4f, numberOfPages, progressReporter);
                    // Address y = 842 - 50 - 60 = 732.
                    drawImageAsset(activity, "pdf_kw_address.png", pdf, page, x, height - y - 60.f, 0.1f);

                    reportProgress(i, 0.55f, numberOfPages, progressReporter);
                    // Centered strip: x = 0.5 * 545 - 40 = 232.5, y = 842 - 50 - 30 = 762.
                    drawImageAsset(activity, "pdf_kw_name_below.png", pdf, page,
                            0.5f * (width - x) - 40.f,
                            height - y - 30.f, 0.075f);

                    reportProgress(i, 0.65f, numberOfPages, progressReporter);
                    // Telephone x = 595 - 50 - 160 = 385, y = 732.
                    drawImageAsset(activity, "pdf_kw_tel.png", pdf, page, width - x -160.f, height - y -
                            60.f, 0.1f);

                    reportProgress(i, 0.8f, numberOfPages, progressReporter);
                    float density = activity.getResources().getDisplayMetrics().density;

                    // Interpolated scale adjustment depending on the screen density
                    float mobilePhoneScaleAdjust = (float) (-0.0590351 * Math.pow(density, 3) +
                            0.534981 * Math.pow(density, 2) - 1.56888 * density + 1.59434);
                    drawImageFile(activity, id+".for_pdf.png", pdf, page, 200.f, 625.f, mobilePhoneScaleAdjust);
                    reportProgress(i, 0.94f, numberOfPages, progressReporter);
                } catch(Exception e) {
                    e.printStackTrace();
                    status = false ;
                }
            }

            Measurement_measurement measurement = null;
            try {
                measurement = (Measurement_measurement)
                        Measurement_NMXparser.rootXMLElementFromParsingInputStream(Measurement_measurement.class,
                                activity.openFileInput(id + ".xml"));
                // CSV is semicolon separated: a measurement name line, then a header line for
                // frequency, sum and max columns.
                csvString +=
                        String.format("%s%s\n%s;%s;%s\n",
                                activity.getString(R.string.csv_measurement),
                                ListOfBatchesModel.getNameOfMeasurement(activity, measurement),
                                activity.getString(R.string.csv_freq),
                                activity.getString(R.string.csv_summ),
                                activity.getString(R.string.csv_max));

                TextLine text = new TextLine(helveticaFont);
                TextLine boldText = new TextLine(helveticaBoldFont);
                Line line = new Line();

                line.setColor(Color.black);
                line.setWidth(1.0f);

                float x0 = 70.f; // Origin of the measurement info labels
                float y0 = 200.0f;
                float lineLength = 100.0f;
                float centerX_frequencyColumn = 250.0f;
                float centerX_valueColumn = centerX_frequencyColumn + lineLength;

                boldText.setText(ListOfBatchesModel.getNameOfBatch(activity, currentBatch));
                // Y grows downwards on these pages: the title at 120 sits above the labels at 200,
                // the table from 261 and the summary at 580.
                center_text(page, boldText, width * 0.5f, 120);

                boldText.setText(activity.getString(R.string.measurement_name_colon));
                boldText.setPosition(x0, y0);
                boldText.drawOn(page);

                boldText.setText(activity.getString(R.string.measurement_duration));
                boldText.setPosition(x0, y0 + 20.f);
                boldText.drawOn(page);


                text.setText(ListOfBatchesModel.getNameOfMeasurement(activity, measurement));
                text.setPosition(x0 + 110, y0);
                text.drawOn(page);

                text.setText(measurement.v_duration);
                text.setPosition(x0 + 110, y0 + 20.f);
                text.drawOn(page);

                // Draw the table of frequencies & summary data
                int numberOfElements = 9;

                boldText.setText(activity.getString(R.string.sound_pressure));
                // The summary row sits at 580, just below the last table rule at 565.
                center_text(page, boldText, centerX_frequencyColumn, 580);

                boldText.setText(measurement.v_dba);
                center_text(page, boldText, centerX_valueColumn, 580);

                // Draw the table of measured frequencies
                float y_offset2 = 0.0f;
                float tableInitY = 275.0f;
                // Data rows start one row step below tableInitY, so the first value sits at y =
                // 287, just under the first rule at 277. Each row moves down 12 points.
                int i_freq = 12;
                int iincr_freq = 12;
                for (int i_line2 = 0; i_line2 < numberOfElements; i_line2++) {
                    // Horizontal rules sit 36 points apart (three 12-point rows per band),
                    // starting 2 points below the table origin: 277, 313, … and the ninth at 8 *
                    // 36 + 277 = 565. The last value stays in y_offset2 and is used as the end of
                    // the vertical divider.
                    y_offset2 = i_line2 * iincr_freq * 3 + tableInitY + 2;
                    draw_line(page, line, centerX_frequencyColumn - lineLength/2.f, y_offset2,
                            centerX_valueColumn + lineLength/2.f, y_offset2);
                }
                // The vertical divider runs at x = 350 - 50 = 300, the border between the two
                // columns. It runs from 275 - 12 - 2 = 261, above the header row, down to the last
                // horizontal rule at 565.
                draw_line(page, line, centerX_valueColumn - lineLength/2.f, tableInitY - iincr_freq - 2,
                        centerX_valueColumn - lineLength/2.f, y_offset2);

                reportProgress(i, 0.97f, numberOfPages, progressReporter);

                boldText.setText("Hz");
                center_text(page, boldText, centerX_frequencyColumn, tableInitY - 5);

                boldText.setText("dB(A)");
                center_text(page, boldText, centerX_valueColumn, tableInitY - 5);

                // Each data entry adds one CSV row and one table row. The nine rules cover 8 bands
                // of 3 rows, so only the first 24 rows fall inside the ruled area.
                for (Object dataObj : measurement._NMXArray) {
                    Measurement_data data = (Measurement_data)dataObj;
                    csvString += String.format("%s;%s;%s\n", data.v_freq, data.v_dba, data.v_maxdba);

                    text.setText(data.v_freq);
                    center_text(page, text, centerX_frequencyColumn, i_freq + tableInitY);

                    text.setText(data.v_dba);
                    center_text(page, text, centerX_valueColumn, i_freq + tableInitY);

                    i_freq += iincr_freq;
                }
                // Summary row with the overall level, then blank lines that separate this
                // measurement's block from the next.
                csvString += String.format("LAm;%s\n\n\n", measurement.v_dba);

            }  catch (FileNotFoundException e) {
                status = false ;
                e.printStackTrace();
            } catch (Exception e) {
                status = false ;
                e.printStackTrace();
            }

            reportProgress(i, 1.f, numberOfPages, progressReporter);
        }

        // The document must be flushed into the stream before the stream is closed, or the written
        // PDF is incomplete.
        if (pdf != null) {
            try {
                pdf.flush();
            } catch (Exception e) {
                status = false ;
                e.printStackTrace();
            }
        }

        if(pdfOutputStream!=null) {
            try {
                pdfOutputStream.close();
            } catch (IOException e) {
                status = false ;
                e.printStackTrace();
            }
        }

        // Actually make the csv file
        try {
            // The CSV is written only after the PDF is finished, from the whole accumulated
            // string, using the platform default charset.
            FileOutputStream fos = new FileOutputStream(csvFile);
            fos.write(csvString.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            status = false ;
            e.printStackTrace();
        } catch (IOException e) {
            status = false ;
            e.printStackTrace();
        }

        return status;
    }

    private static void draw_line(Page page, Line line, float start_x , float start_y,
                           float end_x, float end_y) throws Exception
    {
        line.setPointA(start_x, start_y);
        line.setPointB(end_x, end_y);
        line.drawOn(page);
    }

    private static void center_text(Page page, TextLine text, float x, float y) throws Exception
    {
        // Shifts the text left by half its rendered width so that x is its horizontal center. Text
        // and font must be set before this call, or the width is wrong.
        text.setPosition(x - 0.5f * text.getWidth(), y);
        text.drawOn(page);
    }

    /**
     * Request that measurement is cancelled by simply closing the active activity.
     * @param measureSound MeasureSound activity which measured the sound
     * @param measurementHasStarted true if measurement has started
     */
    public void measurementWasCancelled(final KWActivity measureSound, boolean measurementHasStarted) {
        final int questionTitleID, questionID;
        boolean measurementHasNotStartedAndWeDoNotHaveBatchYet, measurementHasNotStartedAndWeHaveBatch, measurementHasStartedAndWeHaveBatch;

        // Let's see if we have a current batch
        ManageBatchActivityModel manageBatchModel =
                (ManageBatchActivityModel) models.get(ManageBatch.TAG());
        final ListBatches_batch currentBatch = manageBatchModel.currentBatch;
        // A null batch counts the same as a batch with no measurements.
        final boolean haveAnyMeasurementsInCurrentBatch = (currentBatch != null && currentBatch._NMXArray.size() > 0);
        measurementHasNotStartedAndWeHaveBatch = (haveAnyMeasurementsInCurrentBatch && !measurementHasStarted);
        measurementHasNotStartedAndWeDoNotHaveBatchYet = (!haveAnyMeasurementsInCurrentBatch && !measurementHasStarted);

        measurementHasStartedAndWeHaveBatch = haveAnyMeasurementsInCurrentBatch && measurementHasStarted;

        // Here we get a matrix:
        //  Have Measurement\Started | Yes | No
        //                       Yes | A | B
        //                        No | C | D

        if(measurementHasNotStartedAndWeDoNotHaveBatchYet) { // condition D
            // measurement has not started and the batch is empty - delete the empty batch and exit
            deleteEmptyBatchIfExists(measureSound, currentBatch, haveAnyMeasurementsInCurrentBatch);
            measureSound.finish();
        } else { // we'll need to ask a question...
            if(measurementHasNotStartedAndWeHaveBatch)
                // Asking a question about skipping this measurement - condition B
                questionTitleID = R.string.do_not_start_measurement_but_conclude_title;
            else if(measurementHasStartedAndWeHaveBatch)
                // measurement has started, we also have measurements in the batch - condition A
                questionTitleID = R.string.delete_and_conclude_series_title;
            else
                // measurement has started, but the batch has no measurements yet - condition C
                questionTitleID = R.string.delete_first_measurement_title;

            questionID = measurementHasNotStartedAndWeHaveBatch
                    ? R.string.do_not_start_measurement_but_conclude_question
                    : measurementHasStartedAndWeHaveBatch
                        ? R.string.delete_and_conclude_series_question
                        : R.string.delete_first_measurement_question;

            KWApp.showCustomConfirmationDialog(measureSound,
                    measureSound.getString(questionTitleID),
                    measureSound.getString(questionID),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The batch is deleted only if it has no measurements. It is persisted
                            // before the measuring screen closes.
                            deleteEmptyBatchIfExists(measureSound, currentBatch, haveAnyMeasurementsInCurrentBatch);
                            measureSound.finish();
                        }
                    },
                    new Runnable() {
                        // Declining keeps the measuring screen open and leaves the batch
                        // untouched.
                        @Override
                        public void run() {
                            // Do not finish measurement, do nothing
                        }
                    });
        }
    }

    /**
     * Delete an empty batch if it exists
     * @param measureSound activity our data belongs to
     * @param currentBatch batch which we shall delete
     * @param haveAnyMeasurementsInCurrentBatch true if the batch has measurements and must be kept
     */
    private void deleteEmptyBatchIfExists(KWActivity measureSound, ListBatches_batch currentBatch,
                                          boolean haveAnyMeasurementsInCurrentBatch) {
        // A batch with measurements is always kept. saveData follows the delete so the stored list
        // matches memory.
        if(!haveAnyMeasurementsInCurrentBatch){
            ListOfBatchesModel.deleteBatch(measureSound, currentBatch);
            ListOfBatchesModel.saveData(measureSound);
        }
    }

    /**
     * Hide spash screen and pass control to main activity.
     * @param splashScreen splash screen activity
     */
    public void dismissSplashScreen(SplashScreen splashScreen)
    {
        boolean needToFinish = true; // finish the splash screen
        // Clear top returns to an existing HomeActivity instead of stacking a second one.
        boolean needToClearTop = true; // return home
        passFromOldToNewActivity(splashScreen, HomeActivity.class, needToFinish, needToClearTop);
    }
}
