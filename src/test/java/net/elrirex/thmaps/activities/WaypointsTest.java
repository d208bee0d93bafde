/*
 * Tests adding, editing, listing, deleting, sending, saving and loading waypoints through
 * MapActivity touches, NewWaypointActivity, WaypointEditorActivity, WaypointManagerActivity,
 * WaypointsSaveActivity and WaypointsLoadActivity. Helpers read and write the waypoint database
 * directly, and each one opens and closes an adaptor. The load helper feeds a file through the
 * manager's pick-file result and a registered content URI. Screens that finish their work start
 * MapActivity, or the manager when opened from it, and started() checks which one was started.
 */
package net.elrirex.thmaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import net.elrirex.thmaps.Host;
import net.elrirex.thmaps.R;
import net.elrirex.thmaps.Waypoint;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {
	private final Host host = new Host();
	private final File waypointDir = new File(Environment.getExternalStorageDirectory(), "thmaps/waypoints");

	/**
	 * Results come back sorted by name, which the index-based assertions in these tests depend on.
	 */
	private List<Waypoint> waypoints() {
		WaypointDatabaseAdaptor db = new WaypointDatabaseAdaptor(host.app).open();
		List<Waypoint> all = db.getAllWaypointsOrderedByName();
		db.close();
		return all;
	}

	/**
	 * Inserts the waypoint, then searches the sorted list by name to return the stored record with
	 * its id. Duplicate names return the first match.
	 */
	private Waypoint add(String name, double latitude, double longitude) {
		WaypointDatabaseAdaptor db = new WaypointDatabaseAdaptor(host.app).open();
		db.addWaypoint(new GeoPoint(latitude, longitude), name);
		db.close();
		for (Waypoint w : waypoints())
			if (w.getName().equals(name))
				return w;
		throw new AssertionError(name);
	}

	/** The screen draws the map before the user can touch it; the map's projection comes from that. */
	private static MapView drawn(MapView map) {
		// The bitmap matches the view's size, so the whole map is drawn once before any touch is
		// sent.
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		return map;
	}

	private static void touch(MapView map, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent from the queue, so consecutive calls see
		// consecutive starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String latestDialogMessage() {
		// Runs pending host work first, so a dialog raised by the last click is already shown.
		host.run();
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void longPressOnTheMapAddsAWaypointThere() {
		MapActivity map = host.startMap(null).get();
		MapView view = drawn(MapActivityTest.mapView(map));
		// A down with no up, followed by a one-second idle of the main looper, counts as a long
		// press at the centre.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = shadowOf(map).getNextStartedActivity();
		GeoPoint centre = (GeoPoint) view.getMapCenter();
		// The default of 99 is not a real latitude near the centre, so a missing extra fails the
		// 0.5-degree check.
		assertEquals(centre.getLatitudeE6() / 1E6, intent.getDoubleExtra("latitude", 99), 0.5);

		NewWaypointActivity add = Robolectric.buildActivity(NewWaypointActivity.class, intent).setup().get();
		// A non-numeric latitude must raise the error dialog and leave the database empty.
		type(add, R.id.waypoint_latitude_edit_text, "north");
		add.findViewById(R.id.waypoint_save_button).performClick();
		assertEquals("Error: Latitude and longitude must be numbers", latestDialogMessage());
		assertTrue(waypoints().isEmpty());

		type(add, R.id.waypoint_name_edit_text, "Camp");
		type(add, R.id.waypoint_latitude_edit_text, "37.5");
		add.findViewById(R.id.waypoint_save_button).performClick();
		assertEquals("Camp", waypoints().get(0).getName());
		// 37.5 degrees stored as microdegrees is 37.5 × 1E6 = 37500000.
		assertEquals(37500000, waypoints().get(0).getLocation().getLatitudeE6());
		assertEquals(MapActivity.class.getName(), started(add));

		// Cancel on a second screen built from the same intent returns to the map without adding a
		// waypoint.
		NewWaypointActivity cancelled = Robolectric.buildActivity(NewWaypointActivity.class, intent).setup().get();
		cancelled.findViewById(R.id.waypoint_cancel_button).performClick();
		assertEquals(MapActivity.class.getName(), started(cancelled));
		assertEquals(1, waypoints().size());
	}

	@Test
	public void tapOnAMarkerOpensTheEditorThatSavesDeletesAndShowsOnTheMap() {
		Waypoint lake = add("Lake", 37.25, -118.5);
		// Centring the map on the lake at zoom 14 puts its marker under the screen centre. A
		// down/up tap there then opens the editor with the lake's id.
		Intent centred = new Intent().putExtra("latitude", 37.25f).putExtra("longitude", -118.5f).putExtra("zoom", 14);
		MapActivity map = host.startMap(centred).get();
		MapView view = drawn(MapActivityTest.mapView(map));
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent edit = shadowOf(map).getNextStartedActivity();
		assertEquals(lake.getId(), edit.getIntExtra("waypoint_id", -1));

		// An editor started without a waypoint id goes straight back to MapActivity.
		assertEquals("no waypoint to edit", MapActivity.class.getName(),
				started(Robolectric.buildActivity(WaypointEditorActivity.class).setup().get()));
		WaypointEditorActivity editor = Robolectric.buildActivity(WaypointEditorActivity.class, edit).setup().get();
		assertEquals("Lake", ((TextView) editor.findViewById(R.id.waypoint_name_edit_text)).getText().toString());
		type(editor, R.id.waypoint_longitude_edit_text, "west");
		editor.findViewById(R.id.waypoint_save_button).performClick();
		assertEquals("Error: Latitude and longitude must be numbers", latestDialogMessage());
		type(editor, R.id.waypoint_name_edit_text, "Upper lake");
		type(editor, R.id.waypoint_longitude_edit_text, "-118.75");
		editor.findViewById(R.id.waypoint_save_button).performClick();
		assertEquals("Upper lake", waypoints().get(0).getName());
		// -118.75 is stored as -118750000 microdegrees.
		assertEquals(-118750000, waypoints().get(0).getLocation().getLongitudeE6());
		assertEquals(MapActivity.class.getName(), started(editor));

		// The map button opens MapActivity at zoom 14, centred on the edited longitude.
		editor.findViewById(R.id.waypoint_map_button).performClick();
		Intent show = shadowOf(editor).getNextStartedActivity();
		MapView shown = MapActivityTest.mapView(Robolectric.buildActivity(MapActivity.class, show).setup().get());
		assertEquals(14, shown.getZoomLevel());
		assertEquals(-118.75, shown.getMapCenter().getLongitudeE6() / 1E6, 0.001);

		editor.findViewById(R.id.waypoint_delete_button).performClick();
		host.run();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertTrue(waypoints().isEmpty());
		assertEquals(MapActivity.class.getName(), started(editor));
	}

	@Test
	public void managerListsByNameEditsAndDeletesAll() {
		// The names are inserted in reverse alphabetical order, so the manager's list shows it
		// sorts them itself.
		add("Zebra spring", 36.0, -117.0);
		add("Aspen grove", 37.0, -118.0);
		MapActivity map = host.startMap(null).get();
		shadowOf(map).clickMenuItem(R.id.waypoints);
		WaypointManagerActivity manager = Robolectric.buildActivity(WaypointManagerActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();
		assertEquals("Aspen grove", manager.waypoints.get(0).getName());
		assertEquals("Zebra spring", manager.waypoints.get(1).getName());
		TextView location = manager.getListView().getAdapter().getView(0, null, manager.getListView())
				.findViewById(R.id.waypoint_list_item_location);
		// Row locations read longitude first, then latitude.
		assertEquals("-118.0, 37.0", location.getText().toString());

		// The filter "36" keeps only Zebra spring. Its id is the second in name order, and an
		// editor opened from the manager returns to the manager after saving.
		manager.getListView().setFilterText("36");
		host.runUntil(() -> manager.getListView().getAdapter().getCount() == 1);
		manager.getListView().performItemClick(null, 0, 0);
		Intent edit = shadowOf(manager).getNextStartedActivity();
		assertEquals(waypoints().get(1).getId(), edit.getIntExtra("waypoint_id", -1));
		WaypointEditorActivity editor = Robolectric.buildActivity(WaypointEditorActivity.class, edit).setup().get();
		editor.findViewById(R.id.waypoint_save_button).performClick();
		assertEquals(WaypointManagerActivity.class.getName(), started(editor));

		shadowOf(manager).clickMenuItem(R.id.delete_all_waypoints);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertTrue(waypoints().isEmpty());
		host.runUntil(() -> manager.getListView().getAdapter().getCount() == 0);
	}

	/**
	 * Opened without an intent, as the load and send helpers do not need the map screen.
	 */
	private WaypointManagerActivity manager() {
		return Robolectric.buildActivity(WaypointManagerActivity.class).setup().get();
	}

	@Test
	public void managerSendsAllAsGpxAndOpensSaving() throws Exception {
		add("Pass", 37.1, -118.2);
		WaypointManagerActivity manager = manager();
		shadowOf(manager).clickMenuItem(R.id.send_waypoints_via_email);
		Intent send = shadowOf(manager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser's inner ACTION_SEND carries a file URI whose contents are GPX, with the
		// waypoint name in a name element.
		File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(new String(Files.readAllBytes(attached.toPath()), "UTF-8").contains("<name>Pass</name>"));

		shadowOf(manager).clickMenuItem(R.id.save_waypoints_to_file);
		assertEquals(WaypointsSaveActivity.class.getName(), started(manager));
	}

	private void load(File file, String toast) {
		// Records the toast count first, so the wait below ends on a toast raised by this load and
		// not an earlier one.
		final int toasts = ShadowToast.shownToastCount();
		WaypointManagerActivity manager = manager();
		shadowOf(manager).clickMenuItem(R.id.load_waypoints_from_file);
		Intent pick = shadowOf(manager).getNextStartedActivityForResult().intent;
		// The picked file is reached through a content URI whose stream the shadow resolver opens
		// from the real file.
		Uri picked = Uri.parse("content://files/" + file.getName());
		shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent intent = shadowOf(manager).getNextStartedActivity();
		// The manager passes the picked URI to the loader as a string extra named "URI".
		assertEquals(picked.toString(), intent.getStringExtra("URI"));
		WaypointsLoadActivity loader = Robolectric.buildActivity(WaypointsLoadActivity.class, intent).setup().get();
		host.runUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(MapActivity.class.getName(), started(loader));
	}

	private File file(String name, String text) throws Exception {
		// Writes the file to the external storage root, two levels above the waypoints folder, so
		// loading reads it from outside the app's folders.
		File file = new File(waypointDir.getParentFile().getParentFile(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void loadsGpx10Gpx11AndKml21Files() throws Exception {
		load(file("a.gpx", "<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\">"
				+ "<wpt lat=\"36.5\" lon=\"-118.25\"><ele>2000</ele><name>Ten</name></wpt>"
				+ "<wpt lat=\"36.6\" lon=\"-118.3\"><name>Ten B</name></wpt></gpx>"), "Waypoints loaded");
		load(file("b.gpx", "<?xml version=\"1.0\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
				+ "<wpt lat=\"36.75\" lon=\"-118.5\"><ele>100</ele><name>Eleven A</name></wpt>"
				+ "<wpt lat=\"36.8\" lon=\"-118.6\"><name>Eleven B</name></wpt></gpx>"), "Waypoints loaded");
		load(file("c.kml", "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.1\"><Document><Folder>"
				+ "<Placemark><name>Kml</name><Point><coordinates>-118.125,36.25,1500</coordinates></Point></Placemark>"
				+ "<Placemark><Point><coordinates>-118.75,36.125</coordinates></Point></Placemark>"
				+ "</Folder></Document></kml>"), "Waypoints loaded");
		// Six waypoints from three files, sorted by name. The KML placemark without a name loads
		// as "" and sorts first.
		List<Waypoint> all = waypoints();
		assertEquals(6, all.size());
		assertEquals("a Placemark without a name", "", all.get(0).getName());
		assertEquals(-118750000, all.get(0).getLocation().getLongitudeE6());
		assertEquals(36125000, all.get(0).getLocation().getLatitudeE6());
		assertEquals("Eleven A", all.get(1).getName());
		assertEquals(36750000, all.get(1).getLocation().getLatitudeE6());
		assertEquals("Eleven B", all.get(2).getName());
		// Altitude comes from ele or a third KML coordinate, and is 0 when a point has neither.
		assertEquals("no ele of its own", 0, all.get(2).getLocation().getAltitude());
		assertEquals("Kml", all.get(3).getName());
		assertEquals(-118125000, all.get(3).getLocation().getLongitudeE6());
		assertEquals(36250000, all.get(3).getLocation().getLatitudeE6());
		assertEquals("Ten", all.get(4).getName());
		assertEquals(2000, all.get(4).getLocation().getAltitude());
		assertEquals(0, all.get(5).getLocation().getAltitude());
	}

	@Test
	public void aFileOfNoKnownFormatFailsToLoad() throws Exception {
		// Text in no known format produces the failure toast and adds nothing.
		load(file("notes.txt", "just some notes"), "Could not load the waypoints file");
		assertTrue(waypoints().isEmpty());
	}

	private File save(boolean kml, String name, String fileName) {
		WaypointsSaveActivity save = Robolectric.buildActivity(WaypointsSaveActivity.class).setup().get();
		if (kml)
			((RadioButton) save.findViewById(R.id.radio_waypoints_type_kml)).setChecked(true);
		type(save, R.id.waypoints_name_edit_text, name);
		save.findViewById(R.id.waypoints_save_button).performClick();
		// Waits until the save screen has started its next activity, which happens after the file
		// is written.
		host.runUntil(() -> shadowOf(save).peekNextStartedActivity() != null);
		assertEquals(MapActivity.class.getName(), started(save));
		return new File(waypointDir, fileName);
	}

	@Test
	public void savesAsGpxAndKmlThatLoadBack() throws Exception {
		// Starting the map first creates the thmaps folders that the save writes into.
		host.startMap(null);
		add("Saddle", 37.125, -118.375);
		add("Creek", 36.5, -118.0);
		// The same name cleaning applies as for tracks: "trip/day 1?" becomes "trip-day 1-.gpx".
		// Each saved file is loaded into an emptied database and must restore both waypoints with
		// exact microdegree coordinates.
		for (File file : new File[] { save(false, "trip/day 1?", "trip-day 1-.gpx"), save(true, "trip", "trip.kml") }) {
			new WaypointDatabaseAdaptor(host.app).open().deleteAllWaypoints();
			load(file, "Waypoints loaded");
			List<Waypoint> all = waypoints();
			assertEquals(2, all.size());
			assertEquals("Creek", all.get(0).getName());
			assertEquals("Saddle", all.get(1).getName());
			assertEquals(37125000, all.get(1).getLocation().getLatitudeE6());
			assertEquals(-118375000, all.get(1).getLocation().getLongitudeE6());
		}
	}
}
