/*
 * Shows one batch: its editable name, a swipeable pager of measurement graphs with page bullets,
 * the name of the measurement on the current page, and buttons to add, delete, conclude or send
 * the batch by email. All state lives in a ManageBatchActivityModel from the flow-model registry,
 * so it outlives the activity instance. updateView loads the XML of the page being viewed into
 * model.currentMeasurement and refreshes the fields and pages. Edited names are committed on focus
 * loss, on page change, on pause and on concluding. While a PDF task runs, the visible wait box
 * doubles as the busy flag that blocks other tasks and deletions.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import de.dalmerix.kwnoisemeasuringandroid.model.ListBatches_NMXparser.ListBatches_measurement;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser;
import de.dalmerix.kwnoisemeasuringandroid.model.Measurement_NMXparser.Measurement_measurement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ManageBatch extends KWActivity {
	
	/**
	 * Upper limit per batch, checked before a new measurement is started.
	 */
	public static final int MaxNumberOfMeasurements = 12;
	
	private ManageBatchActivityModel model;
	
	private View                 debugButtonShowPDF;
	private PagerAdapter         graphPagerAdapter;
	private EditText             batchName;
	private EditText             measurementName;
	private LayoutInflater       inflater;
	private ViewPager            graphPager;
	private ViewGroup            containerForBullets;
	private ViewGroup            waitBox;
	private ProgressBar          progressBarForMakingPDF;
	private ViewFlipper          buttonsFlipper;
	/**
	 * The running PDF or email task, kept so onPause can cancel it.
	 */
	private AsyncTask<Void, Float, Boolean>   pdfTask = null;
	
	/**
	 * Zero with no model or batch, which also leaves the graph pager empty.
	 */
	private int getNumberOfMeasurements() {
		return (model != null && model.currentBatch != null) ? model.currentBatch._NMXArray.size() : 0;
	}
	
	private String getMeasurementID(int measurementNumber) {
		Log.d(ManageBatch.TAG(), "getMeasurementID of measurement number " + measurementNumber + ", have model="+(model == null ? "null" : "ok"));
		// An index inside the batch gives that entry's id; otherwise it falls back to the loaded
		// measurement's id, and then to a fixed text.
		return (measurementNumber < getNumberOfMeasurements()) ? ((ListBatches_measurement) model.currentBatch._NMXArray.get(measurementNumber)).v_id :
			(model != null && model.currentMeasurement != null) ? model.currentMeasurement.v_id : "undefined_id";
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_batch);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		batchName = (EditText) findViewById(R.id.et_batch_name);
		measurementName = (EditText) findViewById(R.id.et_measurement_name);
		buttonsFlipper = (ViewFlipper) findViewById(R.id.vf_manage_batch_buttons);
		debugButtonShowPDF = findViewById(R.id.debug_button_show_pdf);
		// Shown only in debug mode; it stays INVISIBLE rather than GONE, so the layout keeps its
		// space.
		debugButtonShowPDF.setVisibility(KWApp.haveDebugMode ? View.VISIBLE : View.INVISIBLE);
		graphPager = (ViewPager) findViewById(R.id.vp_graphs);
		containerForBullets = (ViewGroup) findViewById(R.id.ll_manage_batch_navigation_points);
		waitBox = (ViewGroup) findViewById(R.id.fl_wait_box);
		progressBarForMakingPDF = (ProgressBar) findViewById(R.id.progressBar);
        
		// The model must already be registered under this activity's tag; the rest of the activity
		// reads it.
		model = (ManageBatchActivityModel) KWApp.getFlowModels().models.get(ManageBatch.TAG());
		
		// Losing focus commits the batch name only to the model in memory; the list file is
		// written later by saveData.
		batchName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
    				saveBatchName();					
				}
			}
		});

		// Losing focus writes the measurement name straight into the measurement's own file.
		measurementName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					saveMeasurementNameAndCurrentMeasurementToFileIfNeeded();
				}
			}
		});
        
        graphPagerAdapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
	        public void destroyItem(ViewGroup collection, int position, Object view) {
	            collection.removeView((ViewGroup) view);
	        }			
			
			@Override
			public int getCount() {
				return getNumberOfMeasurements();
			}
			
			@Override
			public int getItemPosition(Object object) {
				// Every page is built anew after a change, so after a deletion no page keeps the
				// graph of another measurement or a delete button bound to a shifted index.
				return POSITION_NONE;
			}
			
			@Override
			public Object instantiateItem(ViewGroup collection, final int position) {
				// Each page captures its position for its delete button, which is why every page
				// is rebuilt after a change.
				ViewGroup newView = (ViewGroup) inflater.inflate(R.layout.single_graph, collection, false);

				Button deleteButton = (Button) newView.findViewById(R.id. b_in_graph_scroller_delete_measurement);
				deleteButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						deleteMeasurementNumber(position);
					}
				});

				// Without a loaded measurement and batch, the page shows no graph and has no tap
				// action.
				if (model.currentMeasurement != null && model.currentBatch != null) {
					ImageView imageViewInPage = (ImageView) newView.findViewById(R.id.iv_single_graph);
					
					try {
						Options bitmapOptions = new Options();
						// The graph image is stored as the measurement id plus ".png" in private
						// files.
						String pngFileName = getMeasurementID(position) + ".png";
						Log.d(ManageBatch.TAG(), "loading bitmap for measurement number " + position + ", from file " + pngFileName);
						FileInputStream pngStream = openFileInput(pngFileName);
						// decodeStream returns null for unreadable data, which leaves the image
						// view empty.
						Bitmap imageBitmap = BitmapFactory.decodeStream(pngStream, null, bitmapOptions);
						pngStream.close();
						imageViewInPage.setImageBitmap(imageBitmap);
					} catch (IOException e) {
						e.printStackTrace();
					} 
					imageViewInPage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Opens model.currentMeasurement, which updateView has loaded for the
							// selected page.
							showCurrentMeasurement(null);
						}
					});
				}
				collection.addView(newView, 0);
				return newView;			
			}
        };
        graphPager.setAdapter(graphPagerAdapter);
        // Gap between pages, in pixels.
        graphPager.setPageMargin(15);
        graphPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int newPageNumber) {
				// The old measurement's name must be saved first, because updateView replaces
				// currentMeasurement and overwrites the name field.
				saveMeasurementNameAndCurrentMeasurementToFileIfNeeded();
				model.currentlyViewingMeasurementNumber = newPageNumber;
				updateView();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		        
    }

    /**
     * Writes only outside archive mode, for a non-empty name that differs from the stored one.
     * Renaming "Measurement 3" to "Kitchen" stores "Kitchen" and clears the number, so
     * getNameOfMeasurement returns the name from then on.
     */
    private void saveMeasurementNameAndCurrentMeasurementToFileIfNeeded() {
    	if (	model != null &&
				!model.isInArchiveMode &&
				model.currentMeasurement != null &&
				measurementName.getText().length() > 0 &&
				(model.currentMeasurement.v_name == null || !model.currentMeasurement.v_name.equals(measurementName.getText().toString()))) {

			model.currentMeasurement.v_name = measurementName.getText().toString();
			model.currentMeasurement.v_number = null;
			ListOfBatchesModel.saveMeasurement(ManageBatch.this, model.currentMeasurement);
		}
	}
    
    /**
     * The number is cleared too, so a renamed batch is skipped when makeNewBatchAndAddToList works
     * out the next batch number.
     */
    private void saveBatchName() {
		if (model != null && !model.isInArchiveMode && model.currentBatch != null && batchName.getText().length() > 0) {
			model.currentBatch.v_name = batchName.getText().toString();
			model.currentBatch.v_number = null;
		}
    }

	/**
	 * Bullets appear only for two or more measurements, each 10 by 10 pixels with left margin 8
	 * and top margin 2, and the page being viewed is highlighted.
	 */
	private void updateBullets() {
		this.containerForBullets.removeAllViews();
		int numberOfMeasurements = getNumberOfMeasurements();
		if (numberOfMeasurements > 1) {
			LinearLayout.LayoutParams bulletLayout = new LinearLayout.LayoutParams(10, 10, 0f);
			bulletLayout.setMargins(8,  2,  0,  0);
			for (int i=0; i<numberOfMeasurements; i++) {
				ImageView bullet = new ImageView(this);
				bullet.setLayoutParams(bulletLayout);
				bullet.setImageResource((i == model.currentlyViewingMeasurementNumber) ? R.drawable.ic_paginate_active : R.drawable.ic_paginate);
				containerForBullets.addView(bullet, i);
			}
		}
	}

	@Override
	protected void onPause() {
		// Names and the list are saved before anything else, so leaving the screen never drops an
		// edit.
		saveMeasurementNameAndCurrentMeasurementToFileIfNeeded();
		saveBatchName();
	    ListOfBatchesModel.saveData(this);
	    
	    if (areWeWaitingForPDF()) {
	    	// Cancelling a running task and hiding the wait box clears the busy flag for the next
	    	// visit.
	    	if (pdfTask != null && pdfTask.getStatus() != Status.FINISHED) {
	    		pdfTask.cancel(true);
	    		pdfTask = null;
	    		showWaitBox(false);
		    }
	    }
	    super.onPause();
	}
	
	/**
	 * Does nothing without a current batch.
	 */
	private void updateView() {
		if (model.currentBatch != null) {
			this.batchName.setText(ListOfBatchesModel.getNameOfBatch(this, model.currentBatch));
			
			Log.d(ManageBatch.TAG(), "loading current measurement number " + model.currentlyViewingMeasurementNumber + ", id=" + ((model.currentMeasurement != null) ? model.currentMeasurement.v_id : "unknown, currentMeasurement=null!"));

			// An index past the last measurement keeps the previously loaded measurement; a
			// missing XML file is only printed and also keeps it.
			if (model.currentlyViewingMeasurementNumber < getNumberOfMeasurements()) {
				String measurementID = ((ListBatches_measurement) model.currentBatch._NMXArray.get(model.currentlyViewingMeasurementNumber)).v_id;
				try {
					model.currentMeasurement = (Measurement_measurement) Measurement_NMXparser.rootXMLElementFromParsingInputStream(Measurement_measurement.class, openFileInput(measurementID + ".xml"));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				updateBullets();
	            // Jumps without animation to the page being viewed.
	            graphPager.setCurrentItem(model.currentlyViewingMeasurementNumber, false);
			}

			if (model.currentMeasurement != null) {
				this.measurementName.setText(ListOfBatchesModel.getNameOfMeasurement(this, model.currentMeasurement));
			}
			
			// Because getItemPosition returns POSITION_NONE, this rebuilds every page.
			this.graphPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		updateView();
		
		showWaitBox(false);
		// Child 1 holds the archive-mode buttons and child 0 the editing ones.
		buttonsFlipper.setDisplayedChild( model.isInArchiveMode ? 1 : 0);
		// Unfocusable fields cannot lose focus, so no name saves are triggered in archive mode.
		this.batchName.setFocusable (!model.isInArchiveMode);
		this.measurementName.setFocusable(!model.isInArchiveMode);
		findViewById(R.id.back_button).setVisibility( model.isInArchiveMode ? View.VISIBLE : View.INVISIBLE);
		
		super.onResume();
	}

	public static String TAG() {
		return "ManageBatch";
	}

	public void sendEmailClicked(View v) {
		if (!areWeWaitingForPDF()) {
			// The wait box is shown before the task starts, so a second tap sees the busy flag and
			// does nothing.
			showWaitBox(true);
			pdfTask = ActivityFlowAndModels.requestToMakeFilesAndSendEmail(this, model.currentBatch, new Func1<Float, Void>() {
				@Override
				public Void fun(Float currentFractionDone) {
					updateProgressBar(currentFractionDone);
					return null;
				}
			});
		}
	}
	
	public void concludeTestSeriesClicked(View v) {
		saveMeasurementNameAndCurrentMeasurementToFileIfNeeded();
		saveBatchName();
	    ListOfBatchesModel.saveData(this);
		
	    // The current batch and measurement are cleared after saving, so the next visit to this
	    // screen starts without them.
	    model.currentBatch = null;
		model.currentMeasurement = null;
		KWApp.getFlowModels().requestToConcludeTestSeries(this);
	}
	
	public void addNewMeasurementClicked(View v) {
		// Stops at MaxNumberOfMeasurements, for example a thirteenth measurement is refused once
		// 12 exist.
		if (getNumberOfMeasurements() >= MaxNumberOfMeasurements) {
			KWApp.showInfoAlert(this, getString(R.string.too_many_measurements));
		} else {
			KWApp.getFlowModels().requestToShowMeasuringSpectrum(this, false);
		}
	}
	
	public void showCurrentMeasurement(View v) {
		KWApp.getFlowModels().requestToShowSingleMeasurement(this, model.currentMeasurement);
	}
	
	public void debugShowCurrentMeasurement(View v) {
		if (KWApp.haveDebugMode) {
			KWApp.getFlowModels().requestToShowSingleMeasurement(this, model.currentMeasurement);
		}
	}
	
	/**
	 * Builds debug CSV and PDF files in the external directory and opens the PDF only if
	 * preparation returned true.
	 */
	public void debugShowPDF(View v) {
		if (!areWeWaitingForPDF()) {
			final File baseDir = KWApp.makeExternalDir(this);
			pdfTask = new AsyncTask<Void, Float, Boolean>() {
				
				@Override
				protected void onPreExecute() {
					showWaitBox(true);
					super.onPreExecute();
				}
				
				@Override
				protected void onProgressUpdate(Float... values) {
					updateProgressBar(values[0]);
					super.onProgressUpdate(values);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return ActivityFlowAndModels.prepareCsvAndPdfFiles(ManageBatch.this, model.currentBatch, baseDir, "debug_data.csv", "debug_data.pdf", new Func1<Float, Void>() {
						@Override
						public Void fun(Float fractionDone) {
							// publishProgress passes the fraction to onProgressUpdate on the UI
							// thread, where the bar can be updated.
							publishProgress(fractionDone);
							return null;
						}
					});
				}

				@Override
				protected void onPostExecute(Boolean result) {
					showWaitBox(false);
					if (result) {
						File pdfFile = new File(baseDir, "debug_data.pdf");
						KWApp.debugViewPDFFile(pdfFile);
					}
				}				

			}.execute();
		}
	}
	
	private void showWaitBox(boolean needShow) {
    	waitBox.setVisibility(needShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Scales a fraction from 0 to 1 to the bar's maximum: 0.42 with a maximum of 100 gives 42.
	 */
	private void updateProgressBar(float currentFractionDone) {
		progressBarForMakingPDF.setHorizontalScrollBarEnabled(true);
		progressBarForMakingPDF.setProgress((int) (progressBarForMakingPDF.getMax() * currentFractionDone));
	}


	private void reallyDeleteCurrentBatchAndDismiss() {
		// deleteBatch removes the files and the list entry, and saveData then writes the list
		// without the batch.
		ListOfBatchesModel.deleteBatch(this, model.currentBatch);
	    ListOfBatchesModel.saveData(this);
		
	    model.currentBatch = null;
		KWApp.getFlowModels().requestToConcludeTestSeries(this);
	}

	private void reallyDeleteMeasurementNumber(int measurementNumber) {
		if (model.currentBatch != null && measurementNumber < getNumberOfMeasurements()) {
			ListOfBatchesModel.deleteMeasurement(this, model.currentBatch, measurementNumber);
		    ListOfBatchesModel.saveData(this);
		    
		    // Steps the viewed index back by one unless it is already zero: with three
		    // measurements, deleting the one at index 2 while viewing it leaves index 1.
		    if (model.currentlyViewingMeasurementNumber > 0) {
		    	model.currentlyViewingMeasurementNumber--;
		    }
		    updateView();
	    }
	}

	public void deleteMeasurementNumber(final int measurementNumber) {
		if (model.currentBatch != null && !areWeWaitingForPDF()) {
			// Deleting the only measurement deletes the whole batch, each case behind its own
			// confirmation dialog.
			if (getNumberOfMeasurements() <= 1) {
				KWApp.showConfirmationDialog(this, R.string.confirm_delete_batch_title, R.string.confirm_delete_batch, new Runnable() {
					@Override
					public void run() {
						reallyDeleteCurrentBatchAndDismiss();							
					}
				});									
			} else {
				KWApp.showConfirmationDialog(this, R.string.confirm_delete_measurement_title, R.string.confirm_delete_measurement, new Runnable() {
					@Override
					public void run() {
						reallyDeleteMeasurementNumber(measurementNumber);							
					}
				});									
			}
		}
	}
	
	/**
	 * The wait box's visibility is the only record of a running PDF or email task.
	 */
	private boolean areWeWaitingForPDF() {
		return waitBox.getVisibility() == View.VISIBLE;
	}
}
