/*
 * Draws a sound spectrum as vertical bars, one pair per frequency band plus a total-amplitude
 * pair, and can save the drawing as a PNG. onCreateView must run first: it collects the bar views
 * that refreshWithMeasurement later sizes from a SingleMeasurement's dB values, using the bar
 * container's current height. setAppearance switches which bars, labels and axes are shown, and
 * saveGraphScreenshot applies an appearance before drawing the whole view into a bitmap.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SpectrumGraphFragment extends Fragment {

	/**
	 * Selects the visibility scheme applied by setAppearance; ShowValuesForPDF differs from the
	 * default only by showing the total loudness flag.
	 */
	public static enum SpectrumGraphAppearance {
		ShowOnlyRealtimeBars, ShowValuesForStaticDisplay, ShowValuesForPDF, ShowAllBarsDuringMeasurement,
	}

	private ViewGroup theFragmentView;
	private ViewGroup graphFullBox, graphLeftPanel;
	private List<View> averagingBars;
	private List<View> realtimeBars;
	private ViewGroup containerForVerticalBars;
	private View totalAmplitudeRealtimeBar;
	private View totalAmplitudeAveragingBar;
	private View totalLoudnessFlagFrame;
	private TextView totalLoudnessLabel;

	// scales a dB value to a fraction of the bar container height
	private static final float displayDBMultiplicationFactor = 0.01f * 1 / 1.2f;
	/**
	 * These corrections are zero, so they currently leave the scaling unchanged.
	 */
	private static final int displayDBHeightCorrection = 0;
	private static final float maxDBValue = 120;
	private static final float displayDBInitialCorrection = 0;
	private static final int displayDBMarginCorrection = 0;

	public static String TAG() {
		return "SpectrumGraphFragment";
	}

	/**
	 * The bar's layout params must be FrameLayout.LayoutParams, so each bar must sit inside a
	 * FrameLayout.
	 */
	private static void assignLayoutParamsOnBar(final View bar, double value, float totalHeight, boolean isHeight) {
		final FrameLayout.LayoutParams paramsOfThisBar = (FrameLayout.LayoutParams) bar.getLayoutParams();

		value += displayDBInitialCorrection;
		value *= displayDBMultiplicationFactor;
		final int length = (int) Math.round(totalHeight * value);
		// Averaging bars grow as a height from the bottom, while realtime bars and the loudness
		// flag keep their size and are lifted by a bottom margin.
		if (isHeight) {
			// Negative dB values clamp to zero pixels rather than giving a negative size.
			paramsOfThisBar.height = Math.max(length + displayDBMarginCorrection, 0);
		} else {
			paramsOfThisBar.bottomMargin = Math.max(length + displayDBMarginCorrection, 0);
		}
		bar.setLayoutParams(paramsOfThisBar);
	}

	public void refreshWithMeasurement(final SingleMeasurement currentMeasurement, final boolean measurementHasStarted) {
		// This is 0 until the container has been laid out, which would collapse every bar to zero.
		final float totalHeight = this.containerForVerticalBars.getHeight();
		// Bar lists are indexed by frequency band, so each list needs at least as many entries as
		// there are frequency values.
		for (int i = 0; i < SingleMeasurement.frequencyValues.length; i += 1) {
			SpectrumGraphFragment.assignLayoutParamsOnBar(this.realtimeBars.get(i),
					currentMeasurement.currentSpectrumDBValues[i], totalHeight, false);
			SpectrumGraphFragment.assignLayoutParamsOnBar(this.averagingBars.get(i),
					currentMeasurement.finalSpectrumDBValues[i], totalHeight, true);
		}
		SpectrumGraphFragment.assignLayoutParamsOnBar(this.totalAmplitudeRealtimeBar,
				currentMeasurement.tmpCurrentAmplitudeDBValue, totalHeight, false);
		SpectrumGraphFragment.assignLayoutParamsOnBar(this.totalAmplitudeAveragingBar,
				currentMeasurement.finalAmplitudeDBValue, totalHeight, true);

		SpectrumGraphFragment.assignLayoutParamsOnBar(this.totalLoudnessFlagFrame,
				currentMeasurement.finalAmplitudeDBValue + 0.05, totalHeight, false);
		// The label shows the averaged total once measuring has started and the instantaneous
		// total before; the int cast truncates, so 63.9 dB shows "63".
		final int totalLoudnessValue = (int) (measurementHasStarted ? currentMeasurement.finalAmplitudeDBValue
				: currentMeasurement.tmpCurrentAmplitudeDBValue);
		this.totalLoudnessLabel.setText("" + totalLoudnessValue);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.theFragmentView = (ViewGroup) inflater.inflate(R.layout.spectrum_graph, container, false);

		this.graphLeftPanel = (ViewGroup) this.theFragmentView.findViewById(R.id.ll_graph_left_panel);
		this.totalLoudnessFlagFrame = this.theFragmentView.findViewById(R.id.fl_graph_total_loudness_flag);
		this.totalLoudnessLabel = (TextView) this.theFragmentView.findViewById(R.id.tv_graph_total_loudness_text);
		this.graphFullBox = (ViewGroup) this.theFragmentView.findViewById(R.id.ll_spectrum_graph_all);

		this.averagingBars = new ArrayList<View>();
		this.realtimeBars = new ArrayList<View>();

		this.containerForVerticalBars = (ViewGroup) this.theFragmentView.findViewById(R.id.ll_graph_container_for_bars);
		// Each child frame holds the averaging bar at index 0 and the realtime bar at index 1, so
		// list order follows the child order in the layout.
		for (int i = 0; i < this.containerForVerticalBars.getChildCount(); i++) {

			final ViewGroup frame = (ViewGroup) this.containerForVerticalBars.getChildAt(i);
			this.averagingBars.add(frame.getChildAt(0));
			this.realtimeBars.add(frame.getChildAt(1));
		}

		// The last frame in the container holds the total-amplitude pair.
		this.totalAmplitudeAveragingBar = this.averagingBars.get(this.averagingBars.size() - 1);
		this.totalAmplitudeRealtimeBar = this.realtimeBars.get(this.realtimeBars.size() - 1);

		return this.theFragmentView;
	}

	public void setAppearance(final SpectrumGraphAppearance appearance) {
		// Defaults: averaged bars visible, realtime bars hidden, no values and no loudness flag.
		int visibleRealtimeBars = View.INVISIBLE;
		int visibleAveragedBars = View.VISIBLE;
		boolean showValues = false;
		int showTotalLoudness = View.INVISIBLE;
		switch (appearance) {
		case ShowAllBarsDuringMeasurement:
			visibleRealtimeBars = View.VISIBLE;
			break;
		case ShowOnlyRealtimeBars:
			visibleRealtimeBars = View.VISIBLE;
			visibleAveragedBars = View.INVISIBLE;
			break;
		case ShowValuesForStaticDisplay:
			showValues = true;
			showTotalLoudness = View.VISIBLE;
			break;
		case ShowValuesForPDF:
			showTotalLoudness = View.VISIBLE;
			break;
		}
		for (final View bar : this.averagingBars) {
			bar.setVisibility(visibleAveragedBars);
		}
		for (final View bar : this.realtimeBars) {
			bar.setVisibility(visibleRealtimeBars);
		}

		for (int i = 0; i < this.graphLeftPanel.getChildCount(); i++) {
			final View v = this.graphLeftPanel.getChildAt(i);
			if (v instanceof TextView) {
				final TextView tv = (TextView) v;
				// White text is used with the value-display background, and black otherwise.
				final int textColor = getResources().getColor(showValues ? R.color.white : R.color.black);
				tv.setTextColor(textColor);
				
			} else if (v instanceof FrameLayout) {
				v.setVisibility(showValues ? View.INVISIBLE : View.VISIBLE);
			}
		}

		this.totalLoudnessFlagFrame.setVisibility(showTotalLoudness);

		// No branch resets the background or axis changes made here, so they persist when another
		// appearance is applied later.
		if (showValues) {
			this.graphLeftPanel.setBackgroundResource(R.drawable.graph_left_panel_bg);
			this.theFragmentView.findViewById(R.id.v_horizontal_axis).setBackgroundResource(R.color.KWlightlightgray);

			this.theFragmentView.findViewById(R.id.v_vertical_axis).setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Applies the given appearance and writes the graph as PNG to the stream
	 * 
	 * @param context
	 * @param foss
	 * @param appearance
	 */
	public void saveGraphScreenshot(final Context context, final FileOutputStream foss,
			final SpectrumGraphAppearance appearance) {
		this.setAppearance(appearance);
		final Bitmap b = this.makeScreenShot(1f);
		// PNG is lossless, so the quality 90 has no effect, and the stream is left open for the
		// caller.
		b.compress(Bitmap.CompressFormat.PNG, 90, foss);
	}

	private Bitmap makeScreenShot(final float scaleFactor) {
		final View v = this.theFragmentView;
		// scaleFactor only resizes the bitmap and does not scale the canvas, so values below 1
		// crop the view. A view that has not been laid out gives zero size, and createBitmap
		// rejects that.
		final int width = Math.round(v.getWidth() * scaleFactor);
		final int height = Math.round(v.getHeight() * scaleFactor);
		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
}
