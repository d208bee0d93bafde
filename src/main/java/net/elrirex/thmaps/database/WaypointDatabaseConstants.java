/*
 * Holds the database name, schema version, column names and create statement, which the adaptor
 * uses unqualified by implementing this interface.
 */
package net.elrirex.thmaps.database;

public interface WaypointDatabaseConstants {
	/**
	 * Raising this makes the adaptor's helper drop and recreate the table on the next open.
	 */
	public static final int SQLITE_VERSION = 2;

	public static final String SQLITE_DB_NAME = "waypoints";
	/**
	 * The table reuses the database name, which the upgrade's drop statement relies on.
	 */
	public static final String SQLITE_WAYPOINT_TABLE_NAME = SQLITE_DB_NAME;
	public static final String SQLITE_WAYPOINT_KEY_NAME = "id";
	public static final String SQLITE_WAYPOINT_NAME_NAME = "name";
	public static final String SQLITE_WAYPOINT_TS_NAME = "ts";
	public static final String SQLITE_WAYPOINT_LATITUDE_NAME = "latitude";
	public static final String SQLITE_WAYPOINT_LONGITUDE_NAME = "longitude";
	public static final String SQLITE_WAYPOINT_ALTITUDE_NAME = "altitude";
	/**
	 * Only name may be null; SQLite assigns id when an insert leaves it out.
	 */
	static final String DATABASE_CREATE = "create table "
			+ SQLITE_WAYPOINT_TABLE_NAME
			+ " ( " + SQLITE_WAYPOINT_KEY_NAME
			+ " integer primary key autoincrement, "
			+ SQLITE_WAYPOINT_NAME_NAME + " text, "
			+ SQLITE_WAYPOINT_TS_NAME + " integer not null, "
			+ SQLITE_WAYPOINT_LATITUDE_NAME + " real not null, "
			+ SQLITE_WAYPOINT_LONGITUDE_NAME + " real not null, "
			+ SQLITE_WAYPOINT_ALTITUDE_NAME + " real not null" + ");";
}
