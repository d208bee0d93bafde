package net.elrirex.thmaps.database;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.elrirex.thmaps.Waypoint;

import org.xml.sax.Attributes;

/**
 * This class parses GPX files (1.0 only)
 * <p>
 * Basic usage:<br/>
 * <code>List<!-- -->&lt;Waypoint&gt;<!-- --> waypoints =
 * new WaypointGPX10Parser(myInputStream).parse();</code><br>
 * </p>
 */
public class WaypointGPX10Parser {
	static final String GPX = "gpx";
	static final String XML = "xml";
	static final String WPT = "wpt";
	static final String LAT = "lat";
	static final String LON = "lon";
	static final String ELE = "ele";
	static final String TIME = "time";
	static final String NAME = "name";

	final InputStream is;

	public WaypointGPX10Parser(InputStream is) {
		this.is = is;
	}

	/**
	 * Parses the gpx file and returns a list of waypoints.
	 * 
	 * @return a list of all waypoints in the file
	 */
	public List<Waypoint> parse() {
		// One mutable waypoint is reused for every wpt, and end() stores a copy. start() resets it,
		// so a field missing from a wpt keeps a new waypoint's value.
		final Waypoint currentWaypoint = new Waypoint();
		final List<Waypoint> waypoints = new ArrayList<Waypoint>();
		// Elements are matched by namespace, so a file without the GPX 1.0 namespace yields an
		// empty list.
		RootElement root = new RootElement(
				"http://www.topografix.com/GPX/1/0", GPX);
		Element item = root.getChild(
				"http://www.topografix.com/GPX/1/0", WPT);
		item.setElementListener(new ElementListener() {
			public void end() {
				waypoints.add(new Waypoint(currentWaypoint));
			}

			public void start(Attributes attrs) {
				// Each wpt starts from a new waypoint's name, location and time, so a field
				// it lacks is not taken from the one before.
				Waypoint blank = new Waypoint();
				currentWaypoint.setName(blank.getName());
				currentWaypoint.setLocation(blank.getLocation());
				currentWaypoint.setTimestamp(blank.getTimestamp());
				// A wpt without lat or lon makes parseFloat throw, which aborts the whole parse as
				// a RuntimeException.
				Float latitude = Float.parseFloat(attrs.getValue(LAT));
				Float longitude = Float.parseFloat(attrs
						.getValue(LON));

				// Degrees to microdegrees, e.g. 52.52 becomes 52520000. The int cast truncates
				// toward zero, and float rounding can shift the last digits.
				currentWaypoint.getLocation().setCoordsE6(
						(int) (latitude.floatValue() * 1000000),
						(int) (longitude.floatValue() * 1000000));
			}
		});
		item.getChild(
				"http://www.topografix.com/GPX/1/0", ELE)
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						// Elevation is truncated to whole units, e.g. 12.9 becomes 12.
						currentWaypoint.getLocation()
								.setAltitude((int) Float.parseFloat(body));
					}
				});

		item.getChild(
				"http://www.topografix.com/GPX/1/0",
				NAME).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentWaypoint.setName(body);
					}
				});

		item.getChild(
				"http://www.topografix.com/GPX/1/0",
				TIME).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// The text must be in RFC 3339 form; any other format makes parse3339
						// throw.
						currentWaypoint.getTimestamp()
								.parse3339(body);
					}
				});

		try {
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception pE) {
			throw new RuntimeException(pE);
		}
		return waypoints;
	}
}
