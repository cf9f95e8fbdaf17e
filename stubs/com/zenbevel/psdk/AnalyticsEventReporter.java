package com.zenbevel.psdk;

import android.app.Activity;

import com.zenbevel.psdk.infrastructure.Logger;

/**
 * Stand-in for the analytics service: logs each page view with the activity it came from.
 */
public class AnalyticsEventReporter {
	private static AnalyticsEventReporter instance = new AnalyticsEventReporter();
	
	public static AnalyticsEventReporter getInstance() {
		return instance;
	}
	
	public void reportPageView(Activity activity, String pageName) {
		Logger.write("Page view " + pageName + " from " + activity);
	}
}
