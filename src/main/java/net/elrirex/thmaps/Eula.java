/*
 * Puts up a license dialog on an activity unless a private preference already records acceptance.
 * The text is read line by line from an asset; accepting stores the flag and refusing finishes the
 * activity.
 */
package net.elrirex.thmaps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the license agreement until the user accepts it. Accepting is remembered in the
 * preferences; refusing closes the activity.
 */
public class Eula {
	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";

	public static void show(final Activity activity) {
		// The flag is read first, so once it is set show() returns before any dialog is built or
		// asset read.
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
			return;

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		// Not cancelable, so the back key cannot dismiss it and the user must press accept or
		// refuse.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit() writes the flag before the dialog closes, so the next show() returns
				// early.
				preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.setMessage(readEula(activity));
		builder.create().show();
	}

	private static CharSequence readEula(Activity activity) {
		final StringBuilder text = new StringBuilder();
		try {
			// Each line gets a '\n' appended, so text without a final newline still ends with one.
			final BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
			try {
				String line;
				while ((line = in.readLine()) != null)
					text.append(line).append('\n');
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Shown with no text rather than not at all
		}
		// After an I/O error this holds the lines read before it, possibly none.
		return text;
	}
}
