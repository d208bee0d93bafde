package net.elrirex.thmaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.elrirex.thmaps.activities.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, here under Robolectric: MapActivity inside its CrashReporter
 * application, with the host's part done by Host. Saves a picture of the map screen to target/ and
 * prints its path and the title of the dialog on top. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		final Host host = new Host();
		final MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		host.run();
		final View screen = activity.getWindow().getDecorView();
		final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		final File file = new File("target/map-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Map screen: " + file);
		System.out.println("Dialog on top: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}
}
