/*
 * Runs world downloads end to end against a local HTTP server. serveWorlds builds each zip in
 * memory and points the downloader at the server through the contentdownloader.host property.
 * buyPacks2And3 launches the app, marks the pack paid, buys it, runs the main looper and then
 * polls the download state. The tests check the final state number, the "engine" log and the
 * folder path reported for chosen waypoints.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenbevel.psdk.IAPFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EndlessWordplayContentDownloaderTest {
	private HttpServer server;
	
	/** Serves world4.zip to worldN.zip (N = lastWorld), each with a data file per waypoint. */
	private void serveWorlds(int lastWorld) throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the host property is
		// set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (int world = 4; world <= lastWorld; world++) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				// World w holds waypoints 10w-9 to 10w; world 4, for example, holds wp31 to wp40,
				// each with a data.json containing "{}".
				for (int waypoint = world * 10 - 9; waypoint <= world * 10; waypoint++) {
					out.putNextEntry(new ZipEntry("wp" + waypoint + "_game/data.json"));
					out.write("{}".getBytes());
				}
			}
			final byte[] body = zip.toByteArray();
			// Only worlds 4 to lastWorld get a context, so a request for a higher world is not
			// answered with a zip.
			server.createContext("/android-bundles-production/wordplay/world" + world + ".zip", exchange -> {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
		}
		server.start();
		System.setProperty("contentdownloader.host", "http://127.0.0.1:" + server.getAddress().getPort());
	}
	
	@After
	public void stopServer() {
		// Every test calls serveWorlds first, so server is set here; stop(0) closes it without
		// waiting for open exchanges.
		server.stop(0);
	}
	
	/** Buys packs 2+3, which test code has set to paid, and waits for the downloads to end. */
	private EndlessWordplayContentDownloader buyPacks2And3() throws Exception {
		MainActivityTest.launch();
		// The flag is set on the shared IAPFacade entry before the purchase, so the purchase is
		// answered as paid ("purchaseCallback 5 1" in the log).
		IAPFacade.getInstance().getIAPById("wordplay_packs2_3").hasBeenPurchased = true;
		EndlessWordplayIAPFacade.getInstance().purchaseIAP("wordplay_packs2_3", 1);
		// This runs the main-thread tasks that were posted, including the answer to the purchase.
		shadowOf(Looper.getMainLooper()).idle();
		EndlessWordplayContentDownloader downloader = EndlessWordplayContentDownloader.getInstance();
		// State 1 is the state logged before 5 in the success run. Polling every 20 ms for at most
		// 500 rounds gives up after about 10 seconds and returns whatever state is current.
		for (int wait = 0; downloader.getDownloadState() == 1 && wait < 500; wait++) {
			Thread.sleep(20);
		}
		return downloader;
	}
	
	@Test
	public void aPaidPackDownloadsAndUnpacksItsWorlds() throws Exception {
		serveWorlds(9);
		EndlessWordplayContentDownloader downloader = buyPacks2And3();
		
		assertEquals(5, downloader.getDownloadState());
		assertEquals(Arrays.asList("purchaseCallback 5 1", "onDownloadStateChanged 1", "onDownloadStateChanged 5"), MainActivityTest.log("engine"));
		String waypoint35 = downloader.getFolderPathForWaypointGameData(35);
		// Waypoint 35 falls in world 4 (31 to 40), so its folder is inside the unpacked world4
		// download.
		assertTrue(waypoint35, waypoint35.endsWith("/world4/wp35_game"));
		assertTrue(new File(waypoint35, "data.json").isFile());
		assertTrue(new File(downloader.getFolderPathForWaypointGameData(90), "data.json").isFile());
		// Waypoints 2 and 15 are not in the downloaded worlds 4 to 9: one gives a path in the
		// global bundle, the other an empty string.
		assertEquals("$(GLOBAL)/wordplay_bundles/AlphabotWorld/Map/waypoints/wp2_game", downloader.getFolderPathForWaypointGameData(2));
		assertEquals("", downloader.getFolderPathForWaypointGameData(15));
	}
	
	@Test
	public void aZipTheServerLacksFailsTheDownload() throws Exception {
		serveWorlds(8);
		EndlessWordplayContentDownloader downloader = buyPacks2And3();
		
		// With serveWorlds(8), world9.zip is missing, so the test expects state 2 and no folder
		// for waypoint 85, which lies in world 9.
		assertEquals(2, downloader.getDownloadState());
		assertEquals("", downloader.getFolderPathForWaypointGameData(85));
	}
}
