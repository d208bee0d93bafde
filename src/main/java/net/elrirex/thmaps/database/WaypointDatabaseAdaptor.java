/*
 * Stores waypoints in a local SQLite table and exports them to GPX or KML files. The nested helper
 * creates the table from the shared schema string and rebuilds it when the version changes. The
 * adaptor holds one database handle that open() obtains and the other methods use, so open() must
 * come first and close() ends the session. Coordinates are stored as degrees derived from the
 * point's E6 integers and timestamps as whole seconds. Reads rebuild Waypoint objects by column
 * position, and both exports query the same five columns and hand the cursor to a private writer
 * that streams XML.
 */
package net.elrirex.thmaps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import net.elrirex.thmaps.Waypoint;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlSerializer;

/**
 * Column and table names come from the implemented interface, so they resolve here without
 * qualification.
 */
public class WaypointDatabaseAdaptor implements WaypointDatabaseConstants {
	/**
	 * Null until open() runs, so calling close() or any query before open() throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase db;
	private DbHelper dbHelper;

	public WaypointDatabaseAdaptor(Context context) {
		// Creating the helper does not open the file; the database is created or upgraded only
		// when open() asks for a writable handle.
		dbHelper = new DbHelper(context, SQLITE_DB_NAME, null, SQLITE_VERSION);
	}

	public WaypointDatabaseAdaptor open() throws SQLException {
		// This may create the file and run onCreate or onUpgrade first, and it throws if the
		// database cannot be opened. Returning this allows new WaypointDatabaseAdaptor(ctx).open()
		// in one expression.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public void deleteAllWaypoints() {
		// A null where clause removes every row; the autoincrement counter is kept, so new ids do
		// not restart from 1.
		db.delete(SQLITE_WAYPOINT_TABLE_NAME, null, null);
	}

	/**
	 * Stamps the new row with the current time rather than a time from the caller.
	 */
	public boolean addWaypoint(GeoPoint point, String name) {
		Time currTime = new Time();
		currTime.setToNow();

		ContentValues values = new ContentValues();
		values.put(SQLITE_WAYPOINT_NAME_NAME, name);
		// Stored as whole seconds: toMillis gives milliseconds and integer division drops the
		// remainder, so 12345 ms becomes 12.
		values.put(SQLITE_WAYPOINT_TS_NAME, currTime.toMillis(false) / 1000);
		// The cast to double before dividing keeps the fraction: a latitudeE6 of 52520000 is
		// stored as 52.52, where int division would give 52.
		values.put(SQLITE_WAYPOINT_LATITUDE_NAME,
				(double) point.getLatitudeE6() / 1000000);
		values.put(SQLITE_WAYPOINT_LONGITUDE_NAME,
				(double) point.getLongitudeE6() / 1000000);
		values.put(SQLITE_WAYPOINT_ALTITUDE_NAME, point.getAltitude());
		// insert returns -1 on failure, such as a null in a not null column, so callers learn only
		// whether it worked, not the new id.
		return db.insert(SQLITE_WAYPOINT_TABLE_NAME, null, values) != -1;
	}

	/**
	 * Uses the same column mapping as the point-based overload but takes the name and time from
	 * the waypoint; its id is not written, so the table assigns a new one.
	 */
	public boolean addWaypoint(Waypoint waypoint) {
		ContentValues values = new ContentValues();
		values.put(SQLITE_WAYPOINT_NAME_NAME, waypoint.getName());
		values
				.put(SQLITE_WAYPOINT_TS_NAME, waypoint.getTimestamp()
						.toMillis(false) / 1000);
		values.put(SQLITE_WAYPOINT_LATITUDE_NAME,
				(double) waypoint.getLocation().getLatitudeE6() / 1000000);
		values.put(SQLITE_WAYPOINT_LONGITUDE_NAME,
				(double) waypoint.getLocation().getLongitudeE6() / 1000000);
		values.put(SQLITE_WAYPOINT_ALTITUDE_NAME, waypoint.getLocation()
				.getAltitude());
		return db.insert(SQLITE_WAYPOINT_TABLE_NAME, null, values) != -1;
	}

	/**
	 * Returns every row as a new Waypoint sorted by name; an empty table gives an empty list,
	 * never null.
	 */
	public ArrayList<Waypoint> getAllWaypointsOrderedByName() {
		ArrayList<Waypoint> ret = new ArrayList<Waypoint>();
		int id = 0;
		String name = "";
		long ts;
		float lat = 0;
		float lon = 0;
		int alt = 0;

		// Specify the columns we want to return
		String[] result_columns = new String[] { SQLITE_WAYPOINT_KEY_NAME,
				SQLITE_WAYPOINT_NAME_NAME, SQLITE_WAYPOINT_TS_NAME,
				SQLITE_WAYPOINT_LATITUDE_NAME, SQLITE_WAYPOINT_LONGITUDE_NAME,
				SQLITE_WAYPOINT_ALTITUDE_NAME };

		// Specify the where clause that will limit our results.
		String where = null;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		// In an ascending SQLite sort, rows with a null name come before all named rows.
		String order = SQLITE_WAYPOINT_NAME_NAME + " ASC";
		Cursor c = db.query(SQLITE_WAYPOINT_TABLE_NAME, result_columns, where,
				whereArgs, groupBy, having, order, null);

		Time wpTm;
		if (c.moveToFirst()) {
			do {
				// Indexes follow the order of result_columns, so reordering that array breaks
				// these reads.
				id = c.getInt(0);
				name = c.getString(1);
				ts = c.getLong(2);
				lat = c.getFloat(3);
				lon = c.getFloat(4);
				alt = c.getInt(5);
				wpTm = new Time();
				// The stored seconds are turned back into milliseconds; the sub-second part was
				// already dropped on insert.
				wpTm.set(ts * 1000);
				ret.add(new Waypoint(id, new GeoPoint(lat, lon, alt), name, wpTm));
			} while (c.moveToNext());
		}
		c.close();

		return ret;
	}

	/**
	 * Looks up one row by primary key and returns null when no row has that id.
	 */
	public Waypoint getWaypoint(int pId) {
		Waypoint waypoint = null;

		int id = 0;
		String name = "";
		long ts;
		float lat = 0;
		float lon = 0;
		int alt = 0;

		// Specify the columns we want to return
		String[] result_columns = new String[] { SQLITE_WAYPOINT_KEY_NAME,
				SQLITE_WAYPOINT_NAME_NAME, SQLITE_WAYPOINT_TS_NAME,
				SQLITE_WAYPOINT_LATITUDE_NAME, SQLITE_WAYPOINT_LONGITUDE_NAME,
				SQLITE_WAYPOINT_ALTITUDE_NAME };

		// Specify the where clause that will limit our results.
		String where = SQLITE_WAYPOINT_KEY_NAME + " = " + pId;
		String[] whereArgs = null;
		String groupBy = null;
		String having = null;
		String order = null;
		Cursor c = db.query(SQLITE_WAYPOINT_TABLE_NAME, result_columns, where,
				whereArgs, groupBy, having, order, null);

		Time wpTm;
		// The key is unique, so the loop body runs at most once; if it ran more, the last row
		// would be returned.
		if (c.moveToFirst()) {
			do {
				id = c.getInt(0);
				name = c.getString(1);
				ts = c.getLong(2);
				lat = c.getFloat(3);
				lon = c.getFloat(4);
				alt = c.getInt(5);
				wpTm = new Time();
				wpTm.set(ts * 1000);
				waypoint = new Waypoint(id, new GeoPoint(lat, lon, alt), name,
						wpTm);
			} while (c.moveToNext());
		}
		c.close();

		return waypoint;
	}

	/**
	 * True when at least one row matched; an unknown id deletes nothing and yields false.
	 */
	public boolean deleteWaypoint(int pId) {
		String where = SQLITE_WAYPOINT_KEY_NAME + " = " + pId;
		return db.delete(SQLITE_WAYPOINT_TABLE_NAME, where, null) > 0;
	}

	/**
	 * Overwrites every stored field of the row whose key equals the waypoint's id; it returns
	 * false when no such row exists and inserts nothing in that case.
	 */
	public boolean saveWaypoint(Waypoint waypoint) {
		ContentValues values = new ContentValues();
		values.put(SQLITE_WAYPOINT_NAME_NAME, waypoint.getName());
		values
				.put(SQLITE_WAYPOINT_TS_NAME, waypoint.getTimestamp()
						.toMillis(false) / 1000);
		values.put(SQLITE_WAYPOINT_LATITUDE_NAME,
				(double) waypoint.getLocation().getLatitudeE6() / 1000000);
		values.put(SQLITE_WAYPOINT_LONGITUDE_NAME,
				(double) waypoint.getLocation().getLongitudeE6() / 1000000);
		values.put(SQLITE_WAYPOINT_ALTITUDE_NAME, waypoint.getLocation()
				.getAltitude());
		String where = SQLITE_WAYPOINT_KEY_NAME + " = ?";
		// The id is bound as text; SQLite converts it to match the integer key column before
		// comparing.
		String[] whereArgs = new String[] { waypoint.getId() + "" };
		return db.update(SQLITE_WAYPOINT_TABLE_NAME, values, where, whereArgs) > 0;
	}

	/**
	 * Exports every row to outFile as GPX 1.0. Any exception, including the wrapped one from the
	 * writer, becomes false, and the file may then hold partial output.
	 */
	public boolean saveWaypointsToFileAsGpx(File outFile) {
		boolean ok = true;
		try {
			// The id column is left out because the writer reads name, time, latitude, longitude
			// and altitude at indexes 0 to 4.
			String[] result_columns = new String[] { SQLITE_WAYPOINT_NAME_NAME,
					SQLITE_WAYPOINT_TS_NAME, SQLITE_WAYPOINT_LATITUDE_NAME,
					SQLITE_WAYPOINT_LONGITUDE_NAME,
					SQLITE_WAYPOINT_ALTITUDE_NAME };
			String where = null;
			String[] whereArgs = null;
			String groupBy = null;
			String having = null;
			String order = null;
			Cursor c = db.query(SQLITE_WAYPOINT_TABLE_NAME, result_columns,
					where, whereArgs, groupBy, having, order, null);
			try {
				this.writeGpxToFile(outFile, c);
			} finally {
				// The cursor is closed whether or not writing succeeds.
				c.close();
			}
		} catch (Exception pE) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Writes each cursor row as a wpt element inside one gpx root; the caller owns and closes the
	 * cursor.
	 */
	private void writeGpxToFile(File file, Cursor c) {
		String name = "";
		long ts;
		float lat;
		float lon;
		int alt;
		Time tm;
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			serializer.setOutput(writer);
			// The true argument marks the document as standalone in the XML declaration.
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "gpx");
			serializer.attribute("", "xmlns:xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/0");
			serializer.attribute("", "version", "1.0");

			if (c.moveToFirst()) {
				do {
					name = c.getString(0);
					ts = c.getLong(1);
					lat = c.getFloat(2);
					lon = c.getFloat(3);
					alt = c.getInt(4);
					tm = new Time();
					tm.set(ts * 1000);
					// Converting to UTC before formatting makes the literal Z suffix in the
					// pattern below correct.
					tm.switchTimezone("UTC");

					serializer.startTag("", "wpt");

					serializer.attribute("", "lat", new Float(lat).toString());
					serializer.attribute("", "lon", new Float(lon).toString());
					serializer.startTag("", "ele");
					serializer.text(new Integer(alt).toString());
					serializer.endTag("", "ele");
					serializer.startTag("", "name");
					serializer.text(name);
					serializer.endTag("", "name");
					// The timestamp goes into both the cmt and desc elements as text, not into a
					// time element.
					serializer.startTag("", "cmt");
					serializer
							.text(tm.format("%Y-%m-%dT%H:%M:%SZ"));
					serializer.endTag("", "cmt");
					serializer.startTag("", "desc");
					serializer
							.text(tm.format("%Y-%m-%dT%H:%M:%SZ"));
					serializer.endTag("", "desc");

					serializer.endTag("", "wpt");
				} while (c.moveToNext());
			}

			serializer.endTag("", "gpx");

			serializer.endDocument();
		} catch (Exception e) {
			// Wrapping the exception as unchecked lets it reach the caller's catch, which reports
			// false.
			throw new RuntimeException(e);
		} finally {
			// endDocument has flushed the text; closing releases the file handle on success or failure.
			if (writer != null) try { writer.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Same query, cursor handling and error handling as the GPX export, but the output is KML 2.1.
	 */
	public boolean saveWaypointsToFileAsKml(File outFile) {
		boolean ok = true;
		try {
			String[] result_columns = new String[] { SQLITE_WAYPOINT_NAME_NAME,
					SQLITE_WAYPOINT_TS_NAME, SQLITE_WAYPOINT_LATITUDE_NAME,
					SQLITE_WAYPOINT_LONGITUDE_NAME,
					SQLITE_WAYPOINT_ALTITUDE_NAME };
			String where = null;
			String[] whereArgs = null;
			String groupBy = null;
			String having = null;
			String order = null;
			Cursor c = db.query(SQLITE_WAYPOINT_TABLE_NAME, result_columns,
					where, whereArgs, groupBy, having, order, null);
			try {
				this.writeKmlToFile(outFile, c);
			} finally {
				c.close();
			}
		} catch (Exception pE) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Each row becomes a Placemark in one Folder. The name is also repeated in ExtendedData, and
	 * coordinates are written as longitude, latitude and altitude.
	 */
	private void writeKmlToFile(File file, Cursor c) {
		String name = "";
		long ts;
		float lat;
		float lon;
		int alt;
		Time tm;
		XmlSerializer serializer = Xml.newSerializer();
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "kml");
			serializer.attribute("", "xmlns", "http://earth.google.com/kml/2.1");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

			serializer.startTag("", "Document");
			serializer.startTag("", "Folder");

			if (c.moveToFirst()) {
				do {
					name = c.getString(0);
					ts = c.getLong(1);
					lat = c.getFloat(2);
					lon = c.getFloat(3);
					alt = c.getInt(4);
					tm = new Time();
					tm.set(ts * 1000);
					tm.switchTimezone("UTC");

					serializer.startTag("", "Placemark");
					serializer.startTag("", "name");
					serializer.text(name);
					serializer.endTag("", "name");
					serializer.startTag("", "ExtendedData");
					serializer.startTag("", "SchemaData");
					serializer.attribute("", "schemaUrl", "#waypoints");
					serializer.startTag("", "SimpleData");
					serializer.attribute("", "Name", name);
					serializer.endTag("", "SimpleData");
					serializer.endTag("", "SchemaData");
					serializer.endTag("", "ExtendedData");
					serializer.startTag("", "Point");
					serializer.startTag("", "coordinates");
					// For lon 13.4, lat 52.5 and alt 34 this writes 13.4,52.5,34 with no spaces.
					serializer.text(new Float(lon).toString() + "," + new Float(lat).toString() + "," + alt);
					serializer.endTag("", "coordinates");
					serializer.endTag("", "Point");
					serializer.endTag("", "Placemark");
				} while (c.moveToNext());
			}

			serializer.endTag("", "Folder");
			serializer.endTag("", "Document");

			serializer.endTag("", "kml");

			serializer.endDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// endDocument has flushed the text; closing releases the file handle on success or failure.
			if (writer != null) try { writer.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Inner helper that runs the shared create statement when the database file is first made.
	 */
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("MyTrackDatabaseAdaptor.onUpgrade()", "Recreating DB!");
			// The table has the same name as the database, so this drops the waypoint table; every
			// stored waypoint is lost before onCreate builds an empty one.
			db.execSQL("drop table " + SQLITE_DB_NAME + ";");
			onCreate(db);
		}
	}
}
