/*
 * Tests the rhyme view built from JSON onto the activity's root RelativeLayout. The plaque image
 * comes first, then one TextView per token of the spelling, with the comma as its own token. Words
 * named by word1 to word3 get the selected color, and a tap on one pulses it and plays its clip.
 * The test checks positions against the 768-unit design scaled by deviceDynamicScaleMeasured. It
 * also checks that a new tap stops the previous clip, and the effects of bringToFront,
 * stopAllAnimations and dismiss.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessWordplayRhymeViewTest {
	private static final String CLIP = EndlessWordplaySoundPlayerTest.CLIP;
	
	private static String word(String spelling) {
		// Each word's audio is the shared clip plus "?spelling", so the three words use one asset
		// under three distinct paths, and isPlaying can tell them apart.
		return "{\"spelling\": \"" + spelling + "\", \"texture\": \"\", \"phonemes\": \"\", \"audioForSpelling\": \"" + CLIP + "?" + spelling + "\"}";
	}
	
	/**
	 * The plaque is centred at (512, 384) and the text at (512, 300) within 900 units. The
	 * spelling repeats "cat" so the tests can check that only one occurrence is bound.
	 */
	private static final String RHYME = "{\"screenStartX\": 0, \"screenStartY\": 0,"
			+ " \"rhyme\": {\"scale\": 1, \"BGPlateInVideo\": {\"texturePath\": \"$(GLOBAL)/wordplay_bundles/rhyme_plaque.png\", \"positionX\": 512, \"positionY\": 384},"
			+ " \"positionInVideoX\": 512, \"positionInVideoY\": 300, \"maxWidth\": 900, \"voPath\": \"\", \"spelling\": \"The cat sat on the mat, the cat\","
			+ " \"font\": \"DejaVuSans\", \"fontSize\": 42, \"wordColor\": \"#000000\", \"selectedWordColor\": \"#FF0000\"},"
			+ " \"word1\": " + word("cat") + ", \"word2\": " + word("sat") + ", \"word3\": " + word("mat") + "}";
	
	@Test
	public void aRhymeShowsItsPlaqueAndWordsAndBoundWordsPlayOnATap() throws Exception {
		MainActivity activity = MainActivityTest.launch();
		EndlessWordplaySoundPlayerTest.clipsLastOneSecond();
		// The content view's first child is the RelativeLayout that MainActivity sets.
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		EndlessWordplayRhymeView rhyme = new EndlessWordplayRhymeView(activity, RHYME, layout);
		
		assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());
		// One load message per bound word: cat, sat and mat.
		assertEquals(3, MainActivityTest.log("psdk").stream().filter(m -> m.startsWith("The clip " + CLIP + " was successfully loaded")).count());
		List<TextView> words = new ArrayList<TextView>();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < layout.getChildCount(); i++) {
			words.add((TextView) layout.getChildAt(i));
			text.append(words.get(i - 1).getText()).append('|');
		}
		assertEquals("The|cat|sat|on|the|mat|,|the|cat|", text.toString());
		// Red marks bound words at tokens 1, 2 and 5. The second "cat" at token 8 stays black, so
		// only the first occurrence of a bound word is colored.
		int[] colors = {Color.BLACK, Color.RED, Color.RED, Color.BLACK, Color.BLACK, Color.RED, Color.BLACK, Color.BLACK, Color.BLACK};
		for (int i = 0; i < colors.length; i++) {
			assertEquals(words.get(i).getText().toString(), colors[i], words.get(i).getCurrentTextColor());
		}
		RelativeLayout.LayoutParams mat = (RelativeLayout.LayoutParams) words.get(5).getLayoutParams();
		RelativeLayout.LayoutParams comma = (RelativeLayout.LayoutParams) words.get(6).getLayoutParams();
		RelativeLayout.LayoutParams the = (RelativeLayout.LayoutParams) words.get(7).getLayoutParams();
		// The comma sits flush against "mat", while "the" after it starts past a gap.
		assertEquals(mat.leftMargin + mat.width, comma.leftMargin);
		assertTrue(the.leftMargin > comma.leftMargin + comma.width);
		RelativeLayout.LayoutParams last = (RelativeLayout.LayoutParams) words.get(8).getLayoutParams();
		// The last token's bottom edge is expected at 468 design units times the scale: 468 pixels
		// at scale 1.
		assertEquals(Math.round(468 * ScreenUtils.deviceDynamicScaleMeasured), last.topMargin + last.height);
		RelativeLayout.LayoutParams plaque = (RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
		// The plaque's horizontal centre is expected at 512 scaled, matching its positionX.
		assertEquals(Math.round(512 * ScreenUtils.deviceDynamicScaleMeasured), plaque.leftMargin + plaque.width / 2);
		
		// Each click posts its pulse; running that one task shows the pulse before it ends.
		shadowOf(Looper.getMainLooper()).idle();
		words.get(1).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotNull(words.get(1).getAnimation());
		assertTrue(EndlessWordplaySoundPlayer.getInstance().isPlaying(CLIP + "?cat"));
		// Tapping "sat" must stop "cat"'s clip, so only one word's clip plays at a time.
		words.get(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(EndlessWordplaySoundPlayer.getInstance().isPlaying(CLIP + "?cat"));
		assertTrue(EndlessWordplaySoundPlayer.getInstance().isPlaying(CLIP + "?sat"));
		
		// An animation started by hand gives stopAllAnimations something to clear.
		words.get(2).startAnimation(new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f));
		rhyme.bringToFront();
		// bringToFront must keep the order: plaque first, last word on top.
		assertTrue(layout.getChildAt(0) instanceof ImageView);
		assertEquals(words.get(8), layout.getChildAt(layout.getChildCount() - 1));
		rhyme.stopAllAnimations();
		assertNull(words.get(2).getAnimation());
		assertFalse(EndlessWordplaySoundPlayer.getInstance().isPlaying(CLIP + "?sat"));
		
		words.get(5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EndlessWordplaySoundPlayer.getInstance().isPlaying(CLIP + "?mat"));
		// dismiss removes every view, plaque included, and stops the clip still playing.
		rhyme.dismiss();
		assertEquals(0, layout.getChildCount());
		assertFalse(EndlessWordplaySoundPlayer.getInstance().isPlaying(CLIP + "?mat"));
	}
	
	@Test
	public void aMissingWordEntryLeavesThatWordUnbound() throws Exception {
		MainActivity activity = MainActivityTest.launch();
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Dropping the word3 entry leaves "mat" in the spelling with no bound word.
		new EndlessWordplayRhymeView(activity, RHYME.replace(", \"word3\": " + word("mat"), ""), layout);
		
		// The last four tokens are "mat", ",", "the" and "cat", so count - 4 is "mat".
		TextView mat = (TextView) layout.getChildAt(layout.getChildCount() - 4);
		assertEquals("mat", mat.getText().toString());
		assertEquals(Color.BLACK, mat.getCurrentTextColor());
	}
}
