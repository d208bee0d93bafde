/*
 * Draws the recorded track as a red path and controls the TrackRecorder service by intents.
 * Recording state and new locations arrive as broadcasts, which extend the path and notify the
 * listener on a change of state. onResume reloads the logged points from the track database and
 * starts the service with the record frequency. enableMyTrack registers the receiver that
 * disableMyTrack unregisters, so the two calls go in that order.
 */
package net.elrirex.thmaps.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.text.format.Time;

import net.elrirex.thmaps.TrackPoint;
import net.elrirex.thmaps.database.MyTrackDatabaseAdaptor;
import net.elrirex.thmaps.services.TrackRecorder;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Draws the recorded track and drives the TrackRecorder service: it starts and stops recording
 * with the recorder's commands and follows the recorder's status broadcasts.
 */
public class MyTrackOverlay extends PathOverlay {

	public interface RecorderListener {
		void recording(boolean isRecording);
	}

	private final Context mCtx;
	private final MapView mMapView;
	private RecorderListener mListener;
	private boolean mRecording = false;
	/**
	 * Seconds, sent as recordFrequency; a new value reaches the service only on the next onResume
	 * or enableRecording.
	 */
	private int mRecordFrequency = 0;
	private GeoPoint mLastPoint = null;

	private final BroadcastReceiver mRecorderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final boolean recording = intent.getBooleanExtra("recording", false);
			// Locations are taken only while the broadcast says recording.
			if (recording && intent.hasExtra("currentLocation"))
				addLocation(new GeoPoint((Location) intent.getParcelableExtra("currentLocation")));
			// The listener hears only changes, so repeated broadcasts of the same state stay
			// silent.
			if (recording != mRecording) {
				mRecording = recording;
				if (mListener != null)
					mListener.recording(recording);
			}
		}
	};

	public MyTrackOverlay(final Context ctx, final MapView mapView) {
		super(Color.RED, ctx);
		mCtx = ctx;
		mMapView = mapView;
		getPaint().setStrokeWidth(3);
	}

	/**
	 * Follows the recorder from now on; onResume, which always comes next, loads the logged points
	 * and asks the recorder for its state.
	 */
	public void enableMyTrack() {
		mCtx.registerReceiver(mRecorderReceiver, new IntentFilter(TrackRecorder.INTENT_ACTION_TRACK_RECORDER_BROADCAST));
	}

	public void disableMyTrack() {
		mCtx.unregisterReceiver(mRecorderReceiver);
	}

	public void onResume() {
		loadLoggedPoints();
		mCtx.startService(new Intent(mCtx, TrackRecorder.class).putExtra("recordFrequency", mRecordFrequency));
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void enableRecording() {
		mCtx.startService(new Intent(mCtx, TrackRecorder.class).putExtra("COMMAND", TrackRecorder.COMMAND_START_RECORDING)
				.putExtra("recordFrequency", mRecordFrequency));
	}

	public void disableRecording() {
		mCtx.startService(new Intent(mCtx, TrackRecorder.class).putExtra("COMMAND", TrackRecorder.COMMAND_STOP_RECORDING));
	}

	public void setListener(final RecorderListener listener) {
		mListener = listener;
	}

	public void setRecordFrequency(final int seconds) {
		mRecordFrequency = seconds;
	}

	@Override
	public void clearPath() {
		super.clearPath();
		// Reset so the first point after clearing is not dropped as a repeat.
		mLastPoint = null;
	}

	private void addLocation(final GeoPoint point) {
		if (point.equals(mLastPoint))
			return;
		addPoint(point);
		mLastPoint = point;
		mMapView.postInvalidate();
	}

	private void loadLoggedPoints() {
		final MyTrackDatabaseAdaptor db = new MyTrackDatabaseAdaptor(mCtx);
		db.open();
		final Time since = new Time();
		// Time zero, the lower bound passed for the points to load.
		since.set(0);
		// Cleared first so reloading on each resume does not draw the points twice.
		clearPath();
		for (TrackPoint point : db.getLogPoints(since))
			addLocation(point.getLocation());
		db.close();
	}
}
