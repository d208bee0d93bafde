/*
 * Shows one waypoint, chosen by the integer extra "waypoint_id", in name, latitude and longitude
 * fields, and lets the user save edits, delete it after a confirmation, or open the map on it. The
 * database adaptor opened in onCreate stays open until onDestroy and serves the load in onResume
 * as well as saveWaypoint and deleteWaypoint. Saving and deleting both end in goBack, which
 * chooses the next screen from the "backto" extra. A missing id or an unknown waypoint sends the
 * user to MapActivity instead.
 */
package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.Waypoint;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;

import org.osmdroid.util.GeoPoint;

/**
 * This is an Activity which allows a user to view or edit the details of a
 * Waypoint.
 * 
 */
public class WaypointEditorActivity extends Activity {
	/**
	 * Stays -1 until onResume reads the id from the starting intent.
	 */
	int mId = -1;
	EditText nameEditText;
	EditText latitudeEditText;
	EditText longitudeEditText;
	private Waypoint waypoint;
	WaypointDatabaseAdaptor db;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = new WaypointDatabaseAdaptor(this);
		db.open();
	}

	protected void onResume() {
		super.onResume();
		// The layout is set again on each resume and the fields refilled from the database, so
		// text typed before leaving the screen is replaced by the stored values.
		this.setContentView(R.layout.edit_waypoint);

		// Get the Intent which started the Activity and check it for a
		// waypoint_id
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey("waypoint_id")) {
			mId = extras.getInt("waypoint_id");
		} else {
			// Returns before the fields and buttons are wired, so none of the save, delete or map
			// actions can run.
			startActivity(new Intent(this, MapActivity.class));
			return;
		}

		// Get the waypoint
		waypoint = db.getWaypoint(mId);

		// If a waypoint with the given ID doesn't exist go back to the MapActivity
		if (waypoint == null) {
			startActivity(new Intent(this, MapActivity.class));
		} else {

			// Set the name, latitude, and longitude edit text widgets to the currently
			// selected waypoints values
			nameEditText = (EditText) findViewById(R.id.waypoint_name_edit_text);
			nameEditText.setText(waypoint.getName());
			latitudeEditText = (EditText) findViewById(R.id.waypoint_latitude_edit_text);
			latitudeEditText.setText(""
					+ waypoint.getLocation().getLatitudeE6() / 1e6f);
			longitudeEditText = (EditText) findViewById(R.id.waypoint_longitude_edit_text);
			longitudeEditText.setText(""
					+ waypoint.getLocation().getLongitudeE6() / 1e6f);

			// Find the save waypoint button and add an OnClickListener to save the
			// Waypoint
			final Button saveButton = (Button) findViewById(R.id.waypoint_save_button);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveWaypoint();
				}
			});

			// Find the Button to delete the waypoint and add an OnClickListener to
			// trigger the action
			final Button deleteButton = (Button) findViewById(R.id.waypoint_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askDeleteWaypoint();
				}
			});

			final Button mapButton = (Button) findViewById(R.id.waypoint_map_button);
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WaypointEditorActivity.this,
							MapActivity.class);
					// The map receives degrees as floats and a fixed zoom level of 14.
					intent.putExtra("latitude", waypoint.getLocation().getLatitudeE6() / 1E6f);
					intent.putExtra("longitude", waypoint.getLocation().getLongitudeE6() / 1E6f);
					intent.putExtra("zoom", 14);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Id passed to showDialog; onCreateDialog builds the dialog for it once and later calls reuse
	 * it.
	 */
	private final int DIALOG_DELETE = 0;

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled with the back key, so the user must answer yes or no.
			builder
					.setMessage(
							getResources().getString(R.string.delete_waypoint))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// deleteWaypoint removes the row and leaves through goBack
									// before the dialog is dismissed.
									WaypointEditorActivity.this.deleteWaypoint();
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	void askDeleteWaypoint() {
		showDialog(DIALOG_DELETE);
	}

	void deleteWaypoint() {
		db.deleteWaypoint(mId);
		goBack();
	}

	void saveWaypoint() {
		try {
			waypoint.setName(nameEditText.getText().toString());
			// The copy keeps the old location's other values while both coordinates are replaced.
			GeoPoint newLocation = new GeoPoint(waypoint.getLocation());
			// Text "51.5" parses to 51.5 and becomes 51500000; the cast drops any fraction of a
			// millionth.
			newLocation.setLatitudeE6(
					(int) (Float.parseFloat(latitudeEditText.getText().toString())
					* 1e6));
			newLocation.setLongitudeE6(
					(int) (Float.parseFloat(longitudeEditText.getText().toString())
					* 1e6));
			waypoint.setLocation(newLocation);
			db.saveWaypoint(waypoint);
			goBack();
		}
		catch (NumberFormatException e) {
            showErrorDialog(getResources().getString(R.string.error_bad_latitude_longitude));
		}
		catch (Exception e) {
			showErrorDialog(getResources().getString(R.string.unknown_error));
		}
	}

	private void goBack() {
		Intent intent;
		Bundle extras = getIntent().getExtras();
		// Extras are non-null here because the buttons that lead here are only wired after
		// onResume found waypoint_id in them; a missing or unrecognised "backto" falls back to the
		// map.
		if (extras.containsKey("backto"))
			if (extras.getString("backto").equals("MapActivity"))
				intent = new Intent(this, MapActivity.class);
			else if (extras.getString("backto").equals("WaypointManagerActivity"))
				intent = new Intent(this, WaypointManagerActivity.class);
			else
				intent = new Intent(this, MapActivity.class);
		else
			intent = new Intent(this, MapActivity.class);
		// If the target screen is already in the task, the screens above it, this editor included,
		// are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the adaptor opened in onCreate, which every database call above relies on.
		db.close();
	}

	private void showErrorDialog(String message) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // The error_x template wraps the given message, for example the bad latitude or longitude
	    // text.
	    builder.setMessage(
	    		String.format(getResources().getString(R.string.error_x),
	    				message));
	    builder.setCancelable(true);
	    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
}
