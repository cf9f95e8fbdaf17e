package com.zenbevel.psdk;

import android.app.Activity;
import android.content.Context;

/**
 * Replacement for the platform SDK's entry point: keeps the app's context for the other
 * replacements and starts the IAPs and the downloadable content.
 */
public class PlatformSDK {
	private static Context context;
	
	public static void initialize(Activity activity) {
		context = activity.getApplicationContext();
	}
	
	public static boolean isInitialized() {
		return context != null;
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static void enableIAPs(IAPFacade.IAPDelegate delegate) {
		IAPFacade.instance = new IAPFacade(delegate);
	}
	
	public static void enableDownloadableContent(ContentDownloader.ContentDownloaderDelegate delegate) {
		ContentDownloader.instance = new ContentDownloader(context, delegate);
	}
	
	public static void barf(String message) {
		throw new IllegalStateException(message);
	}
}
