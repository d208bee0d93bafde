package net.elrirex.thmaps.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.Waypoint;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;

/**
 * This is an Activity which lists waypoints and allows them to be deleted
 * and edited.  It is the primary access to the waypoint database for the
 * user.
 * 
 */
public class WaypointManagerActivity extends ListActivity {
	/**
	 * Matches the file picker's result in onActivityResult.
	 */
	private final int PICK_REQUEST_CODE = 0;
	WaypointAdapter listAdapter;
	WaypointDatabaseAdaptor db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Open the database
		db = new WaypointDatabaseAdaptor(this);
		db.open();

		// The adapter wraps the waypoints list itself until a filter is typed. refresh() changes
		// the rows through the adapter. The field is initialised when the object is constructed,
		// before onCreate runs.
		listAdapter = new WaypointAdapter(this, R.layout.waypoint_list_item,
				waypoints);
		setListAdapter(listAdapter);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Start new Activity for editing the waypoint upon
				// being clicked
				Intent intent = new Intent(WaypointManagerActivity.this,
						WaypointEditorActivity.class);
				// The position is the adapter's, which may show only the waypoints matching the
				// typed filter.
				intent.putExtra("waypoint_id", listAdapter.getItem(position).getId());
				// Tells the editor to come back here after a save or delete.
				intent.putExtra("backto", "WaypointManagerActivity");
				startActivity(intent);
			}

		});
	}

	final List<Waypoint> waypoints = new ArrayList<Waypoint>();

	/* This is a method to refresh the ListView of Waypoints.  For now it just
	 * clears the ListView and repopulates it from the database. */
	void refresh() {
		// The list stays empty until the first onResume. It is rebuilt on every resume so that
		// changes made in the editor appear. A typed filter gives the adapter its own copy of the
		// list, so the rows go through the adapter and the filter is applied again.
		listAdapter.clear();
		for (Waypoint waypoint : db.getAllWaypointsOrderedByName())
			listAdapter.add(waypoint);
		if (getListView().getTextFilter() != null)
			listAdapter.getFilter().filter(getListView().getTextFilter());
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}
	
	/**
	 * Leaves the shown list unchanged; the confirm dialog calls refresh() afterwards.
	 */
	void deleteAllWaypoints() {
		db.deleteAllWaypoints();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.waypoint_manager_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.load_waypoints_from_file:
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
			// Any MIME type may be picked. The chosen URI is handed on to WaypointsLoadActivity.
			pickIntent.setType("*/*");
			startActivityForResult(Intent.createChooser(pickIntent, null),
					PICK_REQUEST_CODE);
			return true;
		case R.id.send_waypoints_via_email:
			try {
				// A null directory puts the file in the default temporary directory under a unique
				// name beginning "waypoints" and ending ".gpx". On an IOException nothing is sent
				// and a toast shows the error.
				File gpx = File.createTempFile("waypoints", ".gpx", null);
				db.saveWaypointsToFileAsGpx(gpx);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gpx));
				sendIntent.setType("text/xml");
				startActivity(Intent.createChooser(sendIntent, "Email:"));
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.error_x, e.getMessage()), Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.save_waypoints_to_file:
			startActivity(new Intent(this, WaypointsSaveActivity.class));
			return true;
		case R.id.delete_all_waypoints:
			showDialog(DIALOG_CONFIRM_DELETE_ALL);
			return true;
		default:
			break;
		}
		return false;
	}

    /**
     * Dialog ids are per activity, so reusing 0 here does not clash with the editor's dialog.
     */
    private final static int DIALOG_CONFIRM_DELETE_ALL = 0;
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_CONFIRM_DELETE_ALL:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ask_delete_all_waypoints)
                   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           deleteAllWaypoints(); 
                           dialog.dismiss();
                           refresh();
                       }
                   })
                   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and results without a URI are ignored.
		if (requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				Intent intent = new Intent(this, WaypointsLoadActivity.class);
				intent.putExtra("URI", uri.toString());
				startActivity(intent);
			}
		}
	}

	private class WaypointAdapter extends ArrayAdapter<Waypoint> {

		private final LayoutInflater mInflater;
		private int resourceId;

		public WaypointAdapter(Context context, int resource,
				List<Waypoint> waypoints) {
			super(context, resource, waypoints);
			mInflater = LayoutInflater.from(context);
			resourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View view = mInflater.inflate(resourceId, parent, false);
			
			// Set up the name TextView
			final TextView nameTextView = (TextView) view.findViewById(R.id.waypoint_list_item_name);
			nameTextView.setText(getItem(position).getName());

			// Set up the location TextView
			final TextView locationTextView = (TextView) view.findViewById(R.id.waypoint_list_item_location);
			// Shows longitude first, then latitude, in degrees, e.g. 2350000 and 48850000 give
			// "2.35, 48.85".
			locationTextView.setText(
					"" + 
					(getItem(position).getLocation().getLongitudeE6() / 1e6) +
					", " +
					(getItem(position).getLocation().getLatitudeE6() / 1e6));
			
			return view;
		}
	};
}
