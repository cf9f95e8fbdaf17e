package com.zenbevel.psdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the platform SDK's settings: strings kept in the app's SharedPreferences.
 */
public class PersistentSettings {
	private static PersistentSettings instance = new PersistentSettings();
	
	public static PersistentSettings getInstance() {
		return instance;
	}
	
	private SharedPreferences preferences() {
		return PlatformSDK.getContext().getSharedPreferences("PersistentSettings", Context.MODE_PRIVATE);
	}
	
	public String getString(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}
	
	public void setString(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}
}
