/*
 * Pairs a map location with the moment it was recorded, compares and hashes points by location and
 * instant, and makes them serializable even though the Time field is not. The custom writeObject
 * and readObject carry the timestamp as its zone string followed by its millisecond instant, so
 * both methods must keep that order.
 */
package net.elrirex.thmaps;

import android.text.format.Time;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class TrackPoint implements Serializable, Cloneable {

	/**
	 * Serial Version ID
	 */
	static final long serialVersionUID = 1;

	private GeoPoint location;
	// Time is not serializable, so writeObject and readObject store its zone and instant.
	private transient Time timestamp;

	/**
	 * Stamps the point with the current time when it is created.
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
		// The clone gets a cloned GeoPoint and a new Time, so changing the clone's Time leaves
		// this point's Time as it was.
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
				// Timestamps compare by instant through toMillis(false), so Times in different
				// zones that name the same moment count as equal.
				if (rhs.getLocation().equals(location) &&
						(rhs.getTimestamp().toMillis(false) == timestamp.toMillis(false))) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal points always get equal hashes.
		return location.hashCode() ^ Long.valueOf(timestamp.toMillis(false)).hashCode();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeUTF(timestamp.timezone);
		out.writeLong(timestamp.toMillis(false));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Reads in write order: the zone first, then the instant, which set(long) applies in that
		// zone.
		timestamp = new Time(in.readUTF());
		timestamp.set(in.readLong());
	}
}
