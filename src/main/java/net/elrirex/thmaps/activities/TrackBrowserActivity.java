/*
 * Lists the .gpx and .kml files in the track folder on external storage, showing each name without
 * its four-character extension, and opens a dialog when a row is tapped. The dialog either sends
 * the matching file through a chooser or deletes it and drops its row. Both actions find the file
 * again by rescanning trackDir and comparing stripped names against the tapped row's text, so
 * trackDir and the adapter's strings are the shared state.
 */
package net.elrirex.thmaps.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.elrirex.thmaps.R;

public class TrackBrowserActivity extends ListActivity {
	
	File trackDir;
	ArrayAdapter<String> listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		File externalStoragePath = Environment.getExternalStorageDirectory();
		// The folder is the external storage root plus the configured relative path, the same path
		// TrackSaveActivity writes to.
		trackDir = new File(externalStoragePath + "/" + getResources().getString(R.string.config_track_path));
		List<String> trackFiles = new ArrayList<String>();
		// listFiles gives null while the track folder does not exist yet; the list is then empty.
		File[] files = trackDir.listFiles();
		if (files != null) {
			for(File file : files) {
				// Both suffixes are four characters, so cutting four off leaves the bare name:
				// "morning run.gpx" becomes "morning run"; endsWith is case-sensitive, so ".GPX"
				// files are not listed.
				if(file.getName().endsWith(".gpx") || file.getName().endsWith(".kml"))
					trackFiles.add(file.getName().substring(0, file.getName().length() - 4)); 
			}
		}
		
		listAdapter = new ArrayAdapter<String>(this, R.layout.track_list_item, trackFiles);
        setListAdapter(listAdapter);
        ListView lv = getListView();
        // Typing while the list has focus narrows the rows to matching names.
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id) {
				// The row text is the stripped name, kept final so the dialog listener below can
				// match files against it.
				final String trackName = ((TextView) view).getText().toString();
				

				AlertDialog.Builder builder = new AlertDialog.Builder(TrackBrowserActivity.this);
				builder.setTitle(getResources().getString(R.string.track) + ": " + ((TextView) view).getText());
				// The order fixes the indexes tested in onClick: 0 sends the file, 1 deletes it.
				final CharSequence[] items = { getResources().getString(R.string.email_track), getResources().getString(R.string.delete_track) };
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	if(item == 0) {
							File attachment = null;
							// Every match overwrites attachment, so if a .gpx and a .kml share a
							// name the one later in listFiles order is sent.
							for(File file : trackDir.listFiles()) {
								if(file.getName().endsWith(".gpx") || file.getName().endsWith(".kml")) {
									if(file.getName().substring(0, file.getName().length() - 4).equals(trackName))
										attachment = file;
								}
							}
							if(attachment != null) {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
								sendIntent.setType("text/xml");
								startActivity(Intent.createChooser(sendIntent, "Email:"));
							}
				    	}
				    	else if(item == 1) {
							// Only the first file in listFiles order with that name is deleted and
							// one row with that text is removed before returning.
							for(File file : trackDir.listFiles()) {
								if(file.getName().endsWith(".gpx") || file.getName().endsWith(".kml")) {
									if(file.getName().substring(0, file.getName().length() - 4).equals(trackName)) {
										file.delete();
										listAdapter.remove(trackName);
										return;
									}
								}
							}
				    	}
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
        	
        });
	}

}
