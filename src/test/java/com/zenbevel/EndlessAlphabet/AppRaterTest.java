/*
 * Robolectric tests of the rating prompt that comes up during real launches of MainActivity, kept
 * in the "apprater" shared preferences. Each test either launches several times or seeds the
 * launch count and first-launch time, then launches. It takes the newest dialog from ShadowDialog,
 * presses a button found by its label, and checks the stored remind-me-later time, the launch
 * count or that no further dialog appears.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * One day in milliseconds, 86,400,000. The 24L keeps every product in long arithmetic: 90 *
	 * DAY is 7,776,000,000, which would overflow an int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	
	/**
	 * The test bodies read and write this same preference file through the application's context.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
	
	/** As if the app had been launched four times, the first of them four days ago. */
	private void fourEarlierLaunches() {
		// commit writes synchronously, so the launch that follows sees four earlier launches and a
		// first launch four days back. It then counts as the fifth launch, as in the first test.
		prefs.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
	}
	
	/**
	 * Clicks the first Button in the dialog's view tree whose text equals the label exactly. If no
	 * button has that label, findButton gives null and performClick throws NullPointerException.
	 */
	private static void click(Dialog dialog, String text) {
		findButton(dialog.getWindow().getDecorView(), text).performClick();
	}
	
	/**
	 * Searches depth first, trying children in index order, and returns the first match or null.
	 */
	private static View findButton(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
	
	@Test
	public void promptsOnTheFifthLaunchThreeDaysOnAndRatingDefersNinetyDays() throws Exception {
		for (int launch = 1; launch <= 4; launch++) {
			MainActivityTest.launch();
		}
		assertNull(ShadowDialog.getLatestDialog());
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
		
		MainActivity activity = MainActivityTest.launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		click(dialog, "Rate us 5 stars");
		
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertFalse(dialog.isShowing());
		// The time is read after the click, so the gap is a little under 90 days; the window (89,
		// 90] days allows for that.
		long deferredBy = prefs.getLong("date_remindMeLaterLaunch", 0) - System.currentTimeMillis();
		assertTrue(deferredBy > 89 * DAY && deferredBy <= 90 * DAY);
	}
	
	@Test
	public void remindMeLaterDefersFiveDays() throws Exception {
		fourEarlierLaunches();
		MainActivityTest.launch();
		click(ShadowDialog.getLatestDialog(), "Remind me later");
		
		long deferredBy = prefs.getLong("date_remindMeLaterLaunch", 0) - System.currentTimeMillis();
		assertTrue(deferredBy > 4 * DAY && deferredBy <= 5 * DAY);
		// This clears Robolectric's record of the latest dialog, so the null check sees only
		// dialogs from the next launch.
		ShadowDialog.reset();
		MainActivityTest.launch();
		assertNull(ShadowDialog.getLatestDialog());
	}
	
	@Test
	public void dontAskMeAgainEndsPromptsAndCounting() throws Exception {
		fourEarlierLaunches();
		MainActivityTest.launch();
		click(ShadowDialog.getLatestDialog(), "Don't ask me again");
		
		ShadowDialog.reset();
		MainActivityTest.launch();
		assertNull(ShadowDialog.getLatestDialog());
		// Four seeded launches plus the first launch make 5. The launch after "Don't ask me again"
		// must leave the count at 5, so counting has stopped.
		assertEquals(5, prefs.getLong("launch_count", 0));
	}
}
