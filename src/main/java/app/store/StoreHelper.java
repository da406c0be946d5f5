/*
 * Keeps four process-wide SQLiteOpenHelper singletons for the store, cache, read and temp
 * databases. Each is created by the first call to its factory. onCreate and onUpgrade do nothing,
 * so tables must be created through RecordStore operations such as createTable. The database
 * accessors read the static singletons rather than this instance.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StoreHelper extends SQLiteOpenHelper {
  private static StoreHelper storeInstance;
  private static StoreHelper cacheInstance;
  private static StoreHelper readInstance;
  private static StoreHelper tempInstance;

  private StoreHelper(Context context, String databaseName, int i) {
    super(context, databaseName, null, i);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

  }

  /**
   * Only the first call's name and version are used; later calls return the existing helper
   * whatever they pass.
   */
  public static synchronized StoreHelper forStore(Context context, String databaseName, int i) {
    if (storeInstance == null) {
      storeInstance = new StoreHelper(context, databaseName, i);
    }
    return storeInstance;
  }

  public static synchronized StoreHelper forCache(Context context, String databaseName, int i) {
    if (cacheInstance == null) {
      cacheInstance = new StoreHelper(context, databaseName, i);
    }
    return cacheInstance;
  }

  public static synchronized StoreHelper forRead(Context context, String databaseName, int i) {
    if (readInstance == null) {
      readInstance = new StoreHelper(context, databaseName, i);
    }
    return readInstance;
  }

    public static synchronized StoreHelper forTemp(Context context, String databaseName, int i) {
        if (tempInstance == null) {
            tempInstance = new StoreHelper(context, databaseName, i);
        }
        return tempInstance;
    }

  /**
   * Reads the static store helper, so it throws NullPointerException until forStore has run,
   * whichever instance it is called on.
   */
  public SQLiteDatabase storeDb() {
    return storeInstance.getWritableDatabase();
  }

  public SQLiteDatabase cacheDb() {
    return cacheInstance.getWritableDatabase();
  }

  /**
   * Opens the read helper's database through getReadableDatabase, unlike the other accessors,
   * which request a writable one.
   */
  public SQLiteDatabase readDb() {
    return readInstance.getReadableDatabase();
  }

  public SQLiteDatabase tempDb() {
    return tempInstance.getWritableDatabase();
  }
}
