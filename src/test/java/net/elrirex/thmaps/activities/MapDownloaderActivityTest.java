/*
 * Robolectric tests for MapDownloaderActivity, opened from the map screen's menu, whose list is
 * filled from MapServer serving the "served" folder. A test taps a row, picks an item from that
 * row's dialog, then waits with host.runUntil until the row's state text or a dialog shows the
 * outcome. It then checks the file under thmaps/maps, the purchase database or the started
 * activities. Purchases go through host.market, and Consts supplies the billing service action.
 */
package net.elrirex.thmaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import net.elrirex.thmaps.Host;
import net.elrirex.thmaps.Map;
import net.elrirex.thmaps.MapFiles;
import net.elrirex.thmaps.R;
import net.elrirex.thmaps.billing.Consts;
import net.elrirex.thmaps.billing.PurchaseDatabase;
import net.elrirex.thmaps.services.MapManager;
import net.elrirex.thmaps.stubs.MapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapDownloaderActivityTest {
	/**
	 * Product id of the Kings Canyon map. It is used both to mark the map paid on host.market and
	 * to look it up in the purchase database.
	 */
	static final String KINGS_CANYON = "net.elrirex.thmaps.kingscyn";
	private final Host host = new Host();
	/**
	 * The served folder sits beside external storage, not inside thmaps/maps, so a served file
	 * never counts as downloaded by accident.
	 */
	private final File served = new File(Environment.getExternalStorageDirectory().getParentFile(), "served");
	private final File mapDir = new File(Environment.getExternalStorageDirectory(), "thmaps/maps");

	@Before
	public void serve() throws Exception {
		// Runs before every test, so each download in this class fetches from the served folder.
		MapServer.serve(served);
	}

	MapDownloaderActivity openDownloader() {
		return openDownloaderWith(host);
	}

	/** Opens the downloader from the map screen's menu and waits for its list. */
	static MapDownloaderActivity openDownloaderWith(Host host) {
		MapActivity map = host.startMap(null).get();
		shadowOf(map).clickMenuItem(R.id.map_downloader);
		final MapDownloaderActivity downloader = Robolectric.buildActivity(MapDownloaderActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();
		// The tests assume the list holds exactly 12 maps once loading is done.
		host.runUntil(() -> downloader.mapList.size() == 12);
		return downloader;
	}

	/**
	 * Linear search by name. A missing name throws an AssertionError carrying that name instead of
	 * returning an index that would hit the wrong row.
	 */
	static int position(MapDownloaderActivity downloader, String name) {
		for (int i = 0; i < downloader.mapList.size(); i++)
			if (downloader.mapList.get(i).name.equals(name))
				return i;
		throw new AssertionError(name);
	}

	static String state(MapDownloaderActivity downloader, String name) {
		int position = position(downloader, name);
		// Builds a fresh row with no convertView and reads its state text, so the result reflects
		// the adapter's current data, not a cached view.
		return ((TextView) downloader.listAdapter.getView(position, null, downloader.getListView())
				.findViewById(R.id.map_list_item_state)).getText().toString();
	}

	/**
	 * The dialog title must equal the map's name before the item is clicked. The meaning of item
	 * indexes depends on the map's state; for example, 0 starts a download or purchase and 1
	 * deletes a downloaded map.
	 */
	private void tap(MapDownloaderActivity downloader, String name, int item) {
		downloader.getListView().performItemClick(null, position(downloader, name), 0);
		host.run();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(name, String.valueOf(shadowOf(menu).getTitle()));
		shadowOf(menu).clickOnItem(item);
		host.run();
	}

	@Test
	public void listsEveryMapWithItsStateAndPrice() {
		MapDownloaderActivity downloader = openDownloader();
		assertEquals("For sale: $5.95", state(downloader, "Kings Canyon"));
		assertEquals("Free", state(downloader, "California Background"));
		assertEquals(Map.TYPE_COMMERCIAL, downloader.mapList.get(0).type);

		// The row is built for Utah and then recycled for Nevada. A progress update for Utah must
		// leave the bar on that row, which now shows Nevada, at 0.
		View row = downloader.listAdapter.getView(position(downloader, "Utah Background"), null, downloader.getListView());
		downloader.listAdapter.getView(position(downloader, "Nevada Background"), row, downloader.getListView());
		downloader.updateMapList(downloader.mapList.get(position(downloader, "Utah Background")), 100, 50);
		assertEquals("a recycled row keeps its own map's progress", 0,
				((ProgressBar) row.findViewById(R.id.map_list_item_progress)).getProgress());
	}

	@Test
	public void freeMapDownloadsToItsPathAndTurnsDownloaded() throws Exception {
		// Builds the archive at the served path first, so its bytes can be compared with the
		// downloaded copy.
		byte[] archive = Files.readAllBytes(MapFiles.gemf(new File(served, "dist/gs-nevada.gemf"),
				MapFiles.tiles("5/5/12", MapFiles.tile(0x00ff00))).toPath());
		MapDownloaderActivity downloader = openDownloader();
		tap(downloader, "California Background", 1);
		tap(downloader, "Nevada Background", 0);
		host.runUntil(() -> "Downloaded".equals(state(downloader, "Nevada Background")));
		assertTrue(java.util.Arrays.equals(archive, Files.readAllBytes(new File(mapDir, "gs-nevada.gemf").toPath())));
	}

	@Test
	public void cancelledDownloadTurnsAvailable() throws Exception {
		new File(served, "dist").mkdirs();
		// setLength makes a 200 × 2^20 = 209,715,200-byte file, large enough that the download is
		// still running when the test taps the row again and confirms the cancel.
		try (RandomAccessFile big = new RandomAccessFile(new File(served, "dist/gs-utah.gemf"), "rw")) {
			big.setLength(200L << 20);
		}
		MapDownloaderActivity downloader = openDownloader();
		tap(downloader, "Utah Background", 0);
		host.runUntil(() -> "Downloading…".equals(state(downloader, "Utah Background")));
		downloader.getListView().performItemClick(null, position(downloader, "Utah Background"), 0);
		host.run();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> "Free".equals(state(downloader, "Utah Background")));
		// Cancelling must leave no partial file behind.
		assertFalse(new File(mapDir, "gs-utah.gemf").exists());
	}

	@Test
	public void deletedMapIsGoneAndTurnsAvailable() throws Exception {
		// Writing the archive into thmaps/maps before opening makes the list show Oregon as
		// Downloaded, which offers delete at item 1.
		File oregon = MapFiles.gemf(new File(mapDir, "gs-oregon.gemf"), MapFiles.tiles("5/5/11", MapFiles.tile(0)));
		MapDownloaderActivity downloader = openDownloader();
		assertEquals("Downloaded", state(downloader, "Oregon Background"));
		tap(downloader, "Oregon Background", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> "Free".equals(state(downloader, "Oregon Background")));
		assertFalse(oregon.exists());
	}

	@Test
	public void aFileTheServerLacksShowsTheError() {
		MapDownloaderActivity downloader = openDownloader();
		tap(downloader, "Arizona Background", 0);
		host.runUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith("Error: java.io.FileNotFoundException"));
		assertEquals("Free", state(downloader, "Arizona Background"));
	}

	@Test
	public void zoomToMapShowsItsBoundingBox() {
		MapDownloaderActivity downloader = openDownloader();
		tap(downloader, "Death Valley", 1);
		Intent intent = shadowOf(downloader).getNextStartedActivity();
		// The started intent must carry the map's own box under "boundingBox". The map screen
		// opened from it has to zoom past level 5 with its centre inside that box.
		BoundingBoxE6 box = (BoundingBoxE6) intent.getSerializableExtra("boundingBox");
		assertEquals(downloader.mapList.get(position(downloader, "Death Valley")).boundingBox, box);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		host.runUntil(() -> MapActivityTest.mapView(map).getZoomLevel() > 5);
		GeoPoint centre = (GeoPoint) MapActivityTest.mapView(map).getMapCenter();
		assertTrue(box.contains(centre));
	}

	@Test
	public void noMarketShowsCannotConnect() {
		// Binding to the billing action is made to fail, which must surface the "Cannot connect"
		// dialog as soon as the downloader opens.
		shadowOf(host.app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		MapDownloaderActivity downloader = openDownloader();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("Cannot connect to the market"));
		assertTrue(dialog.isShowing());
	}

	/**
	 * Checks column 0 of every purchased row against productId and closes the cursor before
	 * returning.
	 */
	private static boolean owned(MapDownloaderActivity activity, String productId) {
		Cursor c = new PurchaseDatabase(activity).queryAllPurchasedItems();
		boolean owned = false;
		while (c.moveToNext())
			owned |= c.getString(0).equals(productId);
		c.close();
		return owned;
	}

	@Test
	public void unpaidPurchaseLeavesTheMapForSale() {
		MapDownloaderActivity downloader = openDownloader();
		tap(downloader, "Kings Canyon", 0);
		host.run();
		assertEquals("For sale: $5.95", state(downloader, "Kings Canyon"));
		assertFalse(owned(downloader, KINGS_CANYON));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(new File(mapDir, "th-kingscyn-e1.gemf").exists());
	}

	@Test
	public void paidPurchaseMarksTheMapBoughtAndDownloadsIt() throws Exception {
		MapFiles.gemf(new File(served, "dist/th-kingscyn-e1.gemf"),
				MapFiles.tiles("5/5/12", MapFiles.encoded(MapFiles.tile(0xff0000), 149)));
		MapDownloaderActivity downloader = openDownloader();
		// markPaid before the tap completes the purchase. The ownership checks hold right after
		// tap, before waiting for the download.
		host.market.markPaid(KINGS_CANYON);
		tap(downloader, "Kings Canyon", 0);
		assertTrue(owned(downloader, KINGS_CANYON));
		assertTrue(downloader.mapList.get(position(downloader, "Kings Canyon")).isPurchased);
		host.runUntil(() -> "Downloaded".equals(state(downloader, "Kings Canyon")));
		assertTrue(new File(mapDir, "th-kingscyn-e1.gemf").exists());
	}

	@Test
	public void ownedItemsAreRestoredOnce() {
		host.market.markPaid(KINGS_CANYON);
		MapDownloaderActivity downloader = openDownloader();
		assertTrue(owned(downloader, KINGS_CANYON));
		assertTrue(downloader.getPreferences(0).getBoolean("db_initialized", false));

		host.market.markPaid("net.elrirex.thmaps.dv");
		openDownloader();
		assertFalse("no second restore", owned(downloader, "net.elrirex.thmaps.dv"));
	}
}
