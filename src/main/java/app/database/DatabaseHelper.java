/*
 * Keeps up to three lazily created SQLiteOpenHelper singletons, one each for the default,
 * secondary and cache roles, and hands their writable databases to SqliteRecordStore's open
 * methods. Each getter builds its helper only on the first call. Later calls return that same
 * object, whatever name or version they pass.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each static slot stays null until its own synchronized getter runs. The three are
     * independent, so one role can exist without the others.
     */
    private static DatabaseHelper defaultInstance;
    private static DatabaseHelper secondaryInstance;
    private static DatabaseHelper cacheInstance;

    private DatabaseHelper(Context context, String dbName, int schemaVersion) {
        super(context, dbName, null, schemaVersion);
    }

    public static synchronized DatabaseHelper getDefaultInstance(Context context, String dbName, int schemaVersion) {
        if (defaultInstance == null) {
            defaultInstance = new DatabaseHelper(context, dbName, schemaVersion);
        }

        return defaultInstance;
    }

    public static synchronized DatabaseHelper getSecondaryInstance(Context context, String dbName, int schemaVersion) {
        if (secondaryInstance == null) {
            secondaryInstance = new DatabaseHelper(context, dbName, schemaVersion);
        }

        return secondaryInstance;
    }

    public static synchronized DatabaseHelper getCacheInstance(Context context, String dbName, int schemaVersion) {
        if (cacheInstance == null) {
            cacheInstance = new DatabaseHelper(context, dbName, schemaVersion);
        }

        return cacheInstance;
    }

    /**
     * Reads the static default helper rather than this object, so getDefaultInstance must have run
     * first or this throws NullPointerException. The same precondition holds for the two methods
     * below and their own getters.
     */
    SQLiteDatabase getDefaultWritableDb() {
        return defaultInstance.getWritableDatabase();
    }

    SQLiteDatabase getSecondaryWritableDb() {
        return secondaryInstance.getWritableDatabase();
    }

    SQLiteDatabase getCacheWritableDb() {
        return cacheInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
