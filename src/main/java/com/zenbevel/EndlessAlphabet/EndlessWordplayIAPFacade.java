/*
 * Bridges the platform SDK's in-app purchase layer and native game code for three pack purchases.
 * initialize requires an initialized SDK, creates the singleton, registers it as the IAP delegate
 * and fills the table of integer result codes sent back to native code. registerIAPs records which
 * worlds each pack unlocks, and the world lookups here and in EndlessWordplayContentDownloader
 * read that map. purchaseIAP stores a native callback ID per IAP, and onPurchaseCompleted removes
 * it and reports the coded result through purchaseCallback. Most native-facing queries catch every
 * exception, log it and return a neutral value.
 */
package com.zenbevel.EndlessAlphabet;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.zenbevel.psdk.ContentDownloader;
import com.zenbevel.psdk.IAPFacade;
import com.zenbevel.psdk.PlatformSDK;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EndlessWordplayIAPFacade implements IAPFacade.IAPDelegate {
	private static final String PACK_1_IAP_ID = "wordplay_pack1";
	private static final String PACKS_2_3_IAP_ID = "wordplay_packs2_3";
	private static final String PACKS_ALL_IAP_ID = "wordplay_packs1_2_3";
	
	/*	Encapsulates knowledge of how IAPs are configured. Specifically: what this IAP unlocks.	*/
	private Map<String, List<Integer>> worldsForIAPs = new HashMap<String, List<Integer>>();
	
	private static EndlessWordplayIAPFacade instance;
	
	/**
	 * Keyed by IAP ID, so a second purchaseIAP for the same ID before completion overwrites the
	 * earlier callback ID.
	 */
	private ConcurrentMap<String, Integer> purchaseCallbackIds = new ConcurrentHashMap<String, Integer>();
	/**
	 * Filled only in initialize, after PlatformSDK.enableIAPs has already been given the instance.
	 */
	private Map<IAPFacade.IAPPurchaseResult, Integer> purchaseResultCodes = new HashMap<IAPFacade.IAPPurchaseResult, Integer>();
	private Activity activity;
	
	public static EndlessWordplayIAPFacade getInstance() {
		return instance;
	}
	
	/**
	 * Throws RuntimeException unless PlatformSDK is initialized; EndlessWordplayContentDownloader
	 * in turn needs this instance before it registers downloads.
	 */
	public static void initialize(final Activity activity) {
		log("Initializing...");
		if (!PlatformSDK.isInitialized()) {
			log("Cannot initialize the EndlessWordplayIAPFacade class before the Platform SDK has been initialized.");
			
			// Throw an exception, just to be 100% sure.
			throw new RuntimeException("Cannot initialize the EndlessWordplayIAPFacade class before the Platform SDK has been initialized.");
		}
		
		instance = new EndlessWordplayIAPFacade();
		instance.activity = activity;
		PlatformSDK.enableIAPs(instance);

		/*	Key: C++ purchase result
			SUCCESS					= 0;
			ALREADY_IN_PROGRESS		= 1;
			NETWORK_UNAVAILABLE		= 2;
			INVALID_TRANSACTION 	= 3;
			USER_CANCELLED 			= 4;
			ALREADY_PURCHASED 		= 5;
			IAPS_DISABLED 			= 6;
			UNKNOWN_FAILURE 		= 7;	*/
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.SUCCESS, 0);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.ALREADY_IN_PROGRESS, 1);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.NETWORK_UNAVAILABLE, 2);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.INVALID_TRANSACTION, 3);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.USER_CANCELLED, 4);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.ALREADY_PURCHASED, 5);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.IAPS_DISABLED, 6);
		instance.purchaseResultCodes.put(IAPFacade.IAPPurchaseResult.UNKNOWN_FAILURE, 7);
		
		log("Successfully initialized.");
	}
	
	private static void log(String message) {
		Logger.write(message);
	}
	
	private static void log(String message, Throwable t) {
		Logger.write(message, t);
	}
	
	@Override
	public boolean shouldOfferIAPs() {
		return true; // Endless Wordplay always offers IAPs.
	}
	
	/**
	 * Packs 2-3 together with pack 1 cover the same nine worlds as the all-packs ID. Until this
	 * runs worldsForIAPs is empty, so every world lookup finds no IAPs.
	 */
	@Override
	public void registerIAPs(IAPFacade.IAPRegistrar registrar) {
		registrar.registerIAP(PACK_1_IAP_ID, "Wordplay Pack 1");
		worldsForIAPs.put(PACK_1_IAP_ID, Arrays.asList(1, 2, 3));
		log("Registering IAP " + PACK_1_IAP_ID);
		
		registrar.registerIAP(PACKS_2_3_IAP_ID, "Wordplay Packs 2 and 3");
		worldsForIAPs.put(PACKS_2_3_IAP_ID, Arrays.asList(4, 5, 6, 7, 8, 9));
		log("Registering IAP " + PACKS_2_3_IAP_ID);
		
		registrar.registerIAP(PACKS_ALL_IAP_ID, "Wordplay Packs 1, 2, and 3");
		worldsForIAPs.put(PACKS_ALL_IAP_ID, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));
		log("Registering IAP " + PACKS_ALL_IAP_ID);
	}
	
	/**
	 * @return A list of IAP IDs that would unlock the given world.
	 */
	public List<String> getIAPIdsThatContainWorld(int worldNumber) {
		// Only worlds 1 to 9 are accepted; others throw. Example: world 2 yields the pack-1 and
		// all-packs IDs, in HashMap iteration order, so callers should not rely on the order.
		if (worldNumber < 1 || worldNumber > 9) {
			throw new RuntimeException("Did not recognize a world with number " + worldNumber + ".");
		}
		
		List<String> toReturn = new ArrayList<String>();
		
		for (String iapId : worldsForIAPs.keySet()) {
			List<Integer> worldsForIAP = worldsForIAPs.get(iapId);
			if (worldsForIAP.contains(worldNumber)) {
				toReturn.add(iapId);
			}
		}
		
		return toReturn;
	}
	
	@Override
	public void onPurchaseCompleted(String purchasedIAPId, IAPFacade.IAPPurchaseResult result) {
		log("Purchase was successfully completed for IAP " + purchasedIAPId + ".");
		
		// Invoke the callback that was registered along with this purchase flow.	
		Integer callbackId = purchaseCallbackIds.remove(purchasedIAPId);
		log("Invoking purchase-complete callback with an ID of " + callbackId + " and result of " + result + ".");
		// remove makes each stored callback fire at most once; a completion with no stored ID,
		// meaning no matching purchaseIAP call, is logged and dropped.
		if (callbackId == null) {
			return;
		}
		
		// Translates the SDK result to the 0 to 7 code listed in initialize before calling native
		// code.
		purchaseCallback(purchaseResultCodes.get(result), callbackId);
	}
	
	/**
	 * Passes COMPLETE, but the downloader forwards its currently queried status instead of this
	 * value.
	 */
	@Override
	public void onIAPRevokeCompleted() {
		// Let the C++ code know that the download state has changed after the revoke.
		EndlessWordplayContentDownloader.getInstance().onDownloadStateChanged(ContentDownloader.ClientFacingDownloadStatus.COMPLETE);
	}
	
	/**
	 * Returns false both when the IAP is not purchased and when the lookup throws.
	 */
	public boolean isIAPPurchased(String iapId) {
		try {
			log("isIAPPurchased was called from JNI for IAP " + iapId);
			boolean isPurchased = IAPFacade.getInstance().isIAPPurchased(iapId);
			log("isIAPPurchased result: " + isPurchased);
			
			return isPurchased;
		} catch (Exception e) {
			log("isIAPPurchased threw an exception for IAP " + iapId);
			return false;
		}
	}
	
	/**
	 * Returns true at the first purchased pack whose world list contains worldNumber. Example:
	 * world 5 counts as purchased through packs-2-3 or all-packs; pack 1 alone does not unlock it.
	 */
	public boolean isWorldPurchased(int worldNumber) {
		try {
			log("isWorldPurchased was called from JNI for world #" + worldNumber);
			
			// Perform a reverse-mapping from world number to the IAPs that unlock this world.
			for (String iapId : worldsForIAPs.keySet()) {
				List<Integer> worldsForThisIAP = worldsForIAPs.get(iapId);
				if (worldsForThisIAP.contains(worldNumber)) {
					// Does the user have this particular IAP?
					IAPFacade.IAPInfo iapInfo = IAPFacade.getInstance().getIAPById(iapId);
					if (iapInfo == null) {
						log("Did not recognize the IAP " + iapId + "; treating it as not purchased.");
						return false;
					}
					if (iapInfo.hasBeenPurchased) {
						log("World #" + worldNumber + " has been purchased as part of IAP " + iapId + ".");
						return true;
					}
				}
			}
			
			log("World #" + worldNumber + " has not been purchased.");
			return false;
		} catch (Exception e) {
			log("isWorldPurchased threw an exception for world #" + worldNumber);
			return false;
		}
	}
	
	/**
	 * Walks every IAP the SDK lists, not only the three registered here.
	 */
	public boolean isAnyPackPurchased() {
		try {
			log("isAnyPackPurchased was called from JNI.");
			
			for (IAPFacade.IAPInfo iap : IAPFacade.getInstance().getAllIAPs()) {
				if (iap.hasBeenPurchased) {
					log("isAnyPackPurchased result: true (" + iap.id + ") was purchased.");
					return true;
				}
			}
			
			log("isAnyPackPurchased result: false");
			
			return false;
		} catch (Exception e) {
			log("isAnyPackPurchased threw an exception.", e);
			return false;
		}
	}
	
	/**
	 * Returns 1 to badge the page while neither packs-2-3 nor all-packs is purchased, and 0
	 * otherwise or on exception. Example: only pack 1 bought leaves both flags false, so the count
	 * is 1; after all-packs it is 0.
	 */
	public int getMorePageBadgeCount() {
		// Show a badge unless the user has purchased either Packs 2+3 or Packs 1-3.
		boolean hasSome2And3Packs = false;
		boolean has123Packs = false;	
		
		try {
			List<IAPFacade.IAPInfo> allIAPs = IAPFacade.getInstance().getAllIAPs();
			
			for (IAPFacade.IAPInfo eachIAP : allIAPs) {
				if (eachIAP.id.equals(PACKS_2_3_IAP_ID)) {
					hasSome2And3Packs = eachIAP.hasBeenPurchased;
				}
				if (eachIAP.id.equals(PACKS_ALL_IAP_ID)) {
					has123Packs = eachIAP.hasBeenPurchased;
				}
			}
		} catch (Exception e) {
			log("getMorePageBadgeCount threw an exception.", e);
			return 0;
		}
		
		if (!hasSome2And3Packs && !has123Packs) {
			return 1;
		}
		
		return 0;
	}
	
	public String getSerializedIAPIds() {
		try {
			log("getSerializedIAPIds was called from JNI.");
			
			// Built from the constants, not from what the SDK reports:
			// "wordplay_pack1,wordplay_packs2_3,wordplay_packs1_2_3".
			String toReturn = PACK_1_IAP_ID + "," + PACKS_2_3_IAP_ID + "," + PACKS_ALL_IAP_ID;
			log("getSerializedIAPIdsAvailableForPurchase result: " + toReturn);
			
			return toReturn;
		} catch (Exception e) {
			log("getSerializedIAPIdsAvailableForPurchase threw an exception.", e);
			return "";
		}
	}
	
	public String getLocalizedPriceForIAP(String iapId) {
		try {
			log("getLocalizedPriceForIAP was called from JNI.");
			
			IAPFacade.IAPInfo iapInfo = IAPFacade.getInstance().getIAPById(iapId);
			// An ID the SDK does not know gives an empty price string.
			String result = iapInfo == null ? "" : iapInfo.priceAsLocalizedString;
			log("getLocalizedPriceForIAP result for IAP " + iapId + ": " + result);
			
			return result;
		} catch (Exception e) {
			log("getLocalizedPriceForIAP threw an exception.", e);
			return "";
		}
	}
	
	public String getThumbnailPathForIAP(String iapId) {
		try {
			log("getThumbnailPathForIAP was called from JNI.");
			
			// Example: "wordplay_pack1" resolves to .../iaps/wordplay_packs1_2_3/thumb.jpg; the
			// other two IDs use their own folder. The log line shows the substituted ID.
			if (PACK_1_IAP_ID.equals(iapId)) {
				iapId = PACKS_ALL_IAP_ID; // Use the 1-3-pack image for the 1st pack too.
			}
			
			String result = "assets/monster_bundles/global_bundle/wordplay_bundles/iaps/" + iapId + "/thumb.jpg";
			log("getThumbnailPathForIAP result for IAP " + iapId + ": " + result);
			
			return result;
		} catch (Exception e) {
			log("getThumbnailPathForIAP threw an exception.", e);
			return "";
		}
	}
	
	public int getFirstWaypointForIAP(String iapId) {
		try {
			log("getFirstWaypointForIAP was called from JNI.");
			
			// 4 is one past the downloader's LAST_PRE_SHIPPED_WAYPOINT of 3, and 31 is the first
			// waypoint its ten-per-world mapping puts in world 4. Any other ID, including null,
			// gets 4.
			int firstWaypointNumber = PACKS_2_3_IAP_ID.equals(iapId) ? 31 : 4; // Packs 2+3 start at the beginning of world 4; otherwise, at the first waypoint that isn't pre-shipped.
			log("getFirstWaypointForIAP result for IAP " + iapId + ": " + firstWaypointNumber);
			
			return firstWaypointNumber;
		} catch (Exception e) {
			log("getFirstWaypointForIAP threw an exception.", e);
			return -1;
		}
	}
	
	public int getLastWaypointForIAP(String iapId) {
		try {
			log("getLastWaypointForIAP was called from JNI.");
			
			// 30 and 90 are the last waypoints the ten-per-world mapping places in worlds 3 and 9;
			// any ID other than pack 1 gets 90.
			int lastWaypointNumber = PACK_1_IAP_ID.equals(iapId) ? 30 : 90; // Last waypoint is either the end of world 3 or the end of world 9, depending upon their IAP.
			log("getLastWaypointForIAP result for IAP " + iapId + ": " + lastWaypointNumber);
			
			return lastWaypointNumber;
		} catch (Exception e) {
			log("getLastWaypointForIAP threw an exception.", e);
			return -1;
		}
	}
	
	public boolean isPurchaseFlowInProgress() {
		try {
			log("isPurchaseFlowInProgress was called from JNI.");
			
			boolean result = IAPFacade.getInstance().isIAPPurchasePending();
			log("isPurchaseFlowInProgress result: " + result);
			
			return result;
		} catch (Exception e) {
			log("isPurchaseFlowInProgress threw an exception.", e);
			return false;
		}
	}
	
	/**
	 * The callback ID is stored before the flow launches so onPurchaseCompleted can find it. A
	 * failure here is only logged, and this method itself never calls back into native code.
	 */
	public void purchaseIAP(String iapId, int callbackId) {
		try {
			log("purchaseIAP was called from the JNI, for IAP " + iapId + " and a callback ID of " + callbackId + ".");
			purchaseCallbackIds.put(iapId, callbackId);
			IAPFacade.getInstance().launchIAPPurchaseFlow(iapId);
		} catch (Exception e) {
			log("purchaseIAP threw an exception.", e);
		}
	}
	
	public boolean isDeviceTall() {
		DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics();
		// The cast before dividing avoids integer division, which would give 0 whenever height is
		// below width. Example: height 1080 and width 1920 give 0.5625, tall; height 1080 and
		// width 2400 give 0.45, not tall.
		float aspectRatio = (float)displayMetrics.heightPixels / displayMetrics.widthPixels;
		if (aspectRatio >= 0.55) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A native bridge for Wordplay to invoke the results of an IAP purchase that was started with a JNI call to purchaseIAP.
	 * @param purchaseResultCode 0 = success, 1 = already in progress, 2 = network unavailable, 3 = invalid transaction, 4 = user cancelled, 5 = already purchased,
	 * 6 = IAPs disabled, 7 = unknown failure.
	 * @param callbackId
	 */
	public native void purchaseCallback(int purchaseResultCode, int callbackId);
}
