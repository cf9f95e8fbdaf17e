package com.zenbevel.psdk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the platform SDK's sound player: one android.media.MediaPlayer per loaded clip,
 * under a clip id of its own.
 */
public class SoundPlayer {
	public interface CompletionHandler {
		void onClipCompleted();
	}
	
	private static SoundPlayer instance = new SoundPlayer();
	
	private final Map<String, MediaPlayer> players = new ConcurrentHashMap<String, MediaPlayer>();
	private final AtomicInteger nextClipId = new AtomicInteger();
	
	public static SoundPlayer getInstance() {
		return instance;
	}
	
	public String loadFromAssets(String path) {
		try (AssetFileDescriptor fd = PlatformSDK.getContext().getAssets().openFd(path)) {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return prepare(player);
		} catch (IOException e) {
			return null;
		}
	}
	
	public String loadFromDownloadedFile(String path) {
		try {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(path);
			return prepare(player);
		} catch (IOException e) {
			return null;
		}
	}
	
	private String prepare(MediaPlayer player) throws IOException {
		player.prepare();
		String clipId = String.valueOf(nextClipId.incrementAndGet());
		players.put(clipId, player);
		return clipId;
	}
	
	public void play(String clipId, float volume, boolean loop, final CompletionHandler handler) {
		MediaPlayer player = players.get(clipId);
		player.setVolume(volume, volume);
		player.setLooping(loop);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				handler.onClipCompleted();
			}
		});
		player.start();
	}
	
	public void playFromBeginning(String clipId, float volume, boolean loop, CompletionHandler handler) {
		players.get(clipId).seekTo(0);
		play(clipId, volume, loop, handler);
	}
	
	public boolean isPlaying(String clipId) {
		return players.get(clipId).isPlaying();
	}
	
	public void pause(String clipId) {
		players.get(clipId).pause();
	}
	
	public void resume(String clipId) {
		players.get(clipId).start();
	}
	
	public void stop(String clipId) {
		players.get(clipId).stop();
	}
	
	public void stopAll() {
		for (MediaPlayer player : players.values()) {
			player.stop();
		}
	}
	
	public void unload(String clipId) {
		players.remove(clipId).release();
	}
	
	public void unloadAll() {
		for (String clipId : players.keySet()) {
			unload(clipId);
		}
	}
}
