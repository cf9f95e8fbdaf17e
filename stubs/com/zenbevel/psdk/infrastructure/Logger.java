package com.zenbevel.psdk.infrastructure;

import android.util.Log;

/**
 * Replacement for the platform SDK's logger: writes to android.util.Log under one tag.
 */
public class Logger {
	private static final String LOG_TAG = "psdk";
	
	public static void write(String message) {
		Log.i(LOG_TAG, message);
	}
	
	public static void write(String message, Throwable t) {
		Log.e(LOG_TAG, message, t);
	}
}
