/*
 * Persists app settings as key-value text rows in one SQLite table. The public constants are
 * setting keys paired with _DEFAULT fallbacks, which callers must apply themselves because
 * getSetting returns null for a missing key. open must run before getSetting or
 * insertOrUpdateSetting, since both use the db handle it sets, and close releases it. A schema
 * version change drops the table, so saved settings give way to whatever defaults callers use.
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

public class SettingsDatabase {
    public static final int FAILED = 1;
    public static final int DB_OPEN_SUCCESSFUL = 0;
    public static final String KEY_ENCRYPT_SENSITIVE_INFO = "e_s_i";
    /**
     * Numeric settings are kept as strings; for example the open count starts as '0' and must be
     * parsed before arithmetic.
     */
    public static final String
            KEY_OPEN_COUNT_DEFAULT = "0";
    public static final String DOWNLOADS_ARE_PAUSED = "DOWNLOADS_ARE_PAUSED",
            DOWNLOADS_ARE_PAUSED_DEFAULT = "false";
    public static String CAN_DOWNLOAD_ON_MOBILE = "CAN_DOWNLOAD_ON_MOBILE";

    public static final String KEY_OPEN_COUNT = "KEY_OPEN_COUNT";
    /**
     * This default is null, the same value getSetting returns for an absent key, so a stored
     * default and a missing entry cannot be told apart.
     */
    public static final String KEY_FIRST_OPEN_TIME = "KEY_FIRST_OPEN_TIME",
            KEY_FIRST_OPEN_TIME_DEFAULT = null;
    /**
     * The stored key is the string value, not the field name: ONLY_DOWNLOAD_ON_UN_METERED_NETWORK
     * writes under CAN_DOWNLOAD_ON_WIFI. These fields are non-final, so the key strings can change
     * at runtime, and numeric defaults such as min '0' and max '2' are text.
     */
    public static String ONLY_DOWNLOAD_ON_UN_METERED_NETWORK = "CAN_DOWNLOAD_ON_WIFI",
            ONLY_DOWNLOAD_ON_UN_METERED_NETWORK_DEFAULT = "true",
            show_ad_rand_min = "show_ad_rand_min",
            show_ad_rand_min_default = "0",
            show_ad_rand_max = "show_ad_rand_max",
            show_ad_rand_max_default = "2",
            telegram_link = "telegram_link",
            telegram_link_default = "https://t.me/example_channel",
    days_to_show_image_ads = "days_to_show_image_ads",
            days_to_show_image_ads_default = "3",
    days_to_show_video_ads = "days_to_show_video_ads",
            days_to_show_video_ads_default = "7";
    public static final String DONT_SHOW_AGAIN_INCOMPLT_DWN_DIALOG = "DONT_SHOW_AGAIN_INCOMPLT_DWN_DIALOG";
    // Database fields
    private final String KEY_ROW_ID = "_id";
    private final String KEY_SETTING_KEY = "setting";
    private final String KEY_SETTING_VALUE = "value";
    private final String DATABASE_NAME = "settings_database";
    private final String DATABASE_TABLE = "settings_table";
    /**
     * Bumping this triggers onUpgrade, which erases every stored setting.
     */
    private final int DATABASE_VERSION = 5;
    private final String TAG = "..." + SettingsDatabase.class.getSimpleName();
    private final DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public SettingsDatabase(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    // get settings
    public String getSetting(String settingKey) throws SQLException {
        String returnValue = null;
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROW_ID,
                        KEY_SETTING_KEY,
                        KEY_SETTING_VALUE
                },
                KEY_SETTING_KEY + "=?", new String[]{
                        settingKey
                }, null, null, null, null);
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

    /**
     * Returns DB_OPEN_SUCCESSFUL after getting a writable handle, or FAILED after printing the
     * exception.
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
     * Closes the handle and then the helper, logging any exception, including the one raised when
     * open never set db.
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

    // insert or update an entry in the settings table
    public int insertOrUpdateSetting(String key, String value) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(KEY_SETTING_KEY, key);
        insertValues.put(KEY_SETTING_VALUE, value);

        int resultRowID = (int) db.insertWithOnConflict(DATABASE_TABLE, null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (resultRowID == -1) {
            resultRowID = db.update(DATABASE_TABLE, insertValues, KEY_SETTING_KEY + "=?", new String[]{key});
        }

        return resultRowID;
    }

    /**
     * Opens the settings file at DATABASE_VERSION; getWritableDatabase runs onCreate for a new
     * file and onUpgrade for an older one.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @SuppressLint("SQLiteString")
        @Override
        public void onCreate(SQLiteDatabase db) {
            //noinspection SqlDialectInspection
            try {
                // The UNIQUE setting column makes a repeated key fail the ignore-insert so the
                // upsert falls back to update; values default to ''.
                db.execSQL("create table "
                        + DATABASE_TABLE + " ("
                        + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + KEY_SETTING_KEY + " VARCHAR UNIQUE,"
                        + KEY_SETTING_VALUE + " VARCHAR DEFAULT '' "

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
            // Drops the table and rebuilds it empty through onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

}
