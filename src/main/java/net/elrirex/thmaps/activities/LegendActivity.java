package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.os.Bundle;

import net.elrirex.thmaps.R;

/**
 * Shows every map symbol with its name.
 */
public class LegendActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legend);
	}
}
