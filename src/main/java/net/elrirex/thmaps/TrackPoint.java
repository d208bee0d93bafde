package net.elrirex.thmaps;

import android.text.format.Time;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class TrackPoint implements Serializable, Cloneable {

	/**
	 * Serial Version ID
	 */
	static final long serialVersionUID = 1;

	private GeoPoint location;
	private Time timestamp;

	/**
	 * The point is stamped with the current time when it is created.
	 */
	public TrackPoint(GeoPoint location) {
		Time timestamp = new Time();
		timestamp.setToNow();
		this.location = location;
		this.timestamp = timestamp;
	}

	public TrackPoint(GeoPoint location, Time timestamp) {
		this.location = location;
		this.timestamp = timestamp;
	}

	public GeoPoint getLocation() {
		return location;
	}

	public Time getTimestamp() {
		return timestamp;
	}

	@Override
	public Object clone() {
		// Builds a new GeoPoint and a new Time instead of sharing this point's objects, so
		// changing the clone's timestamp leaves this point unchanged.
		return new TrackPoint((GeoPoint) location.clone(), new Time(
				timestamp));
	}

	@Override
	public String toString() {
		return location.toString() + timestamp.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				TrackPoint rhs = (TrackPoint) obj;
				if ((rhs.getLocation() == location) &&
						(rhs.getTimestamp() == timestamp)) {
					result = true;
				}
			}
		}
		return result;
	}
}
