package com.next.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProgressBarWithAnimation extends ProgressBar {

	public ProgressBarWithAnimation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgressBarWithAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBarWithAnimation(Context context) {
		super(context);
	}
	
	public void startAnimating() {
		Method hasAnimate = null;
		try {
			// Looked up by reflection so the class still runs where ProgressBar has no public
			// setIndeterminate(boolean); in indeterminate mode the bar shows an endless animation.
			// getMethod also finds inherited methods.
			hasAnimate = ProgressBar.class.getMethod("setIndeterminate", boolean.class);
		} catch(NoSuchMethodException ex) {
			Log.e("DLA", "activityIndicator does not have the setIndeterminate() method on this system.");
		}
		if(hasAnimate != null) {
			try {
				hasAnimate.invoke(this, true);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopAnimating() {
		// Clears only an Animation attached to this view.
		this.clearAnimation();
	}

}
