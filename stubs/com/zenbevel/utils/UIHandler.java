package com.zenbevel.utils;

import android.graphics.drawable.Drawable;

import com.zenbevel.psdk.PlatformSDK;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replacement for the maker's UI helper: loads images from the app's assets or from downloaded
 * files. "$(GLOBAL)" names the assets folder monster_bundles/global_bundle.
 */
public class UIHandler {
	private static UIHandler instance = new UIHandler();
	
	public static UIHandler getInstance() {
		return instance;
	}
	
	/** A path that starts with "/" is a downloaded file; any other is inside the assets. */
	public Drawable getDrawableForPath(String path) {
		path = path.replace("$(GLOBAL)", "monster_bundles/global_bundle");
		if (path.startsWith("/")) {
			return Drawable.createFromPath(path);
		}
		try (InputStream in = PlatformSDK.getContext().getAssets().open(path)) {
			return Drawable.createFromStream(in, path);
		} catch (IOException e) {
			return null;
		}
	}
}
