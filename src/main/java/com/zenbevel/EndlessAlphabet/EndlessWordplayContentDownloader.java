/*
 * Connects per-world downloadable game content to the platform SDK and answers native-code queries
 * about it. initialize creates the singleton, hands it to PlatformSDK as the download delegate and
 * fills the table turning ContentDownloader statuses into the integer codes the native side
 * expects. registerDownloadableContent asks EndlessWordplayIAPFacade which IAPs cover each of nine
 * worlds and registers one zip per world to download when any of them is bought, so that facade
 * must exist first. Waypoints map to worlds ten at a time, and the first three come from bundled
 * data instead of a download.
 */
package com.zenbevel.EndlessAlphabet;

import android.app.Activity;

import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.infrastructure.Logger;
import com.zenbevel.psdk.infrastructure.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EndlessWordplayContentDownloader implements ContentDownloader.ContentDownloaderDelegate {
	private static final int LAST_PRE_SHIPPED_WAYPOINT = 3;
	private static final String CDN_URL_PREFIX = "https://content-cdn.example/android-bundles-production/wordplay/";
	/**
	 * Zip sizes in bytes, indexed by world number minus one; its length of 9 sets how many worlds
	 * are registered.
	 */
	private static final long[] FILE_SIZES = new long[] {
		11105112,
		12232817,
		14798325,
		13752356,
		12842185,
		13861001,
		21220987,
		13691348,
		22258829,
	};
	
	private static EndlessWordplayContentDownloader instance;
	/**
	 * Static and filled only in initialize; before that getDownloadState finds no mapping and
	 * returns -1.
	 */
	private static Map<ContentDownloader.ClientFacingDownloadStatus, Integer> downloadStatusCodes = new HashMap<ContentDownloader.ClientFacingDownloadStatus, Integer>();
	
	/**
	 * getInstance returns null until this runs; calling it again replaces the instance and re-puts
	 * the same six mappings.
	 */
	public static void initialize(final Activity activity) {
		instance = new EndlessWordplayContentDownloader();
		PlatformSDK.enableDownloadableContent(instance);

		/*	Key: C++ download status
			NOT_INITIALIZED		= 0;
			DOWNLOADING			= 1;
			FAILED				= 2;
			WIFI_DISABLED		= 3;
			STORAGE_UNAVAILABLE	= 4;
			COMPLETE			= 5;		*/
		
		downloadStatusCodes.put(ContentDownloader.ClientFacingDownloadStatus.NOT_INITIALIZED, 0);
		downloadStatusCodes.put(ContentDownloader.ClientFacingDownloadStatus.DOWNLOADING, 1);
		downloadStatusCodes.put(ContentDownloader.ClientFacingDownloadStatus.FAILED, 2);
		downloadStatusCodes.put(ContentDownloader.ClientFacingDownloadStatus.WIFI_DISABLED, 3);
		downloadStatusCodes.put(ContentDownloader.ClientFacingDownloadStatus.STORAGE_UNAVAILABLE, 4);
		downloadStatusCodes.put(ContentDownloader.ClientFacingDownloadStatus.COMPLETE, 5);
	}
	
	public static EndlessWordplayContentDownloader getInstance() {
		return instance;
	}
	
	// ContentDownloaderDelegate
	@Override
	public void registerDownloadableContent(ContentDownloader.DownloadedContentRegistrar registrar) {
		if (EndlessWordplayIAPFacade.getInstance() == null) {
			PlatformSDK.barf("Cannot register downloadable content until the IAPs are initialized.");
		}
		
		// Example: world 1 registers "world1" at CDN_URL_PREFIX + "world1.zip" with size 11105112,
		// triggered by the pack-1 and all-packs IDs once registerIAPs has run; world 5 gets the
		// packs-2-3 and all-packs IDs.
		for (int worldNumber = 1; worldNumber <= FILE_SIZES.length; worldNumber++) {
			List<String> iapsThatWouldTriggerDownload = EndlessWordplayIAPFacade.getInstance().getIAPIdsThatContainWorld(worldNumber);
			String downloadName = getDownloadNameForWorld(worldNumber);
			
			registrar.triggerDownloadUponIAPPurchases(CDN_URL_PREFIX + downloadName + ".zip",
															downloadName,
															FILE_SIZES[worldNumber - 1],
															iapsThatWouldTriggerDownload);
		}
	}
	
	private String getDownloadNameForWorld(int worldNumber) {
		return "world" + worldNumber;
	}
	
	/**
	 * Ten waypoints per world: waypoint 4 gives 3/10 + 1 = 1, waypoint 30 gives 2 + 1 = 3, and
	 * waypoint 31 gives 3 + 1 = 4, matching the ranges the IAP facade reports.
	 */
	private int getWorldNumberForWaypoint(int waypointNumber) {
		int worldsBeforeThis = (waypointNumber - 1) / 10;
		
		return 1 + worldsBeforeThis;
	}
	
	// ContentDownloaderDelegate
	@Override
	public void onDownloadStateChanged(ContentDownloader.ClientFacingDownloadStatus newState) {
		// newState is only logged; the native overload receives a freshly queried
		// getDownloadState() code, so every caller sends the current status whatever it passes.
		Logger.write("Notifying C++ code that the download state changed to: " + newState);
		onDownloadStateChanged(getDownloadState());
	}
	
	/**
	 * Returns "" both when a world's download has no local folder yet and when anything throws, so
	 * native callers must treat an empty path as unavailable. Example: waypoint 12 maps to world
	 * 2, giving the "world2" folder plus "/wp12_game".
	 */
	public String getFolderPathForWaypointGameData(int waypoint) {
		try {
			String toReturn = "";
			
			if (waypoint <= LAST_PRE_SHIPPED_WAYPOINT) {
				// The first few waypoints are pre-shipped with the app rather than coming from a downloadable file.
				toReturn = "$(GLOBAL)/wordplay_bundles/AlphabotWorld/Map/waypoints/wp" + waypoint + "_game";
			} else {
				// Waypoint game data comes from a downloadable file. Figure out where this waypoint's data lives, based on which world it is in.
				String downloadName = getDownloadNameForWorld(getWorldNumberForWaypoint(waypoint));
				String worldDownloadedToPath = ContentDownloader.getInstance().getLocalFolderForDownload(downloadName);
				
				if (StringUtils.isNotBlank(worldDownloadedToPath)) {
					toReturn = worldDownloadedToPath + "/wp" + waypoint + "_game";
				}
			}
			
			Logger.write("folder path for waypoint " + waypoint + " is " + toReturn);
			
			return toReturn;
		} catch (Exception e) {
			Logger.write("getFolderPathForWaypointGameData threw an exception.", e);
			return "";
		}
	}
	
	/**
	 * Returns the code from the initialize table, or -1 when the status is null, unmapped or the
	 * lookup throws.
	 */
	public int getDownloadState() {
		try {
			ContentDownloader.ClientFacingDownloadStatus downloadStatus = ContentDownloader.getInstance().getDownloadStatus();
			Logger.write("getDownloadState was called from JNI. Result: " + downloadStatus);
			
			if (downloadStatus != null) {
				if (downloadStatusCodes.containsKey(downloadStatus)) {
					return downloadStatusCodes.get(downloadStatus);
				}
			}
			return -1; // Unrecognized state.
		} catch (Exception e) {
			Logger.write("getDownloadState threw an exception.", e);
			return -1;
		}
	}
	
	/**
	 * Implemented in native code; the enum overload above forwards to it.
	 */
	public native void onDownloadStateChanged(int downloadState);
}
