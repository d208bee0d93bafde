/*
 * Names the track database, its schema version and the columns of its log table, which
 * MyTrackDatabaseAdaptor uses by implementing this interface.
 */
package net.elrirex.thmaps.database;

public interface MyTrackDatabaseConstants {
	// Database metadata
	public static final String SQLITE_DB_NAME = "mytrack";
	/**
	 * Raising this value makes DbHelper.onUpgrade drop and recreate the log table.
	 */
	public static final int SQLITE_VERSION = 1;
	
	// The log table definition
	public static final String SQLITE_LOG_TABLE_NAME = "log";
	public static final String SQLITE_LOG_KEY_NAME = "id";
	/**
	 * Holds whole seconds, not milliseconds.
	 */
	public static final String SQLITE_LOG_TS_NAME = "ts";
	public static final String SQLITE_LOG_LATITUDE_NAME = "latitude";
	public static final String SQLITE_LOG_LONGITUDE_NAME = "longitude";
	public static final String SQLITE_LOG_ALTITUDE_NAME = "altitude";
}
