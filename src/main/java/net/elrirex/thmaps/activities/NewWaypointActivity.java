/*
 * Screen for creating a waypoint from a name and coordinates passed in the launching intent. The
 * fields start with the extras and can be edited; Save parses them, stores the waypoint through
 * WaypointDatabaseAdaptor and returns to MapActivity, while Cancel returns without saving. The
 * database is opened in onCreate and closed after a save and again in onDestroy.
 */
package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;

import org.osmdroid.util.GeoPoint;

public class NewWaypointActivity extends Activity {
	WaypointDatabaseAdaptor db;
	EditText nameEditText;
	EditText latitudeEditText;
	EditText longitudeEditText;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before the layout is set, so saveWaypoint can write whenever a button is pressed.
        db = new WaypointDatabaseAdaptor(this);
        db.open();
        setContentView(R.layout.new_waypoint); 
        
        Intent intent = getIntent();
        // The intent must carry extras; a missing latitude or longitude reads as 0.0, and a
        // missing name leaves the field empty.
        Bundle extras = intent.getExtras();
        GeoPoint pin = new GeoPoint(extras.getDouble("latitude"),extras.getDouble("longitude"));

        nameEditText = (EditText)findViewById(R.id.waypoint_name_edit_text);
        nameEditText.setText(extras.getString("name"));
        latitudeEditText = (EditText)findViewById(R.id.waypoint_latitude_edit_text);
        // Shown through microdegrees: 37.7749 becomes 37774900, and dividing by 1E6f gives about
        // 37.7749 as a float string.
        latitudeEditText.setText((pin.getLatitudeE6()/1E6f)+"");
        longitudeEditText = (EditText)findViewById(R.id.waypoint_longitude_edit_text);
        longitudeEditText.setText((pin.getLongitudeE6()/1E6f)+"");
        
        Button saveButton = (Button) findViewById(R.id.waypoint_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveWaypoint();
			}
		});
             
        Button cancelButton = (Button) findViewById(R.id.waypoint_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent viewMap = new Intent(NewWaypointActivity.this, MapActivity.class);
				// CLEAR_TOP goes back to an existing MapActivity in the task and finishes the
				// activities above it, this one included.
				viewMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(viewMap);				
			}
		});        
    }

    void saveWaypoint() {
    	try {
    		// Empty or non-numeric text makes parseFloat throw NumberFormatException, which skips
    		// the save and leaves the database open.
    		GeoPoint location = new GeoPoint(Float.parseFloat(latitudeEditText.getText().toString()),Float.parseFloat(longitudeEditText.getText().toString()));
    		db.addWaypoint(location, nameEditText.getText().toString());
    		db.close();
    		//Go back to the map (if paused)
    		Intent viewMap = new Intent(NewWaypointActivity.this, MapActivity.class);
    		viewMap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(viewMap);
    		
    	} catch (NumberFormatException ex) {
    		showErrorDialog(getResources().getString(R.string.error_bad_latitude_longitude));
    		
    	} catch (Exception ex) {
    		showErrorDialog(getResources().getString(R.string.unknown_error));
    	}
    }
    
    /**
     * Close the database
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	db.close();
    }
    
    private void showErrorDialog(String error) {
    	// A one-off dialog that only the OK button closes; it is not cached, so each error builds
    	// a new one.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(String.format(getResources().getString(R.string.error_x), error));
    	builder.setCancelable(true);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
    		}
		});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
}
