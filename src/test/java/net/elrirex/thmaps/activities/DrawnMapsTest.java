/*
 * Checks which map archives the tile provider draws from and in what order. Before each test it
 * writes two GEMF archives to the maps folder, a plain one with two green tiles and a commercial
 * one with one red tile XORed with key 149, and a blue PNG in a folder that MapServer serves.
 * Colours are read at the centre pixel once the provider returns a drawable.
 */
package net.elrirex.thmaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.util.Collections;

import net.elrirex.thmaps.EncryptedProvider;
import net.elrirex.thmaps.EncryptionEngine;
import net.elrirex.thmaps.Host;
import net.elrirex.thmaps.Map;
import net.elrirex.thmaps.MapFiles;
import net.elrirex.thmaps.MapTileProviderBasic;
import net.elrirex.thmaps.stubs.MapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawnMapsTest {
	/**
	 * Opaque ARGB values, the form getPixel returns.
	 */
	private static final int GREEN = 0xff00ff00, RED = 0xffff0000, BLUE = 0xff0000ff;
	private final Host host = new Host();
	private final File served = new File(Environment.getExternalStorageDirectory().getParentFile(), "tiles-served");
	private final File mapDir = new File(Environment.getExternalStorageDirectory(), "thmaps/maps");

	@Before
	public void maps() throws Exception {
		MapFiles.gemf(new File(mapDir, "gs-california.gemf"),
				MapFiles.tiles("5/5/12", MapFiles.tile(GREEN), "5/6/12", MapFiles.tile(GREEN)));
		MapFiles.gemf(new File(mapDir, "th-kingscyn-e1.gemf"),
				MapFiles.tiles("5/5/12", MapFiles.encoded(MapFiles.tile(RED), 149)));
		// Laid out as zoom/x/y.png for tile 5/9/9, which neither archive holds.
		new File(served, "5/9").mkdirs();
		java.nio.file.Files.write(new File(served, "5/9/9.png").toPath(), MapFiles.tile(BLUE));
		MapServer.serve(served);
	}

	private int colourOf(MapTileProviderBase provider, int zoom, int x, int y) {
		final MapTile tile = new MapTile(zoom, x, y);
		final Drawable[] drawn = new Drawable[1];
		// getMapTile gives null until the tile is loaded, so the host keeps running until a
		// drawable comes back.
		host.runUntil(() -> (drawn[0] = provider.getMapTile(tile)) != null);
		return ((BitmapDrawable) drawn[0]).getBitmap().getPixel(128, 128);
	}

	private MapActivity mapScreenOwning(boolean ownsKingsCanyon) {
		// Marks the product paid in the host's market and opens the downloader with it, before the
		// map screen starts.
		if (ownsKingsCanyon) {
			host.market.markPaid(MapDownloaderActivityTest.KINGS_CANYON);
			MapDownloaderActivityTest.openDownloaderWith(host);
		}
		final MapActivity map = host.startMap(null).get();
		// Both archives in the maps folder are listed, owned or not.
		host.runUntil(() -> map.mapList.size() == 2);
		return map;
	}

	@Test
	public void ownedMapsAreDrawnInLayerOrderThenTheTileServer() {
		MapActivity map = mapScreenOwning(true);
		assertEquals("Kings Canyon", map.mapDrawList.get(0).name);
		// Both archives hold 5/5/12; red shows that the commercial layer, first in the draw list,
		// wins and its XOR is undone.
		assertEquals("the commercial map's tile, decoded", RED, colourOf(map.encryptedTileProvider, 5, 5, 12));
		assertEquals(GREEN, colourOf(map.encryptedTileProvider, 5, 6, 12));
		assertEquals("no map holds it", BLUE, colourOf(map.encryptedTileProvider, 5, 9, 9));

		// Bar button 3 opens the layer list; clicking item 0 turns off the first layer, Kings
		// Canyon, leaving one entry.
		MapActivityTest.barButton(map, 3).performClick();
		host.run();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.run();
		assertEquals(1, map.mapDrawList.size());
		assertEquals("its layer turned off", GREEN, colourOf(map.encryptedTileProvider, 5, 5, 12));
	}

	@Test
	public void aCommercialMapNotOwnedIsNotDrawn() {
		MapActivity map = mapScreenOwning(false);
		assertEquals(1, map.mapDrawList.size());
		// Only the plain archive is drawn, so 5/5/12 comes out green.
		assertFalse(map.mapDrawList.get(0).type == Map.TYPE_COMMERCIAL);
		assertEquals(GREEN, colourOf(map.encryptedTileProvider, 5, 5, 12));
	}

	@Test
	public void otherProviderChainsServeDrawListArchives() {
		Map kings = new Map("Kings Canyon", Map.STATE_DOWNLOADED, Map.TYPE_COMMERCIAL, "http://maps.example/dist/",
				"th-kingscyn-e1.gemf", new File(mapDir, "th-kingscyn-e1.gemf"), 10);
		EncryptionEngine engine = new EncryptionEngine(149);
		// Both provider chains, given the same map and key 149, decode the red tile.
		assertEquals(RED, colourOf(new EncryptedProvider(Collections.singletonList(kings), engine, host.app), 5, 5, 12));
		assertEquals(RED, colourOf(new MapTileProviderBasic(host.app, TileSourceFactory.DEFAULT_TILE_SOURCE,
				Collections.singletonList(kings), engine), 5, 5, 12));
		// The served tile file is still in place after both providers ran.
		assertTrue(new File(served, "5/9/9.png").exists());
	}
}
