package com.zenbevel.EndlessAlphabet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zenbevel.psdk.PlatformSDK;

/**
 * The launcher activity: loads the native engine, starts the platform SDK and the app's facades,
 * and shows the layout on which the engine places rhyme views.
 */
public class MainActivity extends Activity {
	private static MainActivity instance;
	
	static {
		System.loadLibrary("engine");
	}
	
	public static MainActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		PlatformSDK.initialize(this);
		ScreenUtils.deviceDynamicScaleMeasured = ScreenUtils.getDisplayMetrics().heightPixels / 768.0f;
		EndlessWordplayIAPFacade.initialize(this);
		// The downloads are registered against the IAPs, so those come first.
		EndlessWordplayContentDownloader.initialize(this);
		AppRater.app_launched(this);
		setContentView(new RelativeLayout(this));
	}
}
