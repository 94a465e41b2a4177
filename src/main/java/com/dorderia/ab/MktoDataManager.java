/*
 * Stores event strings as rows of one SQLite table and hands them back in bulk for reporting. A
 * process-wide helper creates the table, and on a schema version upgrade drops and recreates it.
 * The manager, itself a lazily created singleton, reaches the database through that helper. Each
 * public operation opens the database, does its work and closes it again under the manager's lock,
 * so callers keep no open/close order of their own. Both save paths trim the table to 500 rows
 * afterwards, and getAllEvents returns the row ids alongside the text so clearEvents(String[]) can
 * delete exactly the rows that were sent.
 */
package com.dorderia.ab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import dorderia.utils.MktoUtils;

/**
 * DbAdapter Operations on Vessel Database
 * 
 */
public final class MktoDataManager {

	static class VesselDBHelper extends SQLiteOpenHelper {

		private static final String ABTEST_DB = "vessel";

		private static final int DATABASE_VERSION = 2;

		private static final String EVENT_TABLE = "vessel_events";

		private static final String COLUMN_ID = " _id ";

		private static final String EVENT_TEXT_COLUMN = "event";

		private static final int EVENT_THRESHOLD = 500;
		// Database creation sql statement
		private static final String EVENT_TABLE_CREATE = "create table "
				+ EVENT_TABLE + "(" + COLUMN_ID
				+ "INTEGER PRIMARY KEY, " + EVENT_TEXT_COLUMN
				+ " TEXT NOT NULL);";

		private static VesselDBHelper sInstance;

		/**
		 * Caches the application context rather than the caller's, so the shared helper does not
		 * keep an activity alive; synchronized so concurrent first calls build only one helper.
		 */
		public static synchronized VesselDBHelper getInstance(Context ctx) {
		    if (sInstance == null) {
		    	sInstance = new VesselDBHelper(ctx.getApplicationContext());
		    }
		    return sInstance;
		}

		VesselDBHelper(Context context) {
			super(context, ABTEST_DB, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(EVENT_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Stored events are discarded rather than migrated: the table is dropped and recreated
			// empty with the current schema.
			if (oldVersion != newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE);
				onCreate(db);
			}
		}

	}

	// Database fields

	private SQLiteDatabase database;
	/**
	 * getAllEvents reads these by position, index 0 as the id and index 1 as the event text, so
	 * the order must not change.
	 */
	private String[] allEventColumns = { " _id ", "event" };
	private VesselDBHelper dbHelper;
	private static MktoDataManager sManagerInstance;

	MktoDataManager(Context context) {
		dbHelper = VesselDBHelper.getInstance(context);
	}
	
	public static synchronized MktoDataManager getSharedInstance(Context context) {
		if (sManagerInstance == null) {
			sManagerInstance = new MktoDataManager(context);
		}
		return sManagerInstance;
	}

	/**
	 * Reuses a handle that is still open; otherwise getWritableDatabase opens one, running
	 * onCreate or onUpgrade first if needed.
	 */
	void open() {
		synchronized (this) {
			if(dbHelper == null)
				return;
			if (database == null || !database.isOpen()) {
				this.database = dbHelper.getWritableDatabase();
			}
		}
	}

	void close() {
		synchronized (this) {
			// Both the helper and the handle are closed and the field nulled, so the next open()
			// has to fetch a fresh handle.
			if(dbHelper != null)
				dbHelper.close();
			if (database != null && database.isOpen()) {
				database.close();
				database = null;
			}
		}
	}
	
	/**
	 * Deletes every row; same effect as clearEvents().
	 */
	public synchronized void cleanup() {
		open();
		if(database != null)
			database.delete(VesselDBHelper.EVENT_TABLE, null, null);
		close();
	}

	public void saveEvent(String event) {
		synchronized (this) {
			// Null or empty text is ignored before the database is opened.
			if (TextUtils.isEmpty(event))
				return;
			open();
			if (this.database != null) {
				ContentValues values = new ContentValues();
				values.put(VesselDBHelper.EVENT_TEXT_COLUMN, event);				
				this.database.insert(VesselDBHelper.EVENT_TABLE, null, values);
				// Trimming right after each insert keeps the table at no more than EVENT_THRESHOLD
				// rows.
				checkThreshold(database, VesselDBHelper.EVENT_TABLE);
			}
			close();
		}
	}

	/**
	 * Making sure that the event table does not exceed the threshold limit, if it
	 * does delete oldest rows
	 * 
	 * @param database
	 * @param table
	 */
	private void checkThreshold(SQLiteDatabase database, String table) {
		synchronized (this) {
			try {
				database.beginTransaction();
				String columnToDelete = VesselDBHelper.COLUMN_ID;
				Cursor cursor = database.query(table,
						new String[] { columnToDelete }, null, null, null,
						null, null);
				// Example: with 503 rows the loop deletes the ids of the first 3 rows the cursor
				// yields and stops once totalCount reaches 500; at 500 rows or fewer nothing is
				// deleted.
				if (cursor.getCount() > VesselDBHelper.EVENT_THRESHOLD) {
					cursor.moveToFirst();
					int totalCount = cursor.getCount();
					String deleteQuery = "DELETE from " + table + " where "
							+ columnToDelete + "= ?";
					SQLiteStatement deleteStmt = database
							.compileStatement(deleteQuery);
					while (totalCount > VesselDBHelper.EVENT_THRESHOLD && (!cursor.isAfterLast())) {
						deleteStmt.bindLong(1, cursor.getLong(0));
						deleteStmt.execute();
						cursor.moveToNext();
						totalCount--;
					}
				}
				cursor.close();
				// Reached only if every delete succeeded; otherwise the finally block ends the
				// transaction without success and the deletes are rolled back.
				database.setTransactionSuccessful();
			} catch (Exception e) {
				MktoUtils.writeError("Failed to close & save all session");
			} finally {
				if (database.inTransaction())
					database.endTransaction();
			}

		}
	}

	/**
	 * All inserts share one transaction, so a failure part-way leaves none of the batch stored;
	 * the trim then runs as a separate step.
	 */
	public synchronized void saveEvents(List<String> list) {
		try {
			if (list == null || list.size() == 0)
				return;
			open();
			// null id lets SQLite assign the next row id
			String sql = "insert into " + VesselDBHelper.EVENT_TABLE
					+ " values(null, ?);";
			SQLiteStatement statement = database.compileStatement(sql);

			try {
				database.beginTransaction();
				for (String json : list) {
					statement.bindString(1, json);
					statement.executeInsert();
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				MktoUtils.writeError("Failed to close & save all session");
			} finally {
				if (database.inTransaction())
					database.endTransaction();
			}
			checkThreshold(database, VesselDBHelper.EVENT_TABLE);
			close();
		} catch (Exception ex) {
			MktoUtils.writeError("Failed to save events in db");
		}
	}

	/**
	 * Returns null only when no database handle could be obtained; an empty table gives an empty
	 * string and an empty id array. Example: rows (1,"a") and (2,"b") give events "a\nb" and ids
	 * {"1","2"}.
	 */
	public synchronized MktoEventDecriptor getAllEvents() {
		open();
		if (database == null) {
			close();
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Cursor cursor = database.query(VesselDBHelper.EVENT_TABLE,
				allEventColumns, null, null, null, null, null);
		cursor.moveToFirst();
		boolean isFirst = true;
		List<String> keys = new ArrayList<String>();
		int id_position = 0;
		int event_position = 1;
		while (!cursor.isAfterLast()) {
			if (!isFirst)
				sb.append('\n');
			sb.append(cursor.getString(event_position));
			keys.add(cursor.getString(id_position));
			isFirst = false;
			cursor.moveToNext();
		}
		cursor.close();
		close();
		MktoEventDecriptor ed = new MktoEventDecriptor(sb.toString(),
				keys.toArray(new String[keys.size()]));
		return ed;
	}

	public synchronized void clearEvents() {
		open();
		if (database != null) {
			database.delete(VesselDBHelper.EVENT_TABLE, null, null);
		}
		close();
	}
	
	/**
	 * Ids are bound as strings and deleted one statement at a time, each outside any shared
	 * transaction.
	 */
	public synchronized void clearEvents(String[] keys) {
		open();
		String sql = "delete from " + VesselDBHelper.EVENT_TABLE + " where _id =?";
		SQLiteStatement statement = this.database.compileStatement(sql);
		for(String key : keys){
			statement.bindString(1, key);
			statement.execute();
		}
		close();
	}

}
