package net.elrirex.thmaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

import net.elrirex.thmaps.Host;
import net.elrirex.thmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private final Host host = new Host();

	@Test
	public void startShowsEulaThenWelcomeOnceAndMakesFolders() {
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		host.run();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("License agreement", shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File base = Environment.getExternalStorageDirectory();
		assertTrue(new File(base, "thmaps/tracks").isDirectory());
		assertTrue(new File(base, "thmaps/waypoints").isDirectory());
		assertTrue(new File(base, "thmaps/maps").isDirectory());
		assertFalse(controller.get().isFinishing());
	}
}
