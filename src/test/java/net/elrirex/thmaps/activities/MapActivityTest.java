/*
 * Robolectric tests drive MapActivity through its button bar, options menu and dialogs, then check
 * the views, overlays, preferences, track database, notifications and recorder service those
 * actions change. The static helpers find views by their position in the layout tree, push GPS
 * fixes through the shadow LocationManager and count logged track points. The other test classes
 * in this package reuse these helpers. Each test builds its own Host, and most actions are
 * followed by host.run() before their effects are asserted.
 */
package net.elrirex.thmaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import net.elrirex.thmaps.Host;
import net.elrirex.thmaps.R;
import net.elrirex.thmaps.database.MyTrackDatabaseAdaptor;
import net.elrirex.thmaps.overlays.MyLocationOverlay;
import net.elrirex.thmaps.overlays.MyTrackOverlay;
import net.elrirex.thmaps.overlays.WaypointOverlay;
import net.elrirex.thmaps.services.TrackRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private final Host host = new Host();

	/**
	 * Walks content root → its first child → that layout's second child, and treats it as the
	 * button bar. It returns the index-th image in the bar. The tests rely on this order: 0 zooms
	 * out, 1 records, 2 follows, 3 opens layers and 4 zooms in. If the layout is reordered, the
	 * casts throw or the wrong button is clicked.
	 */
	static ImageView barButton(MapActivity activity, int index) {
		final ViewGroup content = activity.findViewById(android.R.id.content);
		return (ImageView) ((LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getChildAt(index);
	}

	/**
	 * The map is the first child of the same layout that holds the button bar at index 1.
	 */
	static MapView mapView(MapActivity activity) {
		final ViewGroup content = activity.findViewById(android.R.id.content);
		return (MapView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Scans the map's overlays in list order and returns the first one that is an instance of
	 * type, subclasses included. Returns null when none matches, so callers that dereference the
	 * result fail with a NullPointerException if the overlay is missing.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Overlay> T overlay(MapActivity activity, Class<T> type) {
		for (Overlay o : mapView(activity).getOverlays())
			if (type.isInstance(o))
				return (T) o;
		return null;
	}

	/**
	 * Compares buttons by the resource id their drawable was created from, so the icon checks can
	 * be written against R.drawable constants.
	 */
	private static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The first start shows the license, then the welcome, and creating the three folders depends
	 * on accepting both. A second start after a fresh activity lifecycle shows neither dialog,
	 * which shows the acceptance outlives the first activity.
	 */
	@Test
	public void startShowsEulaThenWelcomeOnceAndMakesFolders() {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		host.run();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("License agreement", shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(welcome.isShowing());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		File base = Environment.getExternalStorageDirectory();
		assertTrue(new File(base, "thmaps/tracks").isDirectory());
		assertTrue(new File(base, "thmaps/waypoints").isDirectory());
		assertTrue(new File(base, "thmaps/maps").isDirectory());
		assertFalse(controller.get().isFinishing());
		controller.pause().stop().destroy();

		// Clears the dialogs recorded so far, so the emptiness check below sees only what the
		// second start shows.
		ShadowDialog.reset();
		Robolectric.buildActivity(MapActivity.class).setup();
		host.run();
		assertTrue("neither the agreement nor the welcome shows again", ShadowDialog.getShownDialogs().isEmpty());
	}

	/**
	 * The license's negative button is the path that finishes the activity.
	 */
	@Test
	public void refusingTheEulaClosesTheApp() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Twenty-five clicks in each direction overshoot the range on purpose. Zoom-in stops at 18 and
	 * zoom-out stops at 0. Two zoom-ins from 0 then give 2, and a fresh activity started after
	 * destroy must come back at 2.
	 */
	@Test
	public void zoomButtonsStayWithinTheMapsLevelsAndZoomIsKeptAcrossStarts() {
		ActivityController<MapActivity> controller = host.startMap(null);
		MapActivity activity = controller.get();
		MapView map = mapView(activity);
		for (int i = 0; i < 25; i++)
			barButton(activity, 4).performClick();
		assertEquals("the tile source's deepest level, below the buttons' 19", 18, map.getZoomLevel());
		for (int i = 0; i < 25; i++)
			barButton(activity, 0).performClick();
		assertEquals(0, map.getZoomLevel());
		barButton(activity, 4).performClick();
		barButton(activity, 4).performClick();
		controller.pause().stop().destroy();
		assertEquals(2, mapView(host.startMap(null).get()).getZoomLevel());
	}

	@Test
	public void followButtonFollowsTheFixUntilTheMapIsDragged() {
		MapActivity activity = host.startMap(null).get();
		MyLocationOverlay location = overlay(activity, MyLocationOverlay.class);
		// Turns following off first, so the button starts in its deactivated state whatever the
		// overlay's default is.
		location.followLocation(false);
		assertEquals(R.drawable.follow_button_deactivated, imageOf(barButton(activity, 2)));

		barButton(activity, 2).performClick();
		assertTrue(location.isLocationFollowEnabled());
		assertEquals(R.drawable.follow_button_activated, imageOf(barButton(activity, 2)));

		MapView map = mapView(activity);
		long now = SystemClock.uptimeMillis();
		// A down at (100,100) followed by a move to (150,160) makes a drag. That drag has to
		// switch following off and swap the icon back.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 160, 0));
		assertFalse(location.isLocationFollowEnabled());
		assertEquals(R.drawable.follow_button_deactivated, imageOf(barButton(activity, 2)));
	}

	/**
	 * Builds a GPS-provider Location stamped with the wall clock and hands it to the application's
	 * shadow LocationManager, which delivers it to registered listeners. Because of the timestamp,
	 * fixes sent back to back carry almost equal times.
	 */
	static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	/**
	 * Time.set(0) puts the lower bound at the epoch, so the query returns every logged point. The
	 * adaptor is closed before returning.
	 */
	static int loggedPoints(Context context) {
		MyTrackDatabaseAdaptor db = new MyTrackDatabaseAdaptor(context).open();
		android.text.format.Time since = new android.text.format.Time();
		since.set(0);
		int n = db.getLogPoints(since).size();
		db.close();
		return n;
	}

	/**
	 * The frequency preference is stored as the string "10", as the settings screen writes it.
	 */
	@Test
	public void recordButtonRecordsFixesAtTheSetFrequency() {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("track_record_frequency", "10").commit();
		MapActivity activity = host.startMap(null).get();
		ImageView record = barButton(activity, 1);
		assertEquals(R.drawable.record_button_deactivated, imageOf(record));

		record.performClick();
		host.run();
		assertTrue(host.service(TrackRecorder.class).isRecording());
		assertEquals(R.drawable.record_button_activated, imageOf(record));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// Three fixes arrive within a fraction of a second. With a 10-second frequency only the
		// first is stored, yet the track overlay draws all three.
		fix(37.1, -118.5);
		fix(37.2, -118.6);
		fix(37.3, -118.7);
		host.run();
		assertEquals("one point per 10 seconds", 1, loggedPoints(activity));
		assertEquals("each fix is drawn", 3, overlay(activity, MyTrackOverlay.class).getNumberOfPoints());

		record.performClick();
		host.run();
		assertFalse(host.service(TrackRecorder.class).isRecording());
		assertEquals(R.drawable.record_button_deactivated, imageOf(record));
		assertEquals(0, shadowOf(notifications).size());

		// Starts recording again and calls onDestroy on the service directly, to check that
		// destruction alone removes the notification.
		record.performClick();
		host.run();
		host.service(TrackRecorder.class).onDestroy();
		assertEquals("a destroyed recorder stops", 0, shadowOf(notifications).size());
	}

	/**
	 * Item 0 of the layers dialog toggles the track overlay and item 1 toggles the waypoint
	 * overlay. A newly started MapActivity must read both states back as disabled.
	 */
	@Test
	public void layersDialogTurnsTrackAndWaypointsOffAndRemembersIt() {
		MapActivity activity = host.startMap(null).get();
		barButton(activity, 3).performClick();
		host.run();
		AlertDialog layers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track", layers.getListView().getAdapter().getItem(0).toString());
		shadowOf(layers).clickOnItem(0);
		host.run();
		assertFalse(overlay(activity, MyTrackOverlay.class).isEnabled());

		barButton(activity, 3).performClick();
		host.run();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.run();
		assertFalse(overlay(activity, WaypointOverlay.class).isEnabled());

		MapActivity again = host.startMap(null).get();
		assertFalse(overlay(again, MyTrackOverlay.class).isEnabled());
		assertFalse(overlay(again, WaypointOverlay.class).isEnabled());
	}

	/**
	 * The frequency is left at its default here; a single fix is logged, and confirming Clear
	 * track must empty both the database and the overlay.
	 */
	@Test
	public void clearTrackAfterConfirming() {
		MapActivity activity = host.startMap(null).get();
		barButton(activity, 1).performClick();
		host.run();
		fix(37.1, -118.5);
		host.run();
		assertEquals(1, loggedPoints(activity));

		shadowOf(activity).clickMenuItem(R.id.clear_track);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertEquals(0, loggedPoints(activity));
		assertEquals(0, overlay(activity, MyTrackOverlay.class).getNumberOfPoints());
		assertEquals("Track cleared", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Writes the preferences directly rather than through the settings screen. The pause/resume
	 * cycle is what makes the activity reapply them.
	 */
	@Test
	public void settingsAreListedAndAppliedOnResume() throws Exception {
		ActivityController<MapActivity> controller = host.startMap(null);
		MapActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, settings).setup().get();
		String[] keys = { "screen_timeout", "distance_units", "show_scalebar", "show_compass", "track_record_frequency" };
		for (String key : keys)
			assertTrue(key, screen.findPreference(key) != null);

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("distance_units", "Nautical")
				.putBoolean("show_scalebar", false).putBoolean("show_compass", false)
				.putString("track_record_frequency", "30").putString("screen_timeout", "60000").commit();
		controller.pause().resume();
		host.run();
		ScaleBarOverlay scaleBar = overlay(activity, ScaleBarOverlay.class);
		assertFalse(scaleBar.isEnabled());
		// Reads private fields by reflection, so renaming nautical in ScaleBarOverlay or
		// mRecordFrequency in TrackRecorder breaks this test. The recorder must hold the "30"
		// string as the int 30.
		java.lang.reflect.Field nautical = ScaleBarOverlay.class.getDeclaredField("nautical");
		nautical.setAccessible(true);
		assertTrue(nautical.getBoolean(scaleBar));
		assertFalse(overlay(activity, MyLocationOverlay.class).isCompassEnabled());
		java.lang.reflect.Field frequency = TrackRecorder.class.getDeclaredField("mRecordFrequency");
		frequency.setAccessible(true);
		assertEquals(30, frequency.getInt(host.service(TrackRecorder.class)));
		assertEquals(60000, android.provider.Settings.System.getInt(activity.getContentResolver(),
				android.provider.Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void legendShowsEverySymbolWithItsName() {
		MapActivity activity = host.startMap(null).get();
		shadowOf(activity).clickMenuItem(R.id.legend);
		Intent legend = shadowOf(activity).getNextStartedActivity();
		LegendActivity screen = Robolectric.buildActivity(LegendActivity.class, legend).setup().get();
		// Content root → first child → its first child holds one row per legend symbol. Each row
		// has an icon at index 0 and a label at index 1.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		rows = (ViewGroup) rows.getChildAt(0);
		assertEquals(21, rows.getChildCount());
		ViewGroup first = (ViewGroup) rows.getChildAt(0);
		assertEquals(R.drawable.legend_4wd_road, shadowOf(((ImageView) first.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals("4WD road", ((android.widget.TextView) first.getChildAt(1)).getText().toString());
	}

	/**
	 * The final null check proves that the help item starts exactly one activity.
	 */
	@Test
	public void helpOpensTheHelpPage() {
		MapActivity activity = host.startMap(null).get();
		shadowOf(activity).clickMenuItem(R.id.help);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.config_help_url)), browse.getData());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
