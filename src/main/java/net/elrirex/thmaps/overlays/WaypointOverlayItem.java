/*
 * Wraps a Waypoint as a map item titled with its name, with an empty snippet, keeping it for id
 * lookup.
 */
package net.elrirex.thmaps.overlays;

import net.elrirex.thmaps.Waypoint;

import org.osmdroid.views.overlay.OverlayItem;

public class WaypointOverlayItem extends OverlayItem {
	private final Waypoint mWaypoint;
	
	public WaypointOverlayItem(Waypoint w) {
		super(w.getName(), "", w.getLocation());
		mWaypoint = w;
	}
	
	public int getWaypointId() {
		return mWaypoint.getId();	
	}
}
