/*
 * Runs as a service that records the device's track. While recording it takes location updates,
 * broadcasts each accepted fix and stores a point in the track database at most once per
 * configured interval. Clients control it with started intents carrying COMMAND and
 * recordFrequency extras, or by binding and calling its methods through MyBinder. startRecording
 * and stopRecording pair the database open and close, the location subscription and an ongoing
 * notification, guarded by isRecording under the object's lock.
 */
package net.elrirex.thmaps.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.TrackPoint;
import net.elrirex.thmaps.activities.MapActivity;
import net.elrirex.thmaps.database.MyTrackDatabaseAdaptor;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.NetworkLocationIgnorer;

public class TrackRecorder extends Service implements SensorEventListener, LocationListener {
	/**
	 * Action of the status broadcasts. They carry "recording" and, once a fix has been accepted,
	 * "currentLocation".
	 */
	public static String INTENT_ACTION_TRACK_RECORDER_BROADCAST = "net.elrirex.thmaps.TRACK_RECORDER_BROADCAST";
	public static int COMMAND_START_RECORDING = 0;
	public static int COMMAND_STOP_RECORDING = 1;
	private LocationManager mLocationManager;
	private List<String> allLocationProviders;
	
	/* minimum required seconds and meters between positions to update the locationManager callback */
	private long mLocationUpdateMinTime = 0;
	/**
	 * Zero time and zero distance ask the provider for every update it produces.
	 */
	private float mLocationUpdateMinDistance = 0;
	private NetworkLocationIgnorer mIgnorer = new NetworkLocationIgnorer();
	
	private MyTrackDatabaseAdaptor db;
	private boolean isRecording = false;
	
	/* how often to record a position? (in seconds) */
	private int mRecordFrequency = 0;
	/**
	 * Time of the last stored point in milliseconds. Starting at 0 makes the first accepted fix
	 * always stored.
	 */
	private long mLastRecord = 0;
	
	private final IBinder binder = new MyBinder();
	private NotificationManager notificationManager;
	private int RECORDING_NOTIFICATION_ID = 1;
	private Notification recordingNotification;
	
	private Location mCurrentLocation = null;
	
	/**
	 * Lets bound clients in the same process call the service's methods directly.
	 */
	public class MyBinder extends Binder {
		public TrackRecorder getService() {
			return TrackRecorder.this;
		}
	}
	
	@Override
	public void onCreate() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		allLocationProviders = mLocationManager.getAllProviders();
		
		
		
		db = new MyTrackDatabaseAdaptor(this);
		
		/* create the notification shown while recording */
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		recordingNotification = new Notification(
			R.drawable.record_button_activated,
			getResources().getString(R.string.recording_track),
			System.currentTimeMillis()
		);
		// FLAG_NO_CLEAR keeps the user from dismissing the notification; stopRecording cancels it.
		recordingNotification.flags |= Notification.FLAG_NO_CLEAR;
	}

	@Override
	public void onDestroy() {
		// Releases location updates, the database and the notification if the service is destroyed
		// while recording.
		stopRecording();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) {
			/* Adjust our current state based on the request */
			if (intent.hasExtra("COMMAND")) {
				// Each test defaults to the value it compares, so COMMAND 0 starts recording, 1
				// stops it, and other values do nothing.
				if (intent.getIntExtra("COMMAND", COMMAND_START_RECORDING) == COMMAND_START_RECORDING) {
					startRecording();
				} else if (intent.getIntExtra("COMMAND", COMMAND_STOP_RECORDING) == COMMAND_STOP_RECORDING) {
					stopRecording();
				}
			}

			
			if (intent.hasExtra("recordFrequency")) {
				setRecordFrequency(intent.getIntExtra("recordFrequency", 0));
			}
		}
		
		// Every start request, even one with no extras, answers with the current status.
		broadcastStatus();
	}
	
	private void broadcastStatus() {
		Intent i = new Intent();
		i.setAction(INTENT_ACTION_TRACK_RECORDER_BROADCAST);
		i.putExtra("recording", isRecording);
		
		if (mCurrentLocation != null) {
			i.putExtra("currentLocation", mCurrentLocation);
		
		}
		
		sendBroadcast(i);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public synchronized void startRecording() {
		if (!isRecording) {
			// The database is opened here and closed in stopRecording; the isRecording check keeps
			// repeated starts from opening it twice.
			db.open();
			
			// GPS is used when the device has it, and the network provider only when GPS is
			// absent.
			if (allLocationProviders.contains(LocationManager.GPS_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationUpdateMinTime, mLocationUpdateMinDistance, this);
			}
			
			if (!allLocationProviders.contains(LocationManager.GPS_PROVIDER) && allLocationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mLocationUpdateMinTime, mLocationUpdateMinDistance, this);
			}
			
			
			isRecording = true;
			
			recordingNotification.setLatestEventInfo(
				getApplicationContext(),
				getResources().getString(R.string.app_name),
				getResources().getString(R.string.recording_track),
				PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MapActivity.class), 0)
			);
			
			notificationManager.notify(RECORDING_NOTIFICATION_ID, recordingNotification);
		}
	}
	
	public synchronized void stopRecording() {
		if (isRecording) {
			mLocationManager.removeUpdates(this);
			db.close();
			isRecording = false;
			
			notificationManager.cancel(RECORDING_NOTIFICATION_ID);
		}
	}
	
	public void setRecordFrequency(int pSeconds) {
		mRecordFrequency = pSeconds;
	}
	
	public synchronized boolean isRecording() {
		return isRecording;
	}
	
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	public void onSensorChanged(SensorEvent event) {
		
	}
	
	synchronized public void onLocationChanged(Location location) {
		// The ignorer filters out network provider fixes that should not be used.
		if (isRecording && !mIgnorer.shouldIgnore(location.getProvider(), System.currentTimeMillis())) {
			mCurrentLocation = location;
			broadcastStatus();

			
			// mRecordFrequency is in seconds. With 30, a fix 40 s after the last stored point is
			// stored, while one 25 s after is only broadcast. With 0, every accepted fix is
			// stored.
			if (System.currentTimeMillis() - mLastRecord >= (mRecordFrequency * 1000)) {
				mLastRecord = System.currentTimeMillis();
				db.addPointToLog(new TrackPoint(new GeoPoint(location)));
			}
		}
	}
	
	public void onProviderDisabled(String provider) {
		
	}
	
	public void onProviderEnabled(String provider) {
		
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
