/*
 * Stores server configuration records in a local SQLite table and turns rows back into Config
 * objects. Callers construct it, call open to obtain the writable handle held in db, use the
 * query, upsert and delete methods, and finally call close. Every data method dereferences db, so
 * each must run after a successful open. Upserts are keyed by the unique online row id, while
 * deleteConfig selects rows by the config_index column. The nested helper creates the table and,
 * when the schema version changes, drops and recreates it, which discards stored rows.
 */
package com.fendetro.v2ray.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fendetro.v2ray.model.Config;

import java.util.ArrayList;

public class ConfigsDatabase {
    public static final String DATABASE_NAME = "configs_database";
    /**
     * Status codes returned by open: FAILED is 1 and success is 0, so callers should compare with
     * these constants rather than treat the result as a boolean.
     */
    public static final int FAILED = 1;
    public static final int DB_OPEN_SUCCESSFUL = 0;
    private final String KEY_ROW_ID = "_id";
    private final String KEY_ONLINE_ROW_ID = "row_id_online";
    private final String KEY_SERVER = "server";
    private final String KEY_DATE_EXPIRES = "date_of_expire";
    private final String KEY_LOCATION = "location";
    private final String KEY_INDEX = "config_index";
    private final String DATABASE_TABLE = "configs_table";
    /**
     * Raising this number makes the helper run onUpgrade on existing installs, which drops the
     * table and loses every stored config.
     */
    private final int DATABASE_VERSION = 2;
    private final String TAG = "..." + ConfigsDatabase.class.getSimpleName();
    private final DatabaseHelper DBHelper;
    /**
     * Null until open succeeds; every query, insert and delete goes through this handle.
     */
    private SQLiteDatabase db;

    public ConfigsDatabase(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    /**
     * Returns the config whose online row id matches, or null when none does; the UNIQUE
     * constraint on that column keeps the match count at zero or one.
     */
    public Config getConfig(String row_id_online) throws SQLException {
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROW_ID,
                        KEY_ONLINE_ROW_ID,
                        KEY_SERVER,
                        KEY_DATE_EXPIRES,
                        KEY_LOCATION,
                        KEY_INDEX
                },
                KEY_ONLINE_ROW_ID + "=?", new String[]{
                        row_id_online
                }, null, null, null, null);
        Config config = null;
        // Cursor columns follow the projection order. Index 0 is the local _id and is not read,
        // and indexes 1 to 5 map to online id, server, expiry, location and index, so the Config
        // receives the online id rather than the local one.
        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();
            if (c.getCount() == 1) {
                do {
                    String row_id = c.getString(1);
                    String server = c.getString(2);
                    String date_of_expire = c.getString(3);
                    String location = c.getString(4);
                    int index = c.getInt(5);
                    config = new Config(row_id, server, date_of_expire, location, index);
                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        return config;
    }

    /**
     * Reads every row into a new list. No ORDER BY is given, so the order is whatever SQLite
     * returns, and an empty table yields an empty list, never null.
     */
    public ArrayList<Config> getAllConfigs() throws SQLException {
        ArrayList<Config> configs = new ArrayList<>();
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROW_ID,
                        KEY_ONLINE_ROW_ID,
                        KEY_SERVER,
                        KEY_DATE_EXPIRES,
                        KEY_LOCATION,
                        KEY_INDEX
                },
                null, null, null, null, null, null);
        if (c != null && c.getCount() >= 1) {
            c.moveToFirst();
            do {
                String row_id = c.getString(1);
                String server = c.getString(2);
                String date_of_expire = c.getString(3);
                String location = c.getString(4);
                int index = c.getInt(5);
                Config config = new Config(row_id, server, date_of_expire, location, index);
                configs.add(config);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return configs;
    }

    /**
     * Opens or creates the database file, running onCreate or onUpgrade as needed. The outcome is
     * reported as a status code instead of propagating SQLException or NullPointerException.
     */
    public int open() throws SQLException {
        try {
            db = DBHelper.getWritableDatabase();
            return DB_OPEN_SUCCESSFUL;
        } catch (NullPointerException | SQLException e) {
            e.printStackTrace();
            return FAILED;
        }
    }

    /**
     * Closes the handle and then the helper. If open was never called, db is null and the
     * resulting exception is caught and logged rather than thrown.
     */
    public void close() {
        try {
            db.close();
            DBHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "Error in closing database: " + e.toString());
            e.printStackTrace();
        }
    }

    public int insertOrUpdateConfig(String row_id_online, String server, String date_of_expire, String location, int index) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_ONLINE_ROW_ID, row_id_online);
        insertValues.put(KEY_SERVER, server);
        insertValues.put(KEY_DATE_EXPIRES, date_of_expire);
        insertValues.put(KEY_LOCATION, location);
        insertValues.put(KEY_INDEX, index);
        // With CONFLICT_IGNORE a duplicate row_id_online makes the insert return -1 instead of
        // throwing, and the existing row is then updated in place.
        int resultRowID = (int) db.insertWithOnConflict(DATABASE_TABLE, null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (resultRowID == -1) {
            resultRowID = db.update(DATABASE_TABLE, insertValues, KEY_ONLINE_ROW_ID + "=?", new String[]{row_id_online});
        }

        // After a fresh insert this is the new row id; after the fallback it is the number of rows
        // updated. Both can be 1 (a first row with id 1, or one updated row), so the value alone
        // does not tell which path ran.
        return resultRowID;
    }

    /**
     * Empties the table but keeps it; AUTOINCREMENT ids keep counting from the last value used.
     */
    public void deleteAllConfigs() {
        db.execSQL("delete from " + DATABASE_TABLE);
    }

    /**
     * Removes every row whose config_index equals index and returns how many were removed; the
     * column is not unique, so several rows can go at once. The column is declared VARCHAR, so the
     * stored value is text and matches the bound string, e.g. 3 is stored and matched as '3'.
     */
    public int deleteConfig(int index) {
        int deletedRows = db.delete(DATABASE_TABLE, KEY_INDEX + "=?", new String[]{String.valueOf(index)});
        if (deletedRows <= -1)
            Log.e(TAG, "failed to delete config of index: " + index);
        else
            Log.d(TAG, "successfully deleted this index");

        return deletedRows;

    }

    /**
     * Opens the configs file at DATABASE_VERSION and owns the schema: getWritableDatabase calls
     * onCreate for a new file and onUpgrade when the stored version is lower.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @SuppressLint("SQLiteString")
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // The UNIQUE online row id is what the insert-or-ignore upsert relies on. The
                // other text columns default to an empty string when an insert omits them.
                db.execSQL("create table "
                        + DATABASE_TABLE + " ("
                        + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + KEY_ONLINE_ROW_ID + " VARCHAR UNIQUE,"
                        + KEY_DATE_EXPIRES + " VARCHAR DEFAULT '',"
                        + KEY_LOCATION + " VARCHAR DEFAULT '',"
                        + KEY_INDEX + " VARCHAR DEFAULT '',"
                        + KEY_SERVER + " VARCHAR DEFAULT '' "
                        + ");");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @SuppressLint("SQLiteString")
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops the table and rebuilds it through onCreate, so no data survives a version
            // change.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }
}
