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
 * This class parses GPX files (1.1 only)
 * 
 */
public class WaypointGPX11Parser {
	static final String NAMESPACE = "http://www.topografix.com/GPX/1/1";
	static final String GPX = "gpx";
	static final String XML = "xml";
	static final String WPT = "wpt";
	static final String LAT = "lat";
	static final String LON = "lon";
	static final String ELE = "ele";
	static final String TIME = "time";
	static final String NAME = "name";

	final InputStream is;

	public WaypointGPX11Parser(InputStream is) {
		this.is = is;
	}

	/**
	 * Parses the gpx file and returns a list of waypoints.
	 * 
	 * @return a list of all waypoints in the file
	 */
	public List<Waypoint> parse() {
		// The same waypoint object is refilled for each wpt, and end() stores a copy. start()
		// resets it, so absent fields keep a new waypoint's value.
		final Waypoint currentWaypoint = new Waypoint();
		final List<Waypoint> waypoints = new ArrayList<Waypoint>();
		// Only elements in the GPX 1.1 namespace match, so a GPX 1.0 file yields an empty list
		// here.
		RootElement root = new RootElement(NAMESPACE, GPX);
		Element item = root.getChild(NAMESPACE, WPT);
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
				// A missing lat or lon attribute makes parseFloat throw and aborts the whole
				// parse.
				Float latitude = Float.parseFloat(attrs.getValue(LAT));
				Float longitude = Float.parseFloat(attrs
						.getValue(LON));

				// Degrees to microdegrees, truncated toward zero, e.g. -0.1278 becomes -127800.
				currentWaypoint.getLocation().setCoordsE6(
						(int) (latitude.floatValue() * 1000000),
						(int) (longitude.floatValue() * 1000000));
			}
		});
		if (item.getChild(NAMESPACE, ELE) != null)
			item.getChild(NAMESPACE, ELE)
					.setEndTextElementListener(new EndTextElementListener() {
						public void end(String body) {
							// Elevation is truncated to whole units.
							currentWaypoint.getLocation()
									.setAltitude((int) Float.parseFloat(body));
						}
					});

		item.getChild(NAMESPACE, NAME).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentWaypoint.setName(body);
					}
				});

		if (item.getChild(
				NAMESPACE,
				TIME) != null)
			item.getChild(NAMESPACE, TIME)
					.setEndTextElementListener(
							new EndTextElementListener() {
								public void end(String body) {
									// The text must be in RFC 3339 form, or parse3339 throws.
									currentWaypoint.getTimestamp().parse3339(body);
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
