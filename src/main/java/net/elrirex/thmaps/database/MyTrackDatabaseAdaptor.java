/*
 * Stores logged track points in the SQLite "log" table, one row per point: a timestamp in whole
 * seconds, latitude and longitude in degrees, and altitude. open() must run before any other call,
 * because until then db is null; close() then releases it. Points come in through addPointToLog.
 * getLogPoints reads them back from a given time onward, and the two save methods query the whole
 * table and hand the cursor to writeGpxToFile or writeKmlToFile. Those writers use XmlSerializer
 * to produce a GPX 1.0 track or a KML 2.1 LineString. DbHelper creates the table when the database
 * is first opened.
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

import net.elrirex.thmaps.TrackPoint;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlSerializer;

/** An adaptor for local database storage of location points.  This handles storing,
 * recalling, and performing various transformations to the database.
 */
public class MyTrackDatabaseAdaptor implements MyTrackDatabaseConstants {
	// Database fields
	private static final String DATABASE_CREATE =
		"create table " + SQLITE_LOG_TABLE_NAME + " ( " +
		SQLITE_LOG_KEY_NAME + " integer primary key autoincrement, " +
		SQLITE_LOG_TS_NAME + " integer not null, " +
		SQLITE_LOG_LATITUDE_NAME + " real not null, " +
		SQLITE_LOG_LONGITUDE_NAME + " real not null, " +
		SQLITE_LOG_ALTITUDE_NAME + " real not null);";
	
	/**
	 * Built in the constructor; it opens nothing until open() asks it for a writable database.
	 */
	private DbHelper dbHelper;
	private SQLiteDatabase db;

	// Constructor
	public MyTrackDatabaseAdaptor(Context ctx) {
		dbHelper = new DbHelper(ctx, SQLITE_DB_NAME, null, SQLITE_VERSION);
	}
	
	public MyTrackDatabaseAdaptor open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		db.close();
	}
	public long addPointToLog(TrackPoint pt) 
	{
		ContentValues newPointValues = new ContentValues();
		newPointValues.put(SQLITE_LOG_TS_NAME,
				pt.getTimestamp().toMillis(false) / 1000); // ms -> s
		newPointValues.put(SQLITE_LOG_LATITUDE_NAME,
				pt.getLocation().getLatitudeE6() / 1000000.0); // e6 -> float
		newPointValues.put(SQLITE_LOG_LONGITUDE_NAME,
				pt.getLocation().getLongitudeE6() / 1000000.0); // e6 -> float
		newPointValues.put(SQLITE_LOG_ALTITUDE_NAME,
				pt.getLocation().getAltitude());
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return db.insert(SQLITE_LOG_TABLE_NAME, null, newPointValues);
	}
	
	public void clearLog() 
	{
		// Null where arguments delete every row of the table.
		db.delete(SQLITE_LOG_TABLE_NAME, null, null);
	}
	
	public boolean saveLogToDirectoryAsGpxTimestamp(File outfile) 
	{
		boolean success = false;
        try {	    
            // Query the database for all logged points
            String[] result_columns = new String[] { 
            		SQLITE_LOG_TS_NAME, SQLITE_LOG_LATITUDE_NAME,
            		SQLITE_LOG_LONGITUDE_NAME, SQLITE_LOG_ALTITUDE_NAME, };
            // Define the WHERE clause for the cursor
            String where = null;
            String whereArgs[] = null;
            String order = null;
            String group = null;
            String having = null;
            // With every clause left null, the query returns all rows in no specified order. The
            // column order here fixes the cursor indexes 0 to 3 that writeGpxToFile reads.
            Cursor c = db.query(SQLITE_LOG_TABLE_NAME, 
            		result_columns, where, whereArgs, group, having, order, null);
            try {
            	// The writer rethrows its own failures as RuntimeException, so they reach the
            	// catch below and the method returns false; the finally block still closes the
            	// cursor.
            	writeGpxToFile(outfile, c);
            } finally {
            	c.close();
            }
        	success = true;
        } catch (Exception e) {
        }		
		return success;
	}
	
	public boolean saveLogToDirectoryAsKmlTimestamp(File outfile) 
	{
		boolean success = false;
        try {	    
            // Query the database for all logged points
            String[] result_columns = new String[] { 
            		SQLITE_LOG_TS_NAME, SQLITE_LOG_LATITUDE_NAME,
            		SQLITE_LOG_LONGITUDE_NAME, SQLITE_LOG_ALTITUDE_NAME, };
            // Define the WHERE clause for the cursor
            String where = null;
            String whereArgs[] = null;
            String order = null;
            String group = null;
            String having = null;
            // As in the GPX export, the query selects every row, and the cursor column order
            // matches the indexes read by writeKmlToFile.
            Cursor c = db.query(SQLITE_LOG_TABLE_NAME, 
            		result_columns, where, whereArgs, group, having, order, null);
            try {
            	writeKmlToFile(outfile, c);
            } finally {
            	c.close();
            }
        	success = true;
        } catch (Exception e) {
        }		
		return success;
	}
	
	public ArrayList<TrackPoint> getLogPoints(Time startingTime) 
	{
		ArrayList<TrackPoint> ret = new ArrayList<TrackPoint>();

		String[] result_columns = new String[] { 
        		SQLITE_LOG_TS_NAME, SQLITE_LOG_LATITUDE_NAME,
        		SQLITE_LOG_LONGITUDE_NAME, SQLITE_LOG_ALTITUDE_NAME, };
		// Define the WHERE clause for the cursor
		String where = SQLITE_LOG_TS_NAME + " >= " + startingTime.toMillis(false) / 1000;
		String whereArgs[] = null;
		String order = null;
        String group = null;
        String having = null;
        Cursor c = db.query(SQLITE_LOG_TABLE_NAME, 
        		result_columns, where, whereArgs, group, having, order, null);
        // Move from the beginning through all of the points
		if (c.moveToFirst()) {
			do {
				long ts = c.getLong(0);
				// The column positions follow result_columns: 0 timestamp, 1 latitude, 2
				// longitude, 3 altitude.
				float lat = c.getFloat(1);
				float lon = c.getFloat(2);
				int alt = c.getInt(3);
				Time time = new Time();
				// Rows store seconds, so they are turned back into milliseconds before the
				// TrackPoint is built.
				time.set(ts * 1000); // s->ms
				ret.add(new TrackPoint(new GeoPoint(lat, lon, alt), time));
			} while (c.moveToNext());
		}

	    c.close();
		return ret;
	}
	
	private void writeGpxToFile(File file, Cursor c){
    	XmlSerializer serializer = Xml.newSerializer();
    	FileWriter writer = null;
    	try{
    		writer = new FileWriter(file);
    		serializer.setOutput(writer);
    		serializer.startDocument("UTF-8", true);
    		serializer.startTag("", "gpx");
    		serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    		serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/0");
    		serializer.attribute("", "version", "1.0");
    		serializer.startTag("", "trk");
    		serializer.startTag("", "trkseg");

    		// Move from the beginning through all of the points
    		long ts;
			float lat;
			float lon;
			int alt;
    		if (c.moveToFirst()) {
    			do {
    				ts = c.getLong(0);
    				lat = c.getFloat(1);
    				lon = c.getFloat(2);
    				alt = c.getInt(3);
    				
    				Time time = new Time();
    				time.set(ts * 1000); // s->ms
    				// Switching the zone to UTC before formatting makes the literal Z suffix below
    				// correct.
    				time.switchTimezone("UTC"); // use UTC time zone

	        		serializer.startTag("", "trkpt");
	        		serializer.attribute("", "lat", new Float(lat).toString());
	        		serializer.attribute("", "lon", new Float(lon).toString());
                    
	        		serializer.startTag("", "ele");
	        		// The altitude is read with getInt, so the ele element holds a whole number.
	        		serializer.text(new Integer(alt).toString());
	        		serializer.endTag("", "ele");
	        		
	        		serializer.startTag("", "time");
	        		serializer.text(time.format("%Y-%m-%dT%H:%M:%SZ"));
	        		serializer.endTag("", "time");
	        		serializer.endTag("", "trkpt");
    			} while (c.moveToNext());
    		}

    		serializer.endTag("", "trkseg");
    		serializer.endTag("", "trk");
    		serializer.endTag("", "gpx");
    		serializer.endDocument();
    	}
    	catch(Exception e){
    		// Failures are wrapped unchecked, so callers see them as runtime exceptions.
    		throw new RuntimeException(e);
    	}
    	finally{
    		// endDocument has flushed the text; closing releases the file handle on success or failure.
    		if (writer != null) try { writer.close(); } catch (IOException e) { }
    	}
	}
	
	private void writeKmlToFile(File file, Cursor c){
    	XmlSerializer serializer = Xml.newSerializer();
    	FileWriter writer = null;
    	try{
    		writer = new FileWriter(file);
    		serializer.setOutput(writer);
    		serializer.startDocument("UTF-8", true);
    		serializer.startTag("", "kml");
    		serializer.attribute("", "xmlns", "http://earth.google.com/kml/2.1");
    		serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    		serializer.startTag("", "Document");
            serializer.startTag("", "Folder");
            serializer.startTag("", "Placemark");
    		serializer.startTag("", "LineString");
    		// All points go into a single coordinates element as text, one point per line.
    		serializer.startTag("", "coordinates");

    		// Move from the beginning through all of the points
    		long ts;
			float lat;
			float lon;
    		if (c.moveToFirst()) {
    			do {
    				ts = c.getLong(0);
    				lat = c.getFloat(1);
    				lon = c.getFloat(2);
    				
    				Time time = new Time();
    				time.set(ts * 1000); // s->ms

	        		// "coordinates" defined as [lng,lat{,alt}]
	        		serializer.text(lon + "," + lat + "\n");
    			} while (c.moveToNext());
    		}

    		serializer.endTag("", "coordinates");
    		serializer.endTag("", "LineString");
    		serializer.endTag("", "Placemark");
    		serializer.endTag("", "Folder");
    		serializer.endTag("", "Document");
    		serializer.endTag("", "kml");
    		serializer.endDocument();
    	}
    	catch(Exception e){
    		throw new RuntimeException(e);
    	}
    	finally{
    		// endDocument has flushed the text; closing releases the file handle on success or failure.
    		if (writer != null) try { writer.close(); } catch (IOException e) { }
    	}
	}

	private class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.e("MyTrackDatabaseAdaptor.onUpgrade()", "Recreating DB!");
			// A version change drops the table and recreates it empty, so all logged points are
			// lost.
			db.execSQL("drop table " + SQLITE_LOG_TABLE_NAME + ";");
			onCreate(db);
		}
	}
}
