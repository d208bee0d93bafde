/*
 * Lets the user pick a file name and a GPX or KML format, then writes every stored waypoint to
 * that file under the waypoints directory on external storage. onCreate fills in a dated default
 * name and wires both the Save button and the Enter key to saveWaypoints. saveWaypoints reads the
 * form, cleans the name and passes it to writeWaypointsFile. That method shows a progress dialog
 * and starts a SaveThread, which writes the file through its own database adaptor, dismisses the
 * dialog and returns to the map.
 */
package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;

public class WaypointsSaveActivity extends Activity {
	/**
	 * Each of these characters is replaced by '-' in cleanFilename; all other characters,
	 * including spaces, are kept as typed.
	 */
	final char[] BAD_FILENAME_CHARS = new char[] {'!', '?', '/', 
		'\\', '&', '$', '(', ')', '\'', '\"', ':'};

	/**
	 * Set once in onCreate and read later by SaveThread, which appends the file name and extension
	 * to it.
	 */
	File waypointDir;

    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	// save the state for later
        super.onCreate(savedInstanceState);    	
        
    	// Directory on the external storage where waypoint files are saved
    	File fsRoot = Environment.getExternalStorageDirectory();
    	// The directory is only named here, not created.
    	waypointDir = new File(fsRoot + "/" +
    			getResources().getString(R.string.config_waypoints_path));
    	    	
    	setContentView(R.layout.waypoints_save);
    	
    	// Start with filename as "waypoints-yyyy-MM-dd"
    	Time now = new Time();
    	now.setToNow();
    	// Time.format uses strftime-style codes, so the default name carries the current
    	// four-digit year, month and day.
    	String saveTitle = now.format("waypoints-%Y-%m-%d");
    	
    	// Set default filename
    	EditText editText = (EditText)findViewById(R.id.waypoints_name_edit_text);
    	editText.setText(saveTitle);

    	// Set default filetype
        ((RadioButton)findViewById(R.id.radio_waypoints_type_gpx)).setChecked(true);
        
        // Link the "Save" button to saveWaypoints()
        Button button = (Button)findViewById(R.id.waypoints_save_button);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveWaypoints();
			}
		});     
        // Link the hardware Enter key to saveWaypoints()
        editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Reacting only to ACTION_DOWN makes one Enter press save once, because the
				// matching ACTION_UP is ignored.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						saveWaypoints();
						handled = true;
					}
				}
				// Returning false for every other key lets the EditText go on handling normal
				// typing.
				return handled;
			}
		});	
    }


	void saveWaypoints() {
    	EditText editText = (EditText)findViewById(R.id.waypoints_name_edit_text);
    	String name = editText.getText().toString();

    	RadioGroup rg = (RadioGroup)findViewById(R.id.radio_waypoints_type);
    	int checkedRadio = rg.getCheckedRadioButtonId();
    	
    	// Any checked button other than GPX, including no selection at all (-1), leads to a KML
    	// file.
    	writeWaypointsFile(checkedRadio == R.id.radio_waypoints_type_gpx,
    			cleanFilename(name));
	}

	void writeWaypointsFile(boolean gpx, String filename) {
    	// Show a progress dialog while the waypoints are saved
    	ProgressDialog progressDialog = ProgressDialog.show(WaypointsSaveActivity.this, "", 
    			getResources().getString(R.string.saving_please_wait), true);
    	// The dialog is indeterminate and is handed to the thread, which dismisses it when the
    	// write ends; the file is written off the UI thread.
    	SaveThread saveThread = new SaveThread(gpx, filename, progressDialog);
    	saveThread.start();		// Execute the saveThread in a background thread
    }
    
	// Replaces any problem characters in a filename with dashes
	public String cleanFilename(String in) {
		// For example, "trip: A/B?" becomes "trip- A-B-". An empty name stays empty, so the file
		// is named by its extension alone.
		String ret = new String(in);
		for (char c : BAD_FILENAME_CHARS)
			ret = ret.replace(c, '-');
		return ret;
	}
    
	private class SaveThread extends Thread {
    	boolean gpx;
    	String fileName;
    	ProgressDialog progressDialog;
    	
    	SaveThread(boolean gpx, String filename, ProgressDialog progress) {
    		this.gpx = gpx;
    		this.fileName = filename;
    		this.progressDialog = progress;
    	}
    	
    	public void run() {	        
    		// The thread opens its own adaptor and closes it again after the single write.
    		WaypointDatabaseAdaptor db = new WaypointDatabaseAdaptor(
    				WaypointsSaveActivity.this);
    		db.open();
    		if (gpx)
    			db.saveWaypointsToFileAsGpx(new File(waypointDir + "/" 
						+ fileName + ".gpx"));
    		else
    			db.saveWaypointsToFileAsKml(new File(waypointDir + "/" 
						+ fileName + ".kml"));
    		
    		db.close();
    		progressDialog.dismiss();
    		
    		// Switch back to the map screen
    		Intent intent = new Intent(WaypointsSaveActivity.this, 
    				MapActivity.class);
    		startActivity(intent);
    	}
    }
}
