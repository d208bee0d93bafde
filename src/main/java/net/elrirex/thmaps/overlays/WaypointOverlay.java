/*
 * Shows every stored waypoint as a centred icon on an osmdroid map, and turns map gestures into
 * screens for editing or creating waypoints. The list handed to the superclass is the same object
 * kept in mWaypoints. refresh therefore rebuilds it in place from the database and then calls
 * populate so the overlay reloads it. The database adaptor is opened in the constructor and closed
 * in onDetach.
 */
package net.elrirex.thmaps.overlays;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import net.elrirex.thmaps.R;
import net.elrirex.thmaps.Waypoint;
import net.elrirex.thmaps.activities.NewWaypointActivity;
import net.elrirex.thmaps.activities.WaypointEditorActivity;
import net.elrirex.thmaps.database.WaypointDatabaseAdaptor;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class WaypointOverlay extends ItemizedIconOverlay<OverlayItem> {
	private List<OverlayItem> mWaypoints;
	private WaypointDatabaseAdaptor db;
	private final Context mCtx;

	public WaypointOverlay(final Context pCtx, final ResourceProxy pResourceProxy) {
		this(pCtx, pResourceProxy, new ArrayList<OverlayItem>());
	}

	public WaypointOverlay(final Context pCtx, final ResourceProxy pResourceProxy, List<OverlayItem> pWaypoints) {
		// A single tap on a marker opens the editor for that waypoint's id. The cast holds because
		// refresh fills the list only with WaypointOverlayItem objects.
		super(pWaypoints, pCtx.getResources().getDrawable(R.drawable.waypoint), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
					Intent i = new Intent(pCtx, WaypointEditorActivity.class);
					i.putExtra("waypoint_id", ((WaypointOverlayItem) item).getWaypointId());
					i.putExtra("backto", "MapActivity");
					pCtx.startActivity(i);
					
					return true;
				}
	
				@Override
				public boolean onItemLongPress(final int index, final OverlayItem item) {
					return false; // not handled
				}
			}, pResourceProxy);
		

		mWaypoints = pWaypoints;
		mCtx = pCtx;

		
		db = new WaypointDatabaseAdaptor(mCtx);
		db.open();
		
		// Clears whatever list the caller passed in and replaces it with the database's waypoints,
		// sorted by name.
		refresh();
	}
	
	public void refresh() {
		List<Waypoint> waypoints = db.getAllWaypointsOrderedByName(); 
		
		mWaypoints.clear();
		for (Waypoint w : waypoints) {
			WaypointOverlayItem o = new WaypointOverlayItem(w);
			o.setMarker(mCtx.getResources().getDrawable(R.drawable.waypoint));
			o.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
			mWaypoints.add(o);
		}
		
		/* cause overlay to load OverlayItems (done when ItemizedIconOverlay is instantiated) */
		this.populate();
	}
	
	
	@Override
	public void onDetach(MapView mapView) {
		db.close();
	}
	
	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		Intent i = new Intent(mCtx, NewWaypointActivity.class);
		// Turns the touch pixel into a map position. The E6 values are micro-degrees, so 37137052
		// / 1E6 gives 37.137052 degrees.
		IGeoPoint point = mapView.getProjection().fromPixels(e.getX(), e.getY());

		i.putExtra("latitude", point.getLatitudeE6() / 1E6);
		i.putExtra("longitude", point.getLongitudeE6() / 1E6);
		i.putExtra("backto", "MapActivity");
		mCtx.startActivity(i);
		
		return true;
	}
}
