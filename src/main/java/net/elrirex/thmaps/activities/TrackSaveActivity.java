/*
 * Lets the user name the recorded track and pick GPX or KML, then writes the log held by
 * MyTrackDatabaseAdaptor into the track folder on a background thread while a progress dialog
 * shows. The save button and the Enter key both call saveTrack, which cleans the name and passes
 * it to writeTrackFile; that starts SaveThread, which dismisses the dialog when the file is
 * written. The activity is the dialog's dismiss listener, so onDismiss then asks whether to clear
 * the log and opens MapActivity either way.
 */
package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.io.File;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.database.MyTrackDatabaseAdaptor;

public class TrackSaveActivity extends Activity implements DialogInterface.OnDismissListener {
	
	File trackDir;
	/**
	 * cleanFilename replaces each of these with '-', so "a/b:c" becomes "a-b-c".
	 */
	final char[] BAD_FILENAME_CHARS = { '!', '?', '/', '\\', '&', '$', '(', ')', '\'', '\"', ':' };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		File externalStoragePath = Environment.getExternalStorageDirectory();
		trackDir = new File(externalStoragePath + "/" + getResources().getString(R.string.config_track_path));
		
		this.setContentView(R.layout.track_save);
		
		Time timestamp = new Time();
		timestamp.setToNow();
		// The default name is the current local time with dots between hour, minute and second, so
		// it contains no character that cleanFilename would replace.
		String fileName = timestamp.format("%Y-%m-%d %H.%M.%S");
		final EditText editText = (EditText) this.findViewById(R.id.track_name_edit_text);
		editText.setText(fileName);
		((RadioButton) this.findViewById(R.id.radio_track_type_gpx)).setChecked(true);
		
		final Button button = (Button) this.findViewById(R.id.track_save_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	saveTrack();
            }
        });
        
        editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter saves, so its key-up does not start a second
				// save; other keys return false and are handled by the field as usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
		            switch (keyCode)
		            {
		                case KeyEvent.KEYCODE_ENTER:
		                	saveTrack();
		                    return true;
		                default:
		                    break;
		            }
				return false;
			}
        });
	}

	void saveTrack() {
		final EditText editText = (EditText) this.findViewById(R.id.track_name_edit_text);
		String trackName = editText.getText().toString();
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_track_type);
		int checkedID = radioGroup.getCheckedRadioButtonId();
		// Any other checked id, including -1 when nothing is checked, selects KML.
		boolean gpx = checkedID == R.id.radio_track_type_gpx;
		writeTrackFile(gpx, cleanFilename(trackName));
	}
		
	void writeTrackFile(boolean gpx, String fileName) {
        // The dialog is indeterminate and has an empty title.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.saving_please_wait), true);
        // The listener is set before the thread starts, so the dismiss from SaveThread always
        // reaches onDismiss.
        progressDialog.setOnDismissListener(this);
        SaveThread saveThread = new SaveThread(gpx, fileName, progressDialog);
        saveThread.start();
	}
	
	/**
	 * Opens its own adaptor, empties the stored log, closes the adaptor and confirms with a toast.
	 */
	public void clearTrack() {
        MyTrackDatabaseAdaptor databaseAdaptor = new MyTrackDatabaseAdaptor(this);
        databaseAdaptor.open();
        databaseAdaptor.clearLog();
        databaseAdaptor.close();
        Toast.makeText(this, getResources().getString(R.string.track_cleared), Toast.LENGTH_SHORT).show();
	}
	
    private class SaveThread extends Thread {

    	boolean gpx;
    	String fileName;
    	ProgressDialog progressDialog;
    	
    	SaveThread(boolean gpx, String fileName, ProgressDialog progressDialog) {
    		this.gpx = gpx;
    		this.fileName = fileName;
    		this.progressDialog = progressDialog;
    	}
        public void run() {
            // The thread opens and closes its own adaptor, and closes it before dismissing, so the
            // file is fully written before the clear question appears.
            MyTrackDatabaseAdaptor rawdb = new MyTrackDatabaseAdaptor(TrackSaveActivity.this);
            rawdb.open();
            if(gpx) {
            	// For a cleaned name "run" this writes trackDir/run.gpx; the KML branch writes
            	// trackDir/run.kml.
            	rawdb.saveLogToDirectoryAsGpxTimestamp(new File(trackDir + "/" + fileName + ".gpx"));
            }
            else {
            	rawdb.saveLogToDirectoryAsKmlTimestamp(new File(trackDir + "/" + fileName + ".kml"));
            }
            rawdb.close();
            progressDialog.dismiss();
        }
    }
    
    public String cleanFilename(String in){
    	String out = new String(in);
    	for(char c : BAD_FILENAME_CHARS)
    		out = out.replace(c, '-');
    	return out;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes clears the log and then opens the map; No only opens the map.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clearTrack();
                startActivity(new Intent(TrackSaveActivity.this, MapActivity.class));
            }
        });
        
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	startActivity(new Intent(TrackSaveActivity.this, MapActivity.class));
            }
        });
        builder.setMessage(R.string.track_saved_clearq);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
