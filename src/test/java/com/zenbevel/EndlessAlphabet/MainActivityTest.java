/*
 * Tests app start and holds the helpers the other test classes share. launch resolves the launcher
 * activity from the manifest and takes it through Robolectric's lifecycle, and log collects the
 * messages sent to one log tag. The tests check the instance and root layout, the IAP and download
 * registrations in the "psdk" log, persisted strings across a relaunch, and page-view reporting.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Launches the activity that the manifest names as the launcher, as Android does. */
	static MainActivity launch() throws Exception {
		// setPackage limits the lookup to this app's own launcher activity.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// setup takes the activity through create, start and resume. Each call builds a new
		// activity, so MainActivity.getInstance() gives the newest one, and the cast fails if the
		// manifest names another class.
		return (MainActivity) Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}
	
	/** The messages that went to a log tag, in order. */
	static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		// Only the message text is kept; any attached throwable is dropped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
	
	@Test
	public void startsFromTheLauncher() throws Exception {
		MainActivity activity = launch();
		
		assertEquals(activity, MainActivity.getInstance());
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
		List<String> log = log("psdk");
		assertTrue(log.contains("Registering IAP wordplay_pack1"));
		assertTrue(log.contains("Registering IAP wordplay_packs2_3"));
		assertTrue(log.contains("Registering IAP wordplay_packs1_2_3"));
		// Worlds 1 to 3 belong to pack 1 and worlds 4 to 9 to packs 2 and 3, each also to the full
		// pack. Both list orders are accepted: world 5, for example, may log "[wordplay_packs2_3,
		// wordplay_packs1_2_3]" or the reverse.
		for (int world = 1; world <= 9; world++) {
			String packs = world <= 3 ? "wordplay_pack1" : "wordplay_packs2_3";
			assertTrue(log.toString(), log.contains("Registered download world" + world + " for IAPs [" + packs + ", wordplay_packs1_2_3]")
					|| log.contains("Registered download world" + world + " for IAPs [wordplay_packs1_2_3, " + packs + "]"));
		}
	}
	
	@Test
	public void persistedStringsOutliveARestart() throws Exception {
		launch();
		// The second launch builds a new activity, so "12" must come back from storage. A key
		// never set returns the given default, "1".
		EndlessWordplayDataPersister.getInstance().setString("lastWaypoint", "12");
		launch();
		
		assertEquals("12", EndlessWordplayDataPersister.getInstance().getString("lastWaypoint", "1"));
		assertEquals("1", EndlessWordplayDataPersister.getInstance().getString("unset", "1"));
	}
	
	@Test
	public void pageViewsReachTheAnalyticsWithMainActivity() throws Exception {
		MainActivity activity = launch();
		// Only the page name is passed; the log line is expected to name the current activity as
		// well.
		EndlessWordplayAnalyticsEventReporter.getInstance().reportPageView("More");
		
		assertTrue(log("psdk").contains("Page view More from " + activity));
	}
}
