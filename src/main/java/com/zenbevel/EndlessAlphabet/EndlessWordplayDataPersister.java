/*
 * Eagerly created singleton that passes string reads and writes straight to PersistentSettings and
 * holds no state of its own.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.PersistentSettings;

public class EndlessWordplayDataPersister {
	
	private static EndlessWordplayDataPersister instance = new EndlessWordplayDataPersister();
	
	private EndlessWordplayDataPersister() {
		// Do nothing.
	}
	
	public static EndlessWordplayDataPersister getInstance() {
		return instance;
	}
	
	public String getString(String key, String defaultValue) {
		return PersistentSettings.getInstance().getString(key, defaultValue);
	}
	
	public void setString(String key, String value) {
		PersistentSettings.getInstance().setString(key, value);
	}
}
