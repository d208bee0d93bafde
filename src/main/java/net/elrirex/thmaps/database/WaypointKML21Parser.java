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

public class WaypointKML21Parser {
	static final String NAMESPACE = "http://earth.google.com/kml/2.1";
	static final String KML = "kml";
	static final String XML = "xml";
	static final String DOCUMENT = "Document";
	static final String FOLDER = "Folder";
	static final String PLACEMARK = "Placemark";
	static final String NAME = "name";
	static final String POINT = "Point";
	static final String COORDINATES = "coordinates";

	final InputStream is;

	public WaypointKML21Parser(InputStream is) {
		this.is = is;
	}

	public List<Waypoint> parse() {
		// One waypoint object is reused for all Placemarks, and end() stores a copy. start() resets
		// it, so a Placemark lacking a name or valid coordinates keeps a new waypoint's values.
		final Waypoint currentWaypoint = new Waypoint();
		final List<Waypoint> waypoints = new ArrayList<Waypoint>();
		RootElement root = new RootElement(NAMESPACE, KML);
		// Only Placemarks at exactly kml/Document/Folder/Placemark are read. Placemarks placed
		// directly under Document, or in nested folders, are ignored.
		Element item = root.getChild(NAMESPACE, DOCUMENT).getChild(NAMESPACE,
				FOLDER).getChild(NAMESPACE, PLACEMARK);
		item.setElementListener(new ElementListener() {

			public void end() {
				waypoints.add(new Waypoint(currentWaypoint));
			}

			public void start(Attributes attrs) {
				// Each Placemark starts from a new waypoint's name, location and time, so a field
				// it lacks is not taken from the one before.
				Waypoint blank = new Waypoint();
				currentWaypoint.setName(blank.getName());
				currentWaypoint.setLocation(blank.getLocation());
				currentWaypoint.setTimestamp(blank.getTimestamp());
			}
		});

		item.getChild(
				NAMESPACE, NAME).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentWaypoint.setName(body);
					}
				});
		// Coordinates are expected as "lon,lat,ele" or "lon,lat"
		item.getChild(NAMESPACE, POINT).getChild(NAMESPACE, COORDINATES)
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						// The text must hold two or three comma-separated parts: "lon,lat" or
						// "lon,lat,ele". Anything else leaves the waypoint at 0,0.
						String[] arr = body.split(",");
						if (arr.length == 2 || arr.length == 3) {
							Float lon = Float.parseFloat(arr[0]);
							Float lat = Float.parseFloat(arr[1]);
							Float ele = Float.parseFloat(arr.length == 3 ? arr[2] : "0");
							// The text lists longitude first, but setCoordsE6 takes latitude
							// first, so the two values are swapped here.
							currentWaypoint.getLocation().setCoordsE6(
									(int) (lat.floatValue() * 1000000),
									(int) (lon.floatValue() * 1000000));
							currentWaypoint.getLocation().setAltitude(
									(int) ele.floatValue());
						}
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
