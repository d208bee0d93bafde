/*
 * Tests writing a recorded track to GPX or KML through TrackSaveActivity and listing, sending and
 * deleting the saved files through TrackBrowserActivity. The shared helper records three fixes
 * with a one-second frequency, stops recording and opens the save screen from the map menu. save
 * then names the track, submits it and waits for the dialog that offers to clear the track.
 */
package net.elrirex.thmaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import net.elrirex.thmaps.Host;
import net.elrirex.thmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackFilesTest {
	private final Host host = new Host();
	private final File trackDir = new File(Environment.getExternalStorageDirectory(), "thmaps/tracks");

	private TrackSaveActivity recordThreeFixesAndOpenSave() throws InterruptedException {
		// With a frequency of 1, each fix must be more than a second after the last to be logged.
		// The 1050 ms sleeps between fixes let all three through.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("track_record_frequency", "1").commit();
		MapActivity map = host.startMap(null).get();
		MapActivityTest.barButton(map, 1).performClick();
		host.run();
		MapActivityTest.fix(37.1, -118.5);
		host.run();
		Thread.sleep(1050);
		MapActivityTest.fix(37.2, -118.6);
		host.run();
		Thread.sleep(1050);
		MapActivityTest.fix(37.3, -118.7);
		host.run();
		MapActivityTest.barButton(map, 1).performClick();
		host.run();
		shadowOf(map).clickMenuItem(R.id.save_track);
		return Robolectric.buildActivity(TrackSaveActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
	}

	private void save(TrackSaveActivity save, String name, final File expected) {
		((EditText) save.findViewById(R.id.track_name_edit_text)).setText(name);
		save.findViewById(R.id.track_save_button).performClick();
		// The test waits for this exact dialog text, which only appears after the file is written.
		host.runUntil(() -> "Track saved. Clear the track now?".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void savedGpxHoldsTheRecordedFixesUnderACleanedNameThenOffersToClear() throws Exception {
		TrackSaveActivity save = recordThreeFixesAndOpenSave();
		// "Sierra/day 1?" turns into "Sierra-day 1-.gpx": the slash and question mark become
		// dashes and the space is kept.
		File gpx = new File(trackDir, "Sierra-day 1-.gpx");
		save(save, "Sierra/day 1?", gpx);
		String text = new String(Files.readAllBytes(gpx.toPath()), "UTF-8");
		// Splitting on "<trkpt" gives one piece more than there are points, so 4 pieces means 3
		// points.
		assertEquals(3, text.split("<trkpt").length - 1);
		assertTrue(text.contains("lat=\"37.2\" lon=\"-118.6\""));

		// Yes clears the log and returns to MapActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertEquals(0, MapActivityTest.loggedPoints(save));
		assertEquals(MapActivity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedKmlHoldsTheFixesAsLongitudeLatitude() throws Exception {
		TrackSaveActivity save = recordThreeFixesAndOpenSave();
		((RadioButton) save.findViewById(R.id.radio_track_type_kml)).setChecked(true);
		File kml = new File(trackDir, "walk.kml");
		save(save, "walk", kml);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		String text = factory.newDocumentBuilder().parse(kml).getElementsByTagNameNS("http://earth.google.com/kml/2.1",
				"coordinates").item(0).getTextContent();
		// KML stores each point as longitude,latitude, one per line in recording order.
		assertTrue(text.contains("-118.5,37.1\n-118.6,37.2\n-118.7,37.3"));
		// No keeps all three logged points.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run();
		assertEquals(3, MapActivityTest.loggedPoints(save));
	}

	@Test
	public void browserListsSendsAndDeletesSavedTracks() throws Exception {
		// Before any MapActivity has created the folder, the browser opens with an empty list.
		assertEquals("no track folder yet", 0, Robolectric.buildActivity(TrackBrowserActivity.class).setup().get()
				.getListView().getAdapter().getCount());
		MapActivity map = host.startMap(null).get();
		Files.write(new File(trackDir, "alpha.gpx").toPath(), "<gpx/>".getBytes());
		Files.write(new File(trackDir, "beta.kml").toPath(), "<kml/>".getBytes());
		Files.write(new File(trackDir, "notes.txt").toPath(), "x".getBytes());
		shadowOf(map).clickMenuItem(R.id.browse_tracks);
		TrackBrowserActivity browser = Robolectric.buildActivity(TrackBrowserActivity.class,
				shadowOf(map).getNextStartedActivity()).setup().get();
		host.run();
		ListView list = browser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Entries show names without extensions, and the .txt file is left out. The order is not
		// assumed, so the test finds beta's index first.
		int beta = "beta".equals(list.getAdapter().getItem(0)) ? 0 : 1;

		// Item 0 sends through a chooser wrapping ACTION_SEND with the file's URI. Item 1 deletes
		// only that file, and the list drops to one entry.
		shadowOf(list).performItemClick(beta);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(trackDir, "beta.kml")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(list).performItemClick(beta);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(new File(trackDir, "beta.kml").exists());
		assertTrue(new File(trackDir, "alpha.gpx").exists());
		assertEquals(1, list.getAdapter().getCount());
	}
}
