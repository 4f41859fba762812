/*
 * Caches response strings by key in a SQLite table so they can be read back later.
 * insertOrUpdateResponse stores or replaces the text for a key, getResponse returns it or null,
 * and deleteAllData clears the cache. All three use the public db handle, which only open sets.
 * Any change of DATABASE_VERSION wipes the cache through onUpgrade.
 */
package com.fendetro.v2ray.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResponsesDatabase {

    public static final int FAILED = 1;
    public static final int DB_OPEN_SUCCESSFUL = 0;
    public static final String DATABASE_TABLE = "responses_table";

    /**
     * Key prefixes ending in an underscore; nothing in this class appends to them, and as
     * non-final fields they can be reassigned at runtime.
     */
    public static String
            RESPONSE_KEY_MOVIES_IN_CATEGORY = "RESPONSE_KEY_MOVIES_IN_CATEGORY_",
            RESPONSE_KEY_SERIES_IN_CATEGORY = "RESPONSE_KEY_SERIES_IN_CATEGORY_";

    // Database fields
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_RESPONSE_KEY = "response_key";
    /**
     * The primary key here is named row_id, not _id as in the other stores.
     */
    private static final String KEY_ROW_ID = "row_id";
    /**
     * Public and null until open succeeds, so outside code can use it directly, but only after
     * opening.
     */
    public SQLiteDatabase db;
    private final String DATABASE_NAME = "responses_database";
    private final int DATABASE_VERSION = 8;
    private final DatabaseHelper mDBHelper;
    private final String TAG = "..." + ResponsesDatabase.class.getSimpleName();

    public ResponsesDatabase(Context context) {
        mDBHelper = new DatabaseHelper(context);
    }

    // Method to open the Database
    public int open() throws SQLException {
        try {
            db = mDBHelper.getWritableDatabase();
            return DB_OPEN_SUCCESSFUL;
        } catch (NullPointerException | SQLException e) {
            e.printStackTrace();
            return FAILED;
        }
    }

    // Method to close the Database
    public void close() {
        // Closing the helper also closes the database it handed out, so db must not be used again
        // until open is called.
        mDBHelper.close();
    }

    // insert or update an entry in the responses table
    public int insertOrUpdateResponse(Context context, String response_key, String response) {
        ContentValues insertValues = new ContentValues();

        // Assign values for each row.
        insertValues.put(KEY_RESPONSE, response);
        insertValues.put(KEY_RESPONSE_KEY, response_key);

        // CONFLICT_IGNORE turns a duplicate response_key into a -1 result instead of an exception,
        // which triggers the update below; the result is then a row count, not a row id.
        int resultRowID = (int) db.insertWithOnConflict(DATABASE_TABLE, null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (resultRowID == -1) {
            resultRowID = db.update(DATABASE_TABLE, insertValues, KEY_RESPONSE_KEY + "=?", new String[]{response_key});
        }

        return resultRowID;
    }

    // get the response stored under the given key
    public String getResponse(Context context, String response_key)
            throws SQLException {
        String returnValue = null;
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{KEY_ROW_ID,
                        KEY_RESPONSE_KEY, KEY_RESPONSE},
                KEY_RESPONSE_KEY + "=?", new String[]{response_key}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() == 1) {
                do {
                    returnValue = c.getString(2);
                } while (c.moveToNext());
            }
            c.close();
        }
        return returnValue;
    }

    public void deleteAllData() {
        // Deletes all rows but keeps the table, so the cache can be refilled straight away.
        db.delete(DATABASE_TABLE, null, null);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @SuppressLint("SQLiteString")
        @Override
        public void onCreate(SQLiteDatabase db) {
            //noinspection SqlDialectInspection
            try {
                // response_key is UNIQUE, which the upsert depends on; response is a plain
                // nullable column.
                db.execSQL("create table "
                        + DATABASE_TABLE + " ("
                        + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + KEY_RESPONSE_KEY + " VARCHAR UNIQUE,"
                        + KEY_RESPONSE + " VARCHAR"
                        + ");");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("SQLiteString")
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Unlike the other stores, this upgrade logs nothing; it drops the table and rebuilds
            // it empty.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

}
