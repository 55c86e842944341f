/*
 * Wraps a local SQLite database with two tables: notifications, holding message text and a time in
 * milliseconds, and billing, holding billing items. A caller constructs the adapter, calls open to
 * get the writable database, then inserts, queries or deletes, and finally calls close. The inner
 * helper creates both tables on first use and rebuilds them on a version change. NotificationLucy
 * writes day groups in which a row whose message is IS_DATE_TITLE follows that day's messages, and
 * deleteNotificationRow removes a title row once its day has no messages left.
 */
package com.evnetro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evnetro.models.BillingItem;

// DATABASE ADAPTER CLASS
public class DBAdapter {
    // Used for debugging and logging
    private static final String TAG = "DBAdapter";
    public static final String KEY_ROWID_TABLE_NOTIFICATIONS = "_id";
    /**
     * Each COL_ index is the column's position in the matching ALL_KEYS array, which every query
     * here uses as its projection; reordering either one breaks cursor reads by index.
     */
    public static final int COL_ROWID_TABLE_NOTIFICATIONS = 0;

    // TABLE NOTIFICATIONS
    public static final String KEY_MESSAGE_TABLE_NOTIFICATIONS= "message";
    public static final int COL_MESSAGE_TABLE_NOTIFICATIONS = 1;

    public static final String KEY_DATE_IN_MILISECONDS_TABLE_NOTIFICATIONS= "date";
    /**
     * Dates are stored as epoch milliseconds, such as a value from System.currentTimeMillis.
     */
    public static final int COL_DATE_TABLE_IN_MILISECONDS_NOTIFICATIONS = 2;

    // TABLE BILLING
    public static final String KEY_ROWID_TABLE_BILLING = "_id";
    public static final int COL_ROWID_TABLE_BILLING = 0;

    public static final String KEY_DATE_STRING_TABLE_BILLING = "date";
    public static final int COL_DATE_STRING_TABLE_BILLING = 1;

    public static final String KEY_DESCRIPTION_TABLE_BILLING = "description";
    public static final int COL_DESCRIPTION_TABLE_BILLING = 2;

    public static final String KEY_DETAIL_TABLE_BILLING = "detail";
    public static final int COL_DETAIL_TABLE_BILLING = 3;

    public static final String KEY_MINUTES_TABLE_BILLING = "minutes";
    public static final int COL_MINUTES_TABLE_BILLING = 4;

    public static final String KEY_SECONDS_TABLE_BILLING = "seconds";
    public static final int COL_SECONDS_TABLE_BILLING = 5;

    public static final String KEY_TYPE_TABLE_BILLING = "type";
    public static final int COL_TYPE_TABLE_BILLING = 6;

    // TABLE LIST
    public static final String[] ALL_KEYS_TABLE_NOTIFICATIONS = new String[] {KEY_ROWID_TABLE_NOTIFICATIONS, KEY_MESSAGE_TABLE_NOTIFICATIONS, KEY_DATE_IN_MILISECONDS_TABLE_NOTIFICATIONS};
    public static final String[] ALL_KEYS_TABLE_BILLING = new String[] {KEY_ROWID_TABLE_BILLING, KEY_DATE_STRING_TABLE_BILLING, KEY_DESCRIPTION_TABLE_BILLING, KEY_DETAIL_TABLE_BILLING, KEY_MINUTES_TABLE_BILLING, KEY_SECONDS_TABLE_BILLING, KEY_TYPE_TABLE_BILLING};

    // TABLE LIST NAME
    public static final String DATABASE_TABLE_NOTIFICATIONS = "notifications";
    public static final String DATABASE_TABLE_BILLING = "billing";

    // SQL DATABASE
    public static final String DATABASE_NAME = "MyDb";
    /**
     * Raising this makes onUpgrade drop and recreate both tables, wiping stored notifications and
     * billing rows.
     */
    public static final int DATABASE_VERSION = 45;

    // TABLE CREATION

    private static final String DATABASE_CREATE_SQL_TABLE_NOTIFICATIONS =
            "create table " + DATABASE_TABLE_NOTIFICATIONS + " (" + KEY_ROWID_TABLE_NOTIFICATIONS
                    + " integer primary key autoincrement, " + KEY_MESSAGE_TABLE_NOTIFICATIONS
                    + " text, " + KEY_DATE_IN_MILISECONDS_TABLE_NOTIFICATIONS +" int8);";

    /**
     * minutes is a real column so fractional amounts are kept; seconds is int8 and type is int.
     */
    private static final String DATABASE_CREATE_SQL_TABLE_BILLING =
            "create table " + DATABASE_TABLE_BILLING + " (" + KEY_ROWID_TABLE_BILLING
                    + " integer primary key autoincrement, " + KEY_DATE_STRING_TABLE_BILLING
                    + " text, " + KEY_DESCRIPTION_TABLE_BILLING +" text, " + KEY_DETAIL_TABLE_BILLING
                    +" text, " + KEY_MINUTES_TABLE_BILLING +" real, " + KEY_SECONDS_TABLE_BILLING
                    +" int8, " + KEY_TYPE_TABLE_BILLING +" int);";


    // Context of application who uses us.
    private final Context context;

    private DatabaseHelper myDBHelper;
    /**
     * Set only by open; every insert, query and delete uses it, so open must be called first.
     */
    private SQLiteDatabase db;

    /////////////////////////////////////////////////////////////////////
    //	Public methods:
    ////////////////////////////////////////////////////////////////////

    public DBAdapter(Context ctx) {
        this.context = ctx;
        myDBHelper = new DatabaseHelper(context);
    }

    // Open the database connection.
    public DBAdapter open() {
        // getWritableDatabase creates the tables through onCreate on first use, or runs onUpgrade
        // when the stored version is lower.
        db = myDBHelper.getWritableDatabase();
        return this;
    }

    // Close the database connection.
    public void close() {
        // Closing the helper also closes the database that open returned.
        myDBHelper.close();
    }

    public boolean withoutNotifications(){
        // Runs the full newest-first query just to count rows; an empty table gives 0 and so true.
        Cursor c = getAllRows(DATABASE_TABLE_NOTIFICATIONS);
        int count = c.getCount();
        c.close();
        return count == 0;
    }



    // Insert a row into the database for TABLE NOTIFICATIONS
    public long insertNotification(String message, long date_in_miliseconds ) {
        // Create row's data:
        ContentValues initialValues = new ContentValues();
        // insert returns the new row id, or -1 if the row could not be written.
        initialValues.put(KEY_MESSAGE_TABLE_NOTIFICATIONS, message);
        initialValues.put(KEY_DATE_IN_MILISECONDS_TABLE_NOTIFICATIONS, date_in_miliseconds);
        // Insert it into the database.
        return db.insert(DATABASE_TABLE_NOTIFICATIONS, null, initialValues);
    }


    // Insert a row into the database for TABLE BILLING
    public long insertBillingItem(BillingItem billingItem) {
        // Create row's data:
        ContentValues initialValues = new ContentValues();
        // Getter names differ from column names: call date goes to date, amount to minutes and
        // bilsec to seconds.
        initialValues.put(KEY_DATE_STRING_TABLE_BILLING, billingItem.getCalldate());
        initialValues.put(KEY_DESCRIPTION_TABLE_BILLING, billingItem.getDescription());
        initialValues.put(KEY_DETAIL_TABLE_BILLING, billingItem.getDetail());
        initialValues.put(KEY_MINUTES_TABLE_BILLING, billingItem.getAmount());
        initialValues.put(KEY_SECONDS_TABLE_BILLING, billingItem.getBilsec());
        initialValues.put(KEY_TYPE_TABLE_BILLING, billingItem.getType());


        // Insert it into the database.
        return db.insert(DATABASE_TABLE_BILLING, null, initialValues);
    }

    // Get all rows from table
    public Cursor getAllRows(String table) {
        Cursor cursor = null;
        // Notifications come back newest first by _id, so a day's title row, inserted after its
        // messages, comes before them; billing rows have no set order.
        if(table == DATABASE_TABLE_NOTIFICATIONS) {
            String where = null;
            cursor = db.query(true, DATABASE_TABLE_NOTIFICATIONS, ALL_KEYS_TABLE_NOTIFICATIONS,
                    where, null, null, null, KEY_ROWID_TABLE_NOTIFICATIONS+" DESC", null);
            if (cursor != null) {
                // The cursor is moved to the first row so callers can read it at once; on an empty
                // table moveToFirst fails and the count is 0.
                cursor.moveToFirst();
            }
        } else if (table == DATABASE_TABLE_BILLING) {
            String where = null;
            cursor = db.query(true, DATABASE_TABLE_BILLING, ALL_KEYS_TABLE_BILLING,
                    where, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        // Any other table value returns null.
        return cursor;
    }

    // Get LAST rows from table
    public Cursor getLastRow(String table) {
        Cursor cursor = null;
        if(table == DATABASE_TABLE_NOTIFICATIONS) {
            // Matches only the row with the highest _id, which autoincrement makes the most recent
            // insert; on an empty table the subquery is NULL and the cursor is empty.
            String where = KEY_ROWID_TABLE_NOTIFICATIONS+"=(SELECT MAX("+KEY_ROWID_TABLE_NOTIFICATIONS+") FROM "+DATABASE_TABLE_NOTIFICATIONS+")";
            cursor = db.query(true, DATABASE_TABLE_NOTIFICATIONS, ALL_KEYS_TABLE_NOTIFICATIONS,
                    where, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } else if (table == DATABASE_TABLE_BILLING) {
            String where = KEY_ROWID_TABLE_BILLING+"=(SELECT MAX("+KEY_ROWID_TABLE_BILLING+") FROM "+DATABASE_TABLE_BILLING+")";
            cursor = db.query(true, DATABASE_TABLE_BILLING, ALL_KEYS_TABLE_BILLING,
                    where, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    // Delete a row from the database, by rowId (primary key)
    public boolean deleteRow(String Table, int rowId) {
        boolean result = false;
        if (Table == DATABASE_TABLE_NOTIFICATIONS) {
            // rowId is an int, so concatenation yields a clause such as _id=42.
            String where = KEY_ROWID_TABLE_NOTIFICATIONS + "=" + rowId;
            // delete returns how many rows it removed, so true means a row with that id existed.
            result = db.delete(DATABASE_TABLE_NOTIFICATIONS, where, null) != 0;
        } else if (Table == DATABASE_TABLE_BILLING) {
            String where = KEY_ROWID_TABLE_BILLING + "=" + rowId;
            result = db.delete(DATABASE_TABLE_BILLING, where, null) != 0;
        }
        return result;
    }

    public void deleteAllRows(String table) {

        // Deletes row by row through deleteRow, one statement per row; an empty table skips the
        // loop and only closes the cursor.
        Cursor c = getAllRows(table);
        if(c.moveToFirst()) {
            if (table == DATABASE_TABLE_NOTIFICATIONS) {
                deleteRow(table, c.getInt(COL_ROWID_TABLE_NOTIFICATIONS));

                while (c.moveToNext()) {
                    deleteRow(table, c.getInt(COL_ROWID_TABLE_NOTIFICATIONS));
                }
            } else if (table == DATABASE_TABLE_BILLING) {
                deleteRow(table, c.getInt(COL_ROWID_TABLE_BILLING));

                while (c.moveToNext()) {
                    deleteRow(table, c.getInt(COL_ROWID_TABLE_BILLING));
                }
            }
        }
        c.close();
    }

    public void deleteNotificationRow(int rowId) {
        // The cursor starts on the newest row; after the search, the previous row is newer and the
        // next one is older.
        Cursor c = getAllRows(DATABASE_TABLE_NOTIFICATIONS);

        // Finds the row's position in the newest-first cursor.
        while (c.getInt(COL_ROWID_TABLE_NOTIFICATIONS) != rowId && c.moveToNext());
        int position = c.getPosition();
        // If the newer neighbour is a date title, the row being deleted is the newest message of
        // its day.
        if (c.moveToPrevious()&& c.getString(COL_MESSAGE_TABLE_NOTIFICATIONS).equals(NotificationLucy.IS_DATE_TITLE)){
            int dateTitleRowId = c.getInt(COL_ROWID_TABLE_NOTIFICATIONS);
            c.moveToPosition(position);
            Log.d("debug_dev", "entrei 2");
            // The title goes too when no older row exists or the older row is an earlier day's
            // title, meaning the day had only this message. Example, newest first: title 9,
            // message 8, title 7, message 6; deleting 8 removes title 9, and deleting 6 removes
            // title 7.
            if (!c.moveToNext() || c.getString(COL_MESSAGE_TABLE_NOTIFICATIONS).equals(NotificationLucy.IS_DATE_TITLE)){
                deleteRow(DATABASE_TABLE_NOTIFICATIONS, dateTitleRowId);
                Log.d("debug_dev", "entrei 1");

            }
        }
        c.close();
        // The message row is deleted in every case, whether or not its title went too.
        deleteRow(DATABASE_TABLE_NOTIFICATIONS, rowId);
    }

    /////////////////////////////////////////////////////////////////////
    //	Private Helper Classes:
    /////////////////////////////////////////////////////////////////////

    /**
     * Private class which handles database creation and upgrading.
     * Used to handle low-level database access.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file does not yet exist, creating both tables with
            // autoincrement ids.
            db.execSQL(DATABASE_CREATE_SQL_TABLE_NOTIFICATIONS);
            db.execSQL(DATABASE_CREATE_SQL_TABLE_BILLING);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Opening new databases with different version numbers will cause
            // this method to be executed to upgrade the database.
            Log.w(TAG, "Upgrading application's database from version " +
                    oldVersion + " to " + newVersion + ", which will destroy " +
                    "all old data!");

            // Destroy old database:
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NOTIFICATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_BILLING);

            // Recreate new database:
            onCreate(db);
        }
    }
}
