/*
 * Tests the app's sound player over Robolectric's MediaPlayer shadow, with every source set to
 * last one second. They run an asset-relative path and an absolute file path through load, play,
 * pause, resume and stop. They also check that a clip that ends without looping is unloaded while
 * a looping one plays on, that a missing file plays nothing, and that stopAll stops every clip.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EndlessWordplaySoundPlayerTest {
	/**
	 * The path is relative to the app's assets; other tests reuse it and add "?suffix" to get
	 * separate clips.
	 */
	static final String CLIP = "monster_bundles/global_bundle/wordplay_bundles/clip.wav";
	
	private final EndlessWordplaySoundPlayer sounds = EndlessWordplaySoundPlayer.getInstance();
	
	/** Robolectric's MediaPlayer plays nothing until it is told how long each source lasts. */
	static void clipsLastOneSecond() {
		// MediaInfo(1000, 0): a duration of 1000 ms and no preparation delay, for every data
		// source.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}
	
	/**
	 * The activity must exist first, because the first test reaches files and assets through
	 * MainActivity.getInstance().
	 */
	@Before
	public void launch() throws Exception {
		MainActivityTest.launch();
		clipsLastOneSecond();
	}
	
	@Test
	public void assetAndDownloadedClipsPlayPauseResumeAndStop() throws Exception {
		File downloaded = new File(MainActivity.getInstance().getFilesDir(), "clip.wav");
		try (InputStream in = MainActivity.getInstance().getAssets().open(CLIP)) {
			Files.copy(in, downloaded.toPath());
		}
		// The same audio, once by asset path and once by absolute path, must go through the same
		// steps.
		for (String path : new String[] {CLIP, downloaded.getAbsolutePath()}) {
			sounds.load(path);
			sounds.play(path, 1.0f, false);
			assertTrue(path, sounds.isPlaying(path));
			sounds.pause(path);
			assertFalse(sounds.isPlaying(path));
			sounds.resume(path);
			assertTrue(sounds.isPlaying(path));
			sounds.stop(path);
			assertFalse(sounds.isPlaying(path));
		}
	}
	
	@Test
	public void aClipThatDoesNotLoopIsUnloadedWhenItEnds() {
		sounds.playFromBeginning(CLIP, 1.0f, false);
		sounds.playFromBeginning(CLIP + "?loop", 1.0f, true);
		// Two seconds on the shadow clock take both one-second clips past their end. Only the
		// looping one should still play, and the other's unload is expected to log that no clip ID
		// remains.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		
		sounds.unload(CLIP);
		assertTrue(MainActivityTest.log("psdk").contains("Could not find any clip ID for path " + CLIP + "; skipping unloading."));
		assertTrue(sounds.isPlaying(CLIP + "?loop"));
	}
	
	@Test
	public void aMissingClipPlaysNothingAndStopAllStopsEveryClip() {
		// "missing.wav" is not among the assets; playing it must leave nothing playing rather than
		// throw.
		sounds.play("missing.wav", 1.0f, false);
		assertFalse(sounds.isPlaying("missing.wav"));
		
		sounds.play(CLIP + "?1", 1.0f, true);
		sounds.play(CLIP + "?2", 1.0f, true);
		assertTrue(sounds.isPlaying(CLIP + "?1"));
		sounds.stopAll();
		assertFalse(sounds.isPlaying(CLIP + "?1"));
		assertFalse(sounds.isPlaying(CLIP + "?2"));
	}
}
