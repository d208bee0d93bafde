/*
 * Keeps owned products in a one-table SQLite database keyed by product id, with a quantity column.
 * Writes go through the package-private update used by the billing code; reads return a raw cursor
 * over every row, owned by the caller.
 */
package net.elrirex.thmaps.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The products the user owns, as the market reported them.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	/**
	 * Named _id, the row-id column name Android cursor adapters expect.
	 */
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Returns a cursor over the owned product ids, in column "_id".
	 */
	public Cursor queryAllPurchasedItems() {
		// Opens the database on demand; the helper creates the table the first time the file is
		// opened.
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME,
				new String[] { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL }, null, null, null, null, null);
	}

	void updatePurchasedItem(String productId, int quantity) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		values.put(PURCHASED_QUANTITY_COL, quantity);
		// replace() inserts or overwrites by the primary key, so recording a product twice keeps
		// one row with the latest quantity.
		mDatabaseHelper.getWritableDatabase().replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
