package net.elrirex.thmaps.activities;

import android.os.Bundle;

import net.elrirex.thmaps.R;

/**
 * The settings screen; MapActivity applies the settings when it resumes.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
