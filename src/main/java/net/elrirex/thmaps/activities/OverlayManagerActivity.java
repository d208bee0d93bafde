/*
 * Activity that, when created, loads the app's default shared preferences and shows a bare
 * ListView with no adapter as its whole screen.
 */
package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

public class OverlayManagerActivity extends Activity {

	SharedPreferences defaultSharedPreferences;
	String archiveName = "california.gemf";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	
    	// The list is built in code rather than inflated, so no layout file defines this screen.
    	ListView lv = new ListView(this);
    	setContentView(lv);
	}
}
