/*
 * Keeps credentials and account values as key-value text rows in one SQLite table, one row per
 * credential name. The public constants give the names callers pass in and the defaults they may
 * fall back on. getCredential never applies a default itself and returns null for an absent key.
 * As in the other stores, open must succeed before any read or write, because every data method
 * uses the db handle it sets, and close releases it. A schema version change drops the table and
 * recreates it empty.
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

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public class CredentialsDatabase {


    // Fallback values for callers. Nothing here writes them, so they take effect only where a
    // caller substitutes them for a null from getCredential.
    public static final String
            KEY_USER_FULL_NAME_DEFAULT = "";

    public static final String
            KEY_BUNNY_AUTH_KEY_DEFAULT = "",
            KEY_ARE_USER_DOCS_VERIFIED_DEFAULT = "0";
    public static final String DATABASE_NAME = "credentials_database";
    public static final int FAILED = 1;
    public static final int DB_OPEN_SUCCESSFUL = 0;
    // Keys and defaults share one declaration. Entries ending in _DEFAULT are fallback values, and
    // the rest are names stored in the credential column; the phone and type id defaults are both
    // '-1'.
    public static final String
            KEY_USER_TYPE_ID = "KEY_USER_TYPE_ID",
            KEY_USER_PHONE = "KEY_USER_PHONE",
            KEY_USER_TYPE_ID_DEFAULT = "-1",
            KEY_USER_EMAIL = "KEY_USER_EMAIL",
            KEY_USER_EMAIL_DEFAULT = "",
            KEY_USER_PHONE_DEFAULT = "-1";
    public static final String
            KEY_USER_PROFILE_PIC = "KEY_USER_PROFILE_PIC",
            KEY_USER_PROFILE_PIC_DEFAULT = "KEY_USER_PROFILE_PIC_DEFAULT";
    public static final String
            KEY_USER_NATIONAL_ID = "KEY_USER_NATIONAL_ID",
            KEY_USER_COUNTRY = "KEY_USER_COUNTRY",
            KEY_USER_DRIVING_LICENSE = "KEY_USER_DRIVING_LICENSE",
            KEY_USER_IMG = "KEY_USER_IMG";
    // Values are stored as text, so this flag reads back as the string 'false' or 'true' and
    // callers must parse it.
    public static final String KEY_IS_THERE_VALID_SUBSCRIPTION = "KEY_IS_THERE_VALID_SUBSCRIPTION",
            KEY_IS_THERE_VALID_SUBSCRIPTION_DEFAULT = "false";
    public static final String KEY_ARE_USER_DOCS_VERIFIED = "KEY_ARE_USER_DOCS_VERIFIED";
    public static final String KEY_BUNNY_AUTH_KEY = "KEY_BUNNY_AUTH_KEY";
    public static final String
            KEY_SUBSCRIPTION_END_DATE = "KEY_SUBSCRIPTION_END_DATE",
            KEY_SUBSCRIPTION_END_DATE_DEFAULT = "";
    public static final String KEY_SUBSCRIPTION_PLAN_NAME_DEFAULT = "-";
    public static final String KEY_SUBSCRIPTION_CLASS_DEFAULT = "1";
    // Class ids are text too; KEY_SUBSCRIPTION_CLASS_DEFAULT equals CLASS_ID_BASIC, both being
    // '1'.
    public static final String CLASS_ID_BASIC = "1";
    public static final String CLASS_ID_PREMIUM = "2";
    // Plan name strings; this class compares none of them, so they matter only where stored values
    // are checked against them.
    public static final String
            PLAN_NAME_MONTHLY = "monthly",
            PLAN_NAME_WEEKLY = "weekly",
            PLAN_NAME_DAILY = "daily",
            PLAN_NAME_TEST = "test",
            PLAN_NAME_YEAR = "year",
            PLAN_NAME_SIX_MONTHS = "six_months",
            PLAN_NAME_THREE_MONTHS = "three_months";
    private final String KEY_ROW_ID = "_id";
    private final String CREDENTIAL_KEY = "credential";
    private final String CREDENTIAL_VALUE = "value";
    private final String DATABASE_TABLE = "credentials_table";
    // Bumping this runs onUpgrade, which deletes every saved credential.
    private final int DATABASE_VERSION = 3;
    private final String TAG = "..." + CredentialsDatabase.class.getSimpleName();
    private final DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public CredentialsDatabase(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    // Returns the value for credentialKey, or null when no row matches. The key column is UNIQUE,
    // so at most one row can match, and the getCount check keeps an empty cursor, where
    // moveToFirst just returns false, from being read.
    public String getCredential(String credentialKey) throws SQLException {
        String returnValue = null;
        Cursor c = db.query(true, DATABASE_TABLE, new String[]{
                        KEY_ROW_ID,
                        CREDENTIAL_KEY,
                        CREDENTIAL_VALUE
                },
                CREDENTIAL_KEY + "=?", new String[]{
                        credentialKey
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

    // Returns DB_OPEN_SUCCESSFUL after getting a writable handle, or FAILED after printing the
    // exception.
    public int open() throws SQLException {
        try {
            db = DBHelper.getWritableDatabase();
            return DB_OPEN_SUCCESSFUL;
        } catch (NullPointerException | SQLException e) {
            e.printStackTrace();
            return FAILED;
        }
    }

    // Closes the handle and then the helper; any exception, including one from a null db when open
    // never ran, is only logged.
    public void close() {
        try {
            db.close();
            DBHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "Error in closing database: " + e.toString());
            e.printStackTrace();
        }
    }

    // Upsert keyed on credential. With CONFLICT_IGNORE a duplicate key yields -1 and the row
    // is updated instead. After an update the result is a row count, not a row id.
    public int insertOrUpdateCredential(String credential, String value) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(CREDENTIAL_KEY, credential);
        insertValues.put(CREDENTIAL_VALUE, value);
        int resultRowID = (int) db.insertWithOnConflict(DATABASE_TABLE, null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
        if (resultRowID == -1) {
            // The update rewrites both columns, and the key stays the same because it is also the
            // WHERE argument. For example, saving KEY_USER_EMAIL twice leaves one row holding the
            // second value.
            resultRowID = db.update(DATABASE_TABLE, insertValues, CREDENTIAL_KEY + "=?", new String[]{credential});
        }

        return resultRowID;
    }

    // Removes every credential row but leaves the table in place, so later inserts work without
    // reopening.
    public void deleteAllCredentials() {
        db.execSQL("delete from " + DATABASE_TABLE);
    }

    // Opens the credentials file at DATABASE_VERSION; getWritableDatabase calls onCreate for a new
    // file and onUpgrade for an older version.
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @SuppressLint("SQLiteString")
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Schema: a local id, a UNIQUE credential name that the upsert depends on, and a
                // text value that defaults to ''.
                db.execSQL("create table "
                        + DATABASE_TABLE + " ("
                        + KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + CREDENTIAL_KEY + " VARCHAR UNIQUE,"
                        + CREDENTIAL_VALUE + " VARCHAR DEFAULT '' "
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
            // Drops the table and recreates it empty through onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

}
