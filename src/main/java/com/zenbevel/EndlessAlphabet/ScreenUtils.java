package com.zenbevel.EndlessAlphabet;

import android.util.DisplayMetrics;

/**
 * Screen measurements of the running MainActivity.
 */
public class ScreenUtils {
	/** The screen's height against the 768-unit design height; set when MainActivity starts. */
	public static float deviceDynamicScaleMeasured = 1.0f;
	
	public static DisplayMetrics getDisplayMetrics() {
		return MainActivity.getInstance().getResources().getDisplayMetrics();
	}
}
