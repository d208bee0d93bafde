/*
 * Holds a named, numbered map location with a time, which stays changeable through setters.
 * Equality and hashing use location, instant and name, but never the id, so two waypoints that
 * differ only in id are equal and hash alike.
 */
package net.elrirex.thmaps;

import android.text.format.Time;

import org.osmdroid.util.GeoPoint;

public class Waypoint {

	private int id;
	private GeoPoint location;
	private Time timestamp;
	private String name;

	/**
	 * Starts with id -1, location (0,0), an empty name and the current time.
	 */
	public Waypoint() {
		Time timestamp = new Time();
		timestamp.setToNow();
		this.location = new GeoPoint(0,0);
		this.timestamp = timestamp;
		this.id = -1;
		this.name = "";
	}

	public Waypoint(int id, GeoPoint location, String name) {
		this.id = id;
		Time timestamp = new Time();
		timestamp.setToNow();
		this.location = location;
		this.timestamp = timestamp;
		this.name = name;
	}

	public Waypoint(int id, GeoPoint location, String name, Time timestamp) {
		this.id = id;
		this.location = location;
		this.timestamp = timestamp;
		this.name = name;
	}

	/**
	 * Builds new GeoPoint, Time and String objects, so changing the source's Time or GeoPoint in
	 * place leaves the copy as it was.
	 */
	public Waypoint(Waypoint wpt) {
		this.id = wpt.getId();
		this.location = new GeoPoint(wpt.getLocation());
		this.timestamp = new Time(wpt.getTimestamp());
		this.name = new String(wpt.getName());
	}

	public int getId() {
		return this.id;
	}

	public GeoPoint getLocation() {
		return location;
	}

	public Time getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public void setName(final String pName) {
		this.name = pName;
	}

	/**
	 * The setters store the given reference as is, with no copy, so the caller and the waypoint
	 * share that object.
	 */
	public void setLocation(final GeoPoint pLocation) {
		this.location = pLocation;
	}

	public void setTimestamp(final Time time) {
		this.timestamp = time;
	}

	@Override
	public String toString() {
		return location.toString() + timestamp.toString() + name;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				Waypoint rhs = (Waypoint) obj;
				// Timestamps compare by instant through toMillis(false), and names compare by
				// content.
				if (rhs.getLocation().equals(location) &&
						(rhs.getTimestamp().toMillis(false) == timestamp.toMillis(false)) &&
						(rhs.getName().equals(name))) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Needs non-null location, timestamp and name, so a null passed to a setter makes this
		// throw a NullPointerException.
		return location.hashCode() ^ Long.valueOf(timestamp.toMillis(false)).hashCode() ^ name.hashCode();
	}

}
