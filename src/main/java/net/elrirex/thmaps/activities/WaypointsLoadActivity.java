package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.Waypoint;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;
import net.elrirex.thmaps.database.WaypointGPX10Parser;
import net.elrirex.thmaps.database.WaypointGPX11Parser;
import net.elrirex.thmaps.database.WaypointKML21Parser;

/**
 * Imports waypoints from a content URI into the waypoint database on a background thread; every
 * path ends by opening MapActivity.
 */
public class WaypointsLoadActivity extends Activity {
	private Handler handler;
	
	private static final int TYPE_UNKNOWN = -1;
	private static final int TYPE_GPX = 0;
	private static final int TYPE_KML = 1;
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // We have code that needs to run on the UI thread, so we need a handler.
        handler = new Handler();
        
        Intent intent = getIntent();
        // With a "URI" extra the import runs first; without it the map opens at once and the
        // database is never touched.
        if (intent.hasExtra("URI")) {
            loadWaypointsFromUri(intent.getStringExtra("URI"));
        } else {
        	// If no URI for waypoint file was provided, go straight to the map
        	Intent mapIntent = new Intent(this, MapActivity.class);
        	startActivity(mapIntent);        	        	
        }
    }
    
	void loadWaypointsFromUri(String uri) {
    	// Show a progress dialog while the waypoints are loaded
    	ProgressDialog progressDialog = ProgressDialog.show(WaypointsLoadActivity.this, "", 
    			getResources().getString(R.string.loading_please_wait), true);
    	LoadThread loadThread = new LoadThread(uri, progressDialog);
    	loadThread.start();		// Execute the loadThread in a background thread
    }
    

	/**
	 * Called from LoadThread, off the UI thread. Posting through the handler created in onCreate
	 * runs the toast and the activity start on the UI thread. Both outcomes open the map.
	 */
	public void fileLoaded(final String uri, final boolean success) {
        // Create a runnable to execute on the UI thread to report status and launch the map activity
        Runnable updateRunnable = new Runnable() {
            public void run() {
                if (success) {
    	    		Toast.makeText(getApplicationContext(), 
    	    				getResources().getString(R.string.loaded_waypoints), 
    	    				Toast.LENGTH_LONG).show();
                } else {
    	    		Toast.makeText(getApplicationContext(), 
    	    				getResources().getString(R.string.error_opening_waypoints_file), 
    	    				Toast.LENGTH_LONG).show();
                }
                
                // Move to the map activity
                Intent intent = new Intent(WaypointsLoadActivity.this, MapActivity.class);
                startActivity(intent);
            }
        };  
        handler.post(updateRunnable);  // Let the UI thread know that we've updated the waypoints
	}
	
	// Determines whether the file to load is GPX or KML
    int discoverXmlTypeFromUri(String uri) {
    	// Only a line that begins with "<gpx" or "<kml", ignoring case, is recognised. A root tag
    	// after leading whitespace, or on the same line as the XML declaration, gives
    	// TYPE_UNKNOWN, as does an IOException.
    	int fileType = TYPE_UNKNOWN;
        ContentResolver cr = getContentResolver();
        try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(cr.openInputStream(Uri.parse(uri))));
			String line;
			while ( (line = reader.readLine()) != null) {
				if (line.toLowerCase().startsWith("<gpx")) {
					// Load as a GPX file.
					reader.close();
					return TYPE_GPX;
				} else if (line.toLowerCase().startsWith("<kml")) {
					// Load as a KML file.
					reader.close();
					return TYPE_KML;
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		return fileType;
    }
    
    private class LoadThread extends Thread {
    	String uri;
    	ProgressDialog progressDialog;
    	
    	LoadThread(String uri, ProgressDialog progress) {
    		this.uri = uri;
    		this.progressDialog = progress;
    	}
    	
    	public void run() {
    		WaypointDatabaseAdaptor db = new WaypointDatabaseAdaptor(WaypointsLoadActivity.this);
    		db.open();
    		List<Waypoint> loadedWaypoints = null;

    		// Try to parse as a GPX 1.0 file        
            ContentResolver cr = getContentResolver();
            // The parsers are tried in order: GPX 1.0, then GPX 1.1, then KML 2.1. Each attempt
            // opens its own stream from the URI. An exception or a null result moves on to the
            // next parser. Any non-null list, even an empty one, ends the chain.
            try {
    			loadedWaypoints = new WaypointGPX10Parser(cr.openInputStream(Uri.parse(uri))).parse();
    		} catch (Exception e1) {
    		}
            if (loadedWaypoints == null) {
    			// It wasn't a GPX 1.0 file, so lets try GPX 1.1
    			try {
        			loadedWaypoints = new WaypointGPX11Parser(cr.openInputStream(Uri.parse(uri))).parse();
    			} catch (Exception e2) {
    			}
            }
            if (loadedWaypoints == null) {
            	// It wasn't a GPX file, so lets try KML
    			try {
    	    		loadedWaypoints = new WaypointKML21Parser(cr.openInputStream(Uri.parse(uri))).parse();
    			} catch (Exception e3) {
    			}
            }

            // Only waypoints that addWaypoint accepted are counted. An empty file, or one whose
            // waypoints are all rejected, is reported as an error.
            int numFileWaypoints = 0;

            if (loadedWaypoints != null) {
            	for (Waypoint wp : loadedWaypoints) {
        			if (db.addWaypoint(wp))
        				numFileWaypoints++;
        		}
            }

            
        	// The database is closed and the dialog dismissed before fileLoaded, so the map starts
        	// only after the import has finished.
        	db.close();
        	progressDialog.dismiss();
        	fileLoaded(uri, numFileWaypoints > 0);
    	}
    }
}
