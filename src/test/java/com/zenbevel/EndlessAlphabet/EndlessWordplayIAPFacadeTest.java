/*
 * Tests the app's IAP facade over three packs, which count as unpaid until a test sets
 * hasBeenPurchased. The tests cover which packs contain which world, the store id list, prices,
 * thumbnails and waypoint ranges, and tall-screen detection from the screen qualifiers. They also
 * check the purchase and revoke answers that reach the engine, read from the "engine" log.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenbevel.psdk.IAPFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class EndlessWordplayIAPFacadeTest {
	private static final String PACK_1 = "wordplay_pack1";
	private static final String PACKS_2_3 = "wordplay_packs2_3";
	private static final String PACKS_ALL = "wordplay_packs1_2_3";
	
	@Test
	public void nothingIsOwnedUnpaid() throws Exception {
		MainActivityTest.launch();
		EndlessWordplayIAPFacade iaps = EndlessWordplayIAPFacade.getInstance();
		
		assertFalse(iaps.isIAPPurchased(PACK_1));
		assertFalse(iaps.isWorldPurchased(1));
		assertFalse(iaps.isAnyPackPurchased());
		// With nothing owned the badge shows 1; after packs 2 and 3 are bought it shows 0.
		assertEquals(1, iaps.getMorePageBadgeCount());
		// The sets ignore order. World 2 lies in pack 1 and the full pack, and world 5 in packs 2
		// and 3 and the full pack. World 10 is past the nine worlds and must throw.
		assertEquals(new HashSet<String>(Arrays.asList(PACK_1, PACKS_ALL)), new HashSet<String>(iaps.getIAPIdsThatContainWorld(2)));
		assertEquals(new HashSet<String>(Arrays.asList(PACKS_2_3, PACKS_ALL)), new HashSet<String>(iaps.getIAPIdsThatContainWorld(5)));
		try {
			iaps.getIAPIdsThatContainWorld(10);
			fail();
		} catch (RuntimeException expected) {
		}
	}
	
	@Test
	public void theStoreDescribesEachPack() throws Exception {
		MainActivityTest.launch();
		EndlessWordplayIAPFacade iaps = EndlessWordplayIAPFacade.getInstance();
		
		// The ids are expected as one comma-joined string in this fixed order, which the loop
		// below splits.
		assertEquals(PACK_1 + "," + PACKS_2_3 + "," + PACKS_ALL, iaps.getSerializedIAPIds());
		for (String pack : iaps.getSerializedIAPIds().split(",")) {
			assertFalse(iaps.getLocalizedPriceForIAP(pack).isEmpty());
			String thumbnail = iaps.getThumbnailPathForIAP(pack);
			// The thumbnail path starts with "assets/", which AssetManager does not take. Opening
			// the remainder throws if the file is missing, so open and close is the whole check.
			RuntimeEnvironment.getApplication().getAssets().open(thumbnail.substring("assets/".length())).close();
		}
		assertEquals("", iaps.getLocalizedPriceForIAP("unknown"));
		// Pack 1 covers waypoints 4 to 30, packs 2 and 3 cover 31 to 90 (worlds 4 to 9 at ten
		// each), and the full pack covers 4 to 90.
		assertEquals(4, iaps.getFirstWaypointForIAP(PACK_1));
		assertEquals(30, iaps.getLastWaypointForIAP(PACK_1));
		assertEquals(31, iaps.getFirstWaypointForIAP(PACKS_2_3));
		assertEquals(90, iaps.getLastWaypointForIAP(PACKS_2_3));
		assertEquals(4, iaps.getFirstWaypointForIAP(PACKS_ALL));
		assertEquals(90, iaps.getLastWaypointForIAP(PACKS_ALL));
	}
	
	@Test
	public void aTallScreenIsToldFromAWideOne() throws Exception {
		// 640 by 360 is a ratio of about 1.78 and 800 by 360 about 2.22; the test expects only the
		// first to count as tall.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		MainActivityTest.launch();
		assertTrue(EndlessWordplayIAPFacade.getInstance().isDeviceTall());
		
		RuntimeEnvironment.setQualifiers("w800dp-h360dp-land");
		MainActivityTest.launch();
		assertFalse(EndlessWordplayIAPFacade.getInstance().isDeviceTall());
	}
	
	@Test
	public void buyingAnswersTheEngineThroughTheCallback() throws Exception {
		MainActivityTest.launch();
		EndlessWordplayIAPFacade iaps = EndlessWordplayIAPFacade.getInstance();
		
		// 42 is a request number that comes back in the engine callback. The flow stays in
		// progress until the main looper runs the posted answer.
		iaps.purchaseIAP(PACK_1, 42);
		assertTrue(iaps.isPurchaseFlowInProgress());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(iaps.isPurchaseFlowInProgress());
		assertTrue(MainActivityTest.log("engine").contains("purchaseCallback 6 42"));
		
		// Marking the pack paid changes the answer code from 6 to 5 and makes its worlds owned.
		IAPFacade.getInstance().getIAPById(PACKS_2_3).hasBeenPurchased = true;
		iaps.purchaseIAP(PACKS_2_3, 43);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MainActivityTest.log("engine").contains("purchaseCallback 5 43"));
		assertTrue(iaps.isWorldPurchased(4));
		assertFalse(iaps.isWorldPurchased(1));
		assertEquals(0, iaps.getMorePageBadgeCount());
	}
	
	@Test
	public void aRevokeTellsTheEngineTheDownloadState() throws Exception {
		MainActivityTest.launch();
		// A revoke is expected to pass the current download state, 5 here, to the engine.
		EndlessWordplayIAPFacade.getInstance().onIAPRevokeCompleted();
		
		assertTrue(MainActivityTest.log("engine").contains("onDownloadStateChanged 5"));
	}
}
