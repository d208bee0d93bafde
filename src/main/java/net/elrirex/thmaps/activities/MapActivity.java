/*
 * Shows an osmdroid map whose tiles come from an encrypted tile provider that draws the maps in
 * mapDrawList, with track, waypoint, scale-bar and location overlays and a five-button bar along
 * the bottom. Status broadcasts from the MapManager service reach intentReceiver, which posts them
 * to mHandler; updateMapList then keeps mapList (downloaded maps) and mapDrawList (enabled maps
 * that are public or owned) sorted by layer. onResume reads preferences, purchases and the launch
 * intent to set up the view, and onPause writes zoom, scroll and follow state back. The layers
 * dialog edits the same show_layer_ preferences and mapDrawList that updateMapList reads.
 */
package net.elrirex.thmaps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.elrirex.thmaps.EncryptedOverlayTileProvider;
import net.elrirex.thmaps.EncryptionEngine;
import net.elrirex.thmaps.Eula;
import net.elrirex.thmaps.FollowListener;
import net.elrirex.thmaps.Map;
import net.elrirex.thmaps.R;
import net.elrirex.thmaps.ResourceProxyImpl;
import net.elrirex.thmaps.billing.PurchaseDatabase;
import net.elrirex.thmaps.database.MyTrackDatabaseAdaptor;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;
import net.elrirex.thmaps.overlays.MyLocationOverlay;
import net.elrirex.thmaps.overlays.MyTrackOverlay;
import net.elrirex.thmaps.overlays.WaypointOverlay;
import net.elrirex.thmaps.services.MapManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class MapActivity extends Activity implements MyTrackOverlay.RecorderListener, MapListener, FollowListener {
	
	private ResourceProxy mResourceProxy;
	/**
	 * Holds a reference to mapDrawList, so any change to that list alters which tiles it serves;
	 * callers clear its cache and invalidate after such changes.
	 */
	EncryptedOverlayTileProvider encryptedTileProvider;
	WaypointDatabaseAdaptor db;
	private MapView mOsmv;
	private MyLocationOverlay mLocationOverlay;
	private MyTrackOverlay mTrackOverlay;
	private WaypointOverlay mWaypointOverlay;
	private ScaleBarOverlay mScaleBarOverlay;
	private ImageView ivZoomOut;
	private ImageView ivMyLocation;
	private ImageView ivRecordTrack;
	private ImageView ivZoomIn;
	/**
	 * System screen-off timeout captured in onResume before the preference value replaces it, and
	 * written back in onPause.
	 */
	private int originalScreenTimeout;
	/**
	 * Launch intent; its position extras are removed once applied, so a later onResume falls back
	 * to the saved view.
	 */
	Intent createIntent=null;
	private Handler mHandler = new Handler();
	SharedPreferences defaultSharedPreferences;
	/**
	 * Maps reported as downloaded, highest layer first; index i here is entry i of the layers
	 * dialog.
	 */
	List<Map> mapList = new ArrayList<Map>();
	/**
	 * Subset of mapList handed to the tile provider: maps whose show_layer_ preference is on and
	 * that are public or listed in mOwnedItems.
	 */
	List<Map> mapDrawList = new ArrayList<Map>();
	/**
	 * Product ids read from the purchase database; rebuilt on each onResume.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	Dialog trackNameEditDialog;
	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int DIALOG_LAYERS = 0;
	static final int DIALOG_WELCOME = 1;
	static final int DIALOG_CLEAR_TRACK = 2;
	
	/**
	 * Keys under which onPause stores the view and onResume reads it back.
	 */
	static final String PREFS_ZOOM_LEVEL = "prefs_zoom_level";
	static final String PREFS_SCROLL_X = "prefs_scroll_x";
	static final String PREFS_SCROLL_Y = "prefs_scroll_y";
	
	static final String WELCOME_SEEN = "welcome_seen";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Passing mHandler makes onReceive run on that handler's thread.
		IntentFilter intentToReceiveFilter = new IntentFilter();  
		intentToReceiveFilter.addAction(MapManager.INTENT_ACTION_MAP_STATUS_BROADCAST);
		registerReceiver(intentReceiver, intentToReceiveFilter, null, mHandler);

		// Starts MapManager so it can send the map status broadcasts handled by intentReceiver.
		Intent i = new Intent(this, MapManager.class);
		startService(i);
		
		mPurchaseDatabase = new PurchaseDatabase(this);

		createIntent=getIntent();

		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Shown on each launch until the OK button of the welcome dialog sets this flag.
		if (!defaultSharedPreferences.getBoolean(WELCOME_SEEN, false))
			showDialog(DIALOG_WELCOME);
		
		// Show the Eula
		Eula.show(this);
		
		// Directories are only created when external storage is mounted; otherwise this step is
		// skipped and nothing is reported.
		String state = Environment.getExternalStorageState();
		File externalStorage = Environment.getExternalStorageDirectory();
		// SD card available ?
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Ensure the app directories exist
			File mapDir = new File(externalStorage + "/" +  getResources().getString(R.string.config_base_path));
			// File.mkdir makes a single level, so the base directory is created before the track
			// and waypoint directories.
			if (!mapDir.exists())
				mapDir.mkdir();
			mapDir = new File(externalStorage + "/" +  getResources().getString(R.string.config_track_path));
			if (!mapDir.exists())
				mapDir.mkdir();
			mapDir = new File(externalStorage + "/" +  getResources().getString(R.string.config_waypoints_path));
			if (!mapDir.exists())
				mapDir.mkdir();
		}

		db = new WaypointDatabaseAdaptor(this);
		db.open();

		this.mResourceProxy = new ResourceProxyImpl(getApplicationContext());

		// Created before the layout because the recording callback and setMyTrackIconActive change
		// its image.
		ivRecordTrack = new ImageView(this);

		RelativeLayout rl = new RelativeLayout(this);

		EncryptionEngine encryptionEngine = new EncryptionEngine(149);
		encryptedTileProvider = new EncryptedOverlayTileProvider(this, TileSourceFactory.DEFAULT_TILE_SOURCE, mapDrawList, encryptionEngine);

		// Tiles are 256 pixels and come from the encrypted provider, so what is drawn follows
		// mapDrawList.
		mOsmv = new MapView(this, 256, mResourceProxy, encryptedTileProvider);
		mOsmv.setMultiTouchControls(true);
		rl.addView(mOsmv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		setContentView(rl);

		// Add MyTrack overlay
		mTrackOverlay = new MyTrackOverlay(this, mOsmv);
		mTrackOverlay.enableMyTrack();
		mOsmv.getOverlays().add(mTrackOverlay);

		// Add waypoint overlay
		mWaypointOverlay = new WaypointOverlay(this, mResourceProxy);
		mOsmv.getOverlays().add(mWaypointOverlay);

		mScaleBarOverlay = new ScaleBarOverlay(this);
		mScaleBarOverlay.setMinZoom(0);
		mScaleBarOverlay.drawLatitudeScale(true);
		mScaleBarOverlay.drawLongitudeScale(true);
		mOsmv.getOverlays().add(mScaleBarOverlay);
		
		mLocationOverlay = new MyLocationOverlay(this.getBaseContext(), this, mOsmv, mResourceProxy);
		// The compass sits 35 scaled pixels from the right and top: with screenWidth 480 and
		// mScale 1.5, x = 480/1.5 - 35*1.5 = 267.5 and y = 52.5.
		mLocationOverlay.setCompassCenter(((mScaleBarOverlay.screenWidth / mLocationOverlay.mScale) - 35* mLocationOverlay.mScale), (35* mLocationOverlay.mScale));
		mOsmv.getOverlays().add(this.mLocationOverlay);
	

		LinearLayout linearZoomControls = new LinearLayout(getBaseContext());
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each of the five buttons gets weight 1, so they split the bar width equally.
		buttonLayoutParams.weight = 1;
		RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rl.addView(linearZoomControls, rlLayoutParams);

		this.ivZoomOut = new ImageView(this);
		this.ivZoomOut.setImageResource(R.drawable.button_zoom_out);
		linearZoomControls.addView(ivZoomOut, buttonLayoutParams);

		this.ivZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Zoom stops at level 0.
				if (mOsmv.getZoomLevel() > 0 )
					mOsmv.getController().setZoom(mOsmv.getZoomLevel() - 1);
			}
		});


		ivRecordTrack.setImageResource(R.drawable.record_button_deactivated);
		linearZoomControls.addView(ivRecordTrack, buttonLayoutParams);

		this.ivRecordTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only toggles the overlay; the icon changes when the overlay calls recording().
				if (mTrackOverlay.isRecording())
					mTrackOverlay.disableRecording();
				else
					mTrackOverlay.enableRecording();

			}
		});
		// Registers this activity for recording callbacks; the next line sets the icon from the
		// current state since no callback has fired yet.
		mTrackOverlay.setListener(this);
		this.setMyTrackIconActive(mTrackOverlay.isRecording());

		ivMyLocation = new ImageView(this);
		ivMyLocation.setId(0x375ce6);
		ivMyLocation.setImageResource(R.drawable.follow_button_deactivated);
		linearZoomControls.addView(ivMyLocation, buttonLayoutParams);

		this.ivMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Centres on the last fix if there is one; following is turned on even without a
				// fix.
				final GeoPoint followLocation = mLocationOverlay.getMyLocation();
				if (followLocation != null)
					mOsmv.getController().setCenter(followLocation);
				mLocationOverlay.followLocation(true);
				ivMyLocation.setImageResource(R.drawable.follow_button_activated);
			}
		});

		final ImageView ivOverlay = new ImageView(this);
		ivOverlay.setImageResource(R.drawable.button_layers);
		linearZoomControls.addView(ivOverlay, buttonLayoutParams);

		ivOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				showDialog(DIALOG_LAYERS);
			}
		});

		mTrackOverlay.setListener(this);

		ivZoomIn = new ImageView(this);
		ivZoomIn.setImageResource(R.drawable.button_zoom_in);
		linearZoomControls.addView(ivZoomIn, buttonLayoutParams);

		this.ivZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Zoom stops at level 19.
				if (mOsmv.getZoomLevel() < 19) 
					mOsmv.getController().setZoom(mOsmv.getZoomLevel() + 1);
				}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the track overlay and the waypoint database opened in onCreate.
		mTrackOverlay.disableMyTrack();
		db.close();
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentToReceiveFilter = new IntentFilter();  
		intentToReceiveFilter.addAction(MapManager.INTENT_ACTION_MAP_STATUS_BROADCAST);
		// Registered again here because onPause unregisters it.
		registerReceiver(intentReceiver, intentToReceiveFilter, null, mHandler);

		Intent i = new Intent(this, MapManager.class);
		startService(i);
		
		// Refreshed before any map updates run, so updateMapList and the layers dialog test
		// non-public maps against current purchases.
		doInitializeOwnedItems();
		originalScreenTimeout = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 0);
		// Integer.decode accepts decimal or hex strings; the default string is "-1" when the
		// preference is unset.
		android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT , java.lang.Integer.decode(defaultSharedPreferences.getString("screen_timeout", "-1")));

		mScaleBarOverlay.setEnabled(defaultSharedPreferences.getBoolean("show_scalebar", true));
		// "Imperial" is the default; "Nautical" selects nautical units and any other value metric.
		if (defaultSharedPreferences.getString("distance_units", "Imperial").equals("Imperial"))
			mScaleBarOverlay.setImperial();
		else if (defaultSharedPreferences.getString("distance_units", "Imperial").equals("Nautical"))
			mScaleBarOverlay.setNautical();
		else
			mScaleBarOverlay.setMetric();

		this.mLocationOverlay.enableMyLocation();
		if (defaultSharedPreferences.getBoolean("show_compass", true))
			this.mLocationOverlay.enableCompass();
		else
			this.mLocationOverlay.disableCompass();
		
		// Restore Show MyTrack State
		this.setMyTrackIconActive(mTrackOverlay.isRecording());
		// The frequency preference is stored as text and parsed here; a non-numeric value throws
		// NumberFormatException.
		mTrackOverlay.setRecordFrequency(Integer.parseInt(defaultSharedPreferences.getString("track_record_frequency", "10")));
		mTrackOverlay.setEnabled(defaultSharedPreferences.getBoolean("show_layer_track", true));
		mTrackOverlay.onResume();
		
		// Restore Waypoints
		mWaypointOverlay.setEnabled(defaultSharedPreferences.getBoolean("show_layer_waypoints", true));
		mWaypointOverlay.refresh();
		
		// Three cases: explicit latitude, longitude and zoom extras; a bounding-box extra;
		// otherwise the saved view and follow state.
		if (createIntent!=null && createIntent.hasExtra("latitude") && createIntent.hasExtra("longitude") && createIntent.hasExtra("zoom")) {
				mOsmv.getController().setZoom(createIntent.getIntExtra("zoom", 14));
				// Degrees are scaled to microdegrees for GeoPoint, e.g. 51.5 becomes 51500000.
				mOsmv.getController().setCenter(new GeoPoint((int)(createIntent.getFloatExtra("latitude", 0) * 1E6), (int)(createIntent.getFloatExtra("longitude", 0) * 1E6)));
				
				// Removed so that returning to the activity restores the saved view rather than
				// jumping here again.
				this.createIntent.removeExtra("latitude");
				this.createIntent.removeExtra("longitude");
				this.createIntent.removeExtra("zoom");
				
		}
		else if (createIntent!=null && createIntent.hasExtra("boundingBox")) {
				// Restores the saved view first so something sensible shows while waiting for
				// layout.
				mOsmv.getController().setZoom(defaultSharedPreferences.getInt(PREFS_ZOOM_LEVEL, 1));
				mOsmv.scrollTo(defaultSharedPreferences.getInt(PREFS_SCROLL_X, 0), defaultSharedPreferences.getInt(PREFS_SCROLL_Y, 0));

				// Wait until the map view has been laid out before zooming to the box
				mHandler.postDelayed( new Runnable() {
				    // Retries every 100 ms until the view has a non-zero height, since zooming to
				    // a box needs the laid-out size; the extra is removed only after the zoom
				    // succeeds.
				    public void run() {
						Rect screenRect;
						screenRect = mOsmv.getScreenRect(null);

						if (screenRect.height()>0) {
							mOsmv.zoomToBoundingBox((BoundingBoxE6)(createIntent.getSerializableExtra("boundingBox")));
							createIntent.removeExtra("boundingBox");
						}
						else
							mHandler.postDelayed(this, 100);					
				    }
				}, 100);
			}
		else {
			mOsmv.getController().setZoom(defaultSharedPreferences.getInt(PREFS_ZOOM_LEVEL, 1));
			mOsmv.scrollTo(defaultSharedPreferences.getInt(PREFS_SCROLL_X, 0), defaultSharedPreferences.getInt(PREFS_SCROLL_Y, 0));
			// Follow state is only restored in this branch; the other two branches leave it
			// unchanged.
			mLocationOverlay.followLocation(defaultSharedPreferences.getBoolean("follow_location", true));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(intentReceiver);
		final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
		// Values read back by onResume when no position extras are present.
		edit.putInt(PREFS_ZOOM_LEVEL, mOsmv.getZoomLevel());
		edit.putInt(PREFS_SCROLL_Y, mOsmv.getScrollY());
		edit.putInt(PREFS_SCROLL_X, mOsmv.getScrollX());
		edit.putBoolean("follow_location", mLocationOverlay.isLocationFollowEnabled());
		edit.commit();
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		// Puts back the timeout captured in onResume.
		android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT , originalScreenTimeout);
	}

	private void doInitializeOwnedItems() {
		final Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		// A null cursor leaves the previous set unchanged.
		if (cursor == null) {
			return;
		}
		mOwnedItems.clear();

		try {
			// Throws if the cursor has no _id column; the finally block closes the cursor on that
			// path too.
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				final String productId = cursor.getString(productIdCol);
				mOwnedItems.add(productId);
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Handles one status update. A downloaded map updates its existing entry or is added, and the
	 * cached layers dialog is dropped so it is rebuilt with the new entry count; it is then drawn
	 * if enabled and public or owned. An available or downloading map is removed from both lists.
	 */
	synchronized void updateMapList(final Map map){
		if (map.state == Map.STATE_DOWNLOADED) {
			if (mapList.contains(map))
				mapList.get(mapList.indexOf(map)).update(map);
			else {
				mapList.add(map);
				removeDialog(DIALOG_LAYERS);
				Collections.sort(mapList, new Comparator<Map>(){
					@Override
					public int compare(Map object1, Map object2) {
						// Arguments are reversed, so the sort is descending: layers 1, 5, 3 end up
						// as 5, 3, 1.
						return new Integer(object2.layer).compareTo(new Integer(object1.layer));
					}});
			}
			// Uses the same show_layer_ key the layers dialog writes, defaulting to shown.
			if (defaultSharedPreferences.getBoolean("show_layer_"+map.name, true)
					&& !mapDrawList.contains(map)) {
				if (map.type==Map.TYPE_PUBLIC)
					mapDrawList.add(map);
				else if (mOwnedItems.contains(map.productId))
					mapDrawList.add(map);
				if (encryptedTileProvider!=null) 
					encryptedTileProvider.clearCache();
				encryptedTileProvider.clearCache();
				// Cached tiles were composed from the old draw list, so the cache is cleared and
				// the view redrawn.
				invalidate();
				Collections.sort(mapDrawList, new Comparator<Map>(){
					@Override
					public int compare(Map object1, Map object2) {
						return new Integer(object2.layer).compareTo(new Integer(object1.layer));
					}});
			}
		}
		else if (map.state == Map.STATE_AVAILABLE || map.state == Map.STATE_DOWNLOADING) {
			if (mapList.contains(map)) {
				mapList.remove(map);
				// The dialog's arrays are sized from mapList, so it must be rebuilt whenever the
				// list changes size.
				removeDialog(DIALOG_LAYERS);
			}
			if  (mapDrawList.contains(map))
				mapDrawList.remove(map);
		}
	}
	
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(MapManager.INTENT_ACTION_MAP_STATUS_BROADCAST)) {
				// The map is rebuilt from the "map" bundle extra, and the list update is posted so
				// it runs on mHandler's thread.
				final Map map = new Map(intent.getBundleExtra("map"));
				mHandler.post(new Runnable(){
					public void run(){
						MapActivity.this.updateMapList(map);
					}});
			}
		}
	};
	void invalidate() {
		// Both the provider and the view are invalidated so tiles and overlays redraw together.
		encryptedTileProvider.invalidate();
		mOsmv.invalidate();
	}
	public void clearTrack() {
		// Uses its own track adaptor, opened and closed here; the stored log, in-memory path and
		// screen are all cleared before the toast.
		final MyTrackDatabaseAdaptor db = new MyTrackDatabaseAdaptor(this);
		db.open();
		db.clearLog();
		mTrackOverlay.clearPath();
		invalidate();
		db.close();
		Toast ts = Toast.makeText(this, getResources().getString(R.string.track_cleared), Toast.LENGTH_SHORT);
		ts.show();
	}
	
	@Override
	public void recording(final boolean isRecording) {
		// Called by the track overlay whenever recording starts or stops.
		this.setMyTrackIconActive(isRecording);
	}

	private void setMyTrackIconActive(final boolean isRecording) {
		if (isRecording)
			ivRecordTrack.setImageResource(R.drawable.record_button_activated);
		else
			ivRecordTrack.setImageResource(R.drawable.record_button_deactivated);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	
	
	@Override
	public void following(final boolean isFollowing) {
		if (isFollowing)
			ivMyLocation.setImageResource(R.drawable.follow_button_activated);
		else
			ivMyLocation.setImageResource(R.drawable.follow_button_deactivated);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        // Each known item opens an activity or dialog and returns true; other ids return false for
        // default handling.
        switch (item.getItemId()) {
        
            case R.id.help:
        		final Intent goBrowse = new Intent(Intent.ACTION_VIEW);
        		goBrowse.setData(Uri.parse(getResources().getString(R.string.config_help_url)));
        		startActivity(goBrowse);
                return true;
            case R.id.legend:
            	final Intent legend = new Intent(this, LegendActivity.class);
            	startActivity(legend);
                return true;
            case R.id.browse_tracks:
            	final Intent mBrowseTrack = new Intent(this, TrackBrowserActivity.class);
            	startActivity(mBrowseTrack);
                return true;
            case R.id.save_track:
            	final Intent mSaveTrack = new Intent(this, TrackSaveActivity.class);
            	startActivity(mSaveTrack);
                return true;
            case R.id.clear_track:
            	showDialog(DIALOG_CLEAR_TRACK);
                return true;
            case R.id.map_downloader:
            	final Intent mMapDownloader = new Intent(this, MapDownloaderActivity.class);
            	startActivity(mMapDownloader);
                return true;
            case R.id.waypoints:
            	final Intent mWaypoints = new Intent(this, WaypointManagerActivity.class);
            	startActivity(mWaypoints);
                return true;
            case R.id.settings:
            	final Intent mSettings = new Intent(this, PreferenceActivity.class);
            	startActivity(mSettings);
                return true;
            default:
                return false;
        }
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_LAYERS:
        	// With n maps the dialog has n + 2 entries: maps at 0 to n-1, track at n, waypoints at
        	// n+1. For 3 maps that is 5 entries, track at 3 and waypoints at 4.
        	CharSequence[] layers = new CharSequence[mapList.size()+2];
        	boolean[] checkedItems = new boolean[mapList.size()+2];

        	for (int layer_id = 0 ; layer_id<mapList.size() ; layer_id++){
        		layers[layer_id] = mapList.get(layer_id).name;
        		checkedItems[layer_id] = defaultSharedPreferences.getBoolean("show_layer_" + mapList.get(layer_id).name, true);
        	}

        	layers[mapList.size()] = getResources().getString(R.string.track);
            layers[mapList.size()+1] = getResources().getString(R.string.waypoints);
        	checkedItems[mapList.size()] = defaultSharedPreferences.getBoolean("show_layer_track", true);
        	checkedItems[mapList.size()+1] = defaultSharedPreferences.getBoolean("show_layer_waypoints", true);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.select_layers));
            builder.setMultiChoiceItems(layers, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                	// Checking a map saves the preference but adds it to the draw list only if it
                	// is public or owned, so an unowned map can stay checked without being drawn.
                	if (item<mapList.size()) {
                		edit.putBoolean("show_layer_"+mapList.get(item).name, isChecked);
                		if (isChecked){
                			final Map selectedMap = mapList.get(item);
                			if (!mapDrawList.contains(selectedMap)
                					&& (selectedMap.type==Map.TYPE_PUBLIC || mOwnedItems.contains(selectedMap.productId)))
                    			mapDrawList.add(selectedMap);
                		}
                		else {
                			if  (mapDrawList.contains(mapList.get(item)))
                    			mapDrawList.remove(mapList.get(item));
                		}
                        // Cached tiles reflect the old draw list, so the cache is cleared before
                        // the redraw.
                        encryptedTileProvider.clearCache();

                		invalidate();
                		dialog.dismiss();
                	}
                	else if (item==mapList.size()) {
                		edit.putBoolean("show_layer_track", isChecked);
                        mTrackOverlay.setEnabled(isChecked);
                		invalidate();
                		dialog.dismiss();                		
                	}
                	else if (item==mapList.size()+1) {
                		edit.putBoolean("show_layer_waypoints", isChecked);
                        mWaypointOverlay.setEnabled(isChecked);
                		invalidate();
                		dialog.dismiss();
                	}
                	
                    // One commit covers whichever branch ran.
                    edit.commit();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_WELCOME:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getResources().getString(R.string.welcome)));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    // Setting this flag stops the welcome dialog from showing on later launches.
                    edit.putBoolean(WELCOME_SEEN, true).commit();
                    edit.commit();
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_CLEAR_TRACK:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format(getResources().getString(R.string.ask_clear_track)));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// The track is cleared only on the positive button; the negative button just
                	// closes the dialog.
                	MapActivity.this.clearTrack();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
        default:
            // An unknown id yields null, so no dialog is created.
            dialog = null;
        }
        return dialog;
    }

	@Override
	public boolean onScroll(ScrollEvent arg0) {
		// Returns false, so the scroll event is not marked as handled.
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent arg0) {
		// Returns false, so the zoom event is not marked as handled.
		return false;
	}
};
