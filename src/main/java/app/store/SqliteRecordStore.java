/*
 * Implements RecordStore on an Android SQLiteDatabase given through setDatabase. Each public
 * operation builds or binds one SQL statement, runs it, closes the statement or cursor in a
 * finally block, and wraps any failure in StoreException. Most operations synchronize on a monitor
 * passed to the constructor, so instances sharing that object run those operations one at a time.
 * Full tables hold an id primary key, a record blob, a val4 deletion flag and a mainfile column
 * that links a row to its main file. Deletion is two-step: deleteRecord sets the flag and
 * deleteMarked removes the flagged rows.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import app.cardstore.PlainRecord;
import app.cardstore.ProtectedRecord;
import sdk.model.FileException;
import sdk.model.FileId;
import sdk.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class SqliteRecordStore implements RecordStore {
  /**
   * Null until setDatabase is called; checkOpen throws while it is null, and getPath returns an
   * empty string.
   */
  private SQLiteDatabase database;
  /**
   * Monitor taken from the constructor; giving several stores the same object makes their
   * synchronized operations mutually exclusive.
   */
  private final Object lock;

  public SqliteRecordStore(Object mutex) {
    this.lock = mutex;
  }

  /**
   * Plain insert of an id and record blob, leaving the other columns at their defaults;
   * updateRecord uses it when no row was updated. A -1 row id is turned into a StoreException,
   * which the outer catch wraps again as the cause of a second StoreException.
   */
  private void insertRecord(String tableName, String recordId, byte[] recordBytes) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "INSERT INTO '" + tableName + "' (id, record) VALUES(?, ?)";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.bindString(1, recordId);
          statement.bindBlob(2, recordBytes);
          long rowId = statement.executeInsert();
          if (rowId == -1) {
            throw new StoreException("Error while inserting data");
          }
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while inserting data", e);
      }
    }
  }

  /**
   * Sets val4=1 on the row whose id is recordId and on every row whose mainfile is linkedId, so a
   * main file's linked rows are flagged with it. For example, rows A (mainfile A) and B (mainfile
   * A) with both arguments "A" give two flagged rows. A count of zero is an error.
   */
  private void markDeleted(String tableName, String recordId, String linkedId) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "UPDATE '" + tableName + "' SET val4=1 WHERE id=? OR mainfile=?";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.bindString(1, recordId);
          statement.bindString(2, linkedId);
          long rowId = statement.executeUpdateDelete();
          if (rowId <= 0) {
            throw new StoreException("Error while mark records as deleted, no records found");
          }
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
      }
    }
  }


  /**
   * Only checks that a database was set, not whether it is still open.
   */
  private void checkOpen() throws StoreException {
    if (database == null) {
      throw new StoreException("Unable to open database");
    }
  }

  /**
   * Deletes every row with val4=1; if no row is flagged, nothing changes and no error is raised.
   */
  private void purgeMarked(String tableName) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "DELETE FROM '" + tableName + "' WHERE val4=1";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.execute();
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while delete marked records" + e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * Takes no lock itself, so callers must already hold it. With a null recordId there is no WHERE
   * clause and every row is returned. Otherwise the id is added as an escaped SQL string literal.
   */
  private Cursor queryRecords(String tableName, final String recordId, String[] columnsArrays) throws StoreException {
    if (database == null) {
      throw new StoreException("Unable to open database");
    }
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(tableName);
    if (recordId != null) {
      builder.appendWhere("id=");
      builder.appendWhereEscapeString(recordId);
    }
    return builder.query(database, columnsArrays, null, null, null, null, null);
  }

  /**
   * Marks the transaction successful before ending it so its changes are kept; must follow
   * beginTransaction on the same thread.
   */
  @Override
  public void commitTransaction() throws StoreException {
    synchronized (lock) {
      checkOpen();
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  /**
   * Runs outside the lock. A timeout of 0 makes a locked database fail at once instead of waiting.
   * The cursor is read so that the pragma runs, then closed to release it.
   */
  @Override
  public void disableBusyTimeout() throws StoreException {
    if (database == null) {
      throw new StoreException("Unable to disable busy timeout");
    }
    Cursor cursor = database.rawQuery("PRAGMA busy_timeout = 0;", null);
    if (cursor != null) {
      cursor.moveToFirst();
      cursor.close();
    }
  }

  /**
   * Starts a non-exclusive transaction, which must later be closed by commitTransaction or
   * endTransaction.
   */
  @Override
  public void beginTransaction() throws StoreException {
    synchronized (lock) {
      checkOpen();
      database.beginTransactionNonExclusive();
    }
  }

  /**
   * The alias is inserted unquoted, so it must be a plain identifier that was used in
   * attachDatabase.
   */
  @Override
  public void detachDatabase(String alias) throws StoreException {
    SQLiteStatement statement = null;
    synchronized (lock) {
      try {
        checkOpen();
        String query = "DETACH DATABASE " + alias;
        statement = database.compileStatement(query);
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("unable to detach database", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Value 1 selects full auto-vacuum. SQLite applies the change to an existing database only if it
   * has no tables yet or is vacuumed afterwards.
   */
  @Override
  public void enableAutoVacuum() throws StoreException {
    SQLiteStatement statement = null;
    synchronized (lock) {
      try {
        checkOpen();
        statement = database.compileStatement("PRAGMA auto_vacuum = '1';");
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("unable to set auto_vacuum", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Without a prior setTransactionSuccessful, ending the transaction rolls back its changes.
   */
  @Override
  public void endTransaction() throws StoreException {
    synchronized (lock) {
      checkOpen();
      database.endTransaction();
    }
  }



  /**
   * Second step of deletion; removes rows that deleteRecord flagged.
   */
  @Override
  public void deleteMarked(String tableName) throws StoreException {
    purgeMarked(tableName);
  }

  /**
   * Runs the given SQL as one compiled statement with no bindings.
   */
  @Override
  public void runMigration(String sqlStatement) throws StoreException {
    synchronized (lock) {
      SQLiteStatement statement = null;
      try {
        checkOpen();
        statement = database.compileStatement(sqlStatement);
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("unable to migrate data", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Looks the name up in sqlite_master, which lists only the main database, so tables in attached
   * databases are not found. DISTINCT folds the extra entries a table's indexes share with it. A
   * null name is turned into the string "null" by String.valueOf.
   */
  @Override
  public boolean tableExists(String tableName) throws StoreException {
    synchronized (lock) {
      Cursor cursor = null;
      try {
        checkOpen();
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        cursor = database.rawQuery(query, new String[]{String.valueOf(tableName)});
        if (cursor != null) {
          int size = cursor.getCount();
          if (size > 0) {
            return true;
          }
        }
        return false;
      } catch (Exception e) {
        throw new StoreException("error while check if database table is existing", e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }

  @Override
  public void createIndex(String tableName, String indexName, String columnName) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        // The index is named table_index, for example "t_i" for table "t" and index name "i".
        // Creating it a second time fails because there is no IF NOT EXISTS.
        String query = "CREATE INDEX " + tableName + "_" + indexName + " ON " + tableName + "(" + columnName + ")";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.execute();
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while create index", e);
      }
    }
  }

  /**
   * Returns the ids of rows whose id equals their own mainfile. For example, row A with mainfile A
   * is listed, while row B with mainfile A is not. Rows with a NULL mainfile never match, because
   * a comparison with NULL is never true. An empty result gives an empty list, not null.
   */
  @Override
  public List<String> listMainIds(String tableName) throws StoreException {
    synchronized (lock) {
      List<String> idList = new ArrayList<String>();
      Cursor cursor = null;
      try {
        checkOpen();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        builder.appendWhere("id=mainfile");
        cursor = builder.query(database, new String[]{"id"}, null, null, null,
            null, null);
        if (cursor.getCount() <= 0) {
          return idList;
        }
        int idColumn = cursor.getColumnIndex("id");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
          idList.add(cursor.getString(idColumn));
        }
      } catch (Exception e) {
        throw new StoreException("Error while loading records", e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return idList;
    }
  }

  /**
   * Fails with StoreException if the table does not exist.
   */
  @Override
  public void dropTable(String tableName) throws StoreException {
    synchronized (lock) {
      SQLiteStatement statement = null;
      try {
        checkOpen();
        String query = "DROP TABLE '" + tableName + "'";
        statement = database.compileStatement(query);
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("error while create database table", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Update-or-insert. The update writes the object's nonce bytes into the record column of the row
   * whose id is its name. If no row changed, insertRecord adds a new row with that id and bytes,
   * leaving mainfile NULL. The nested call takes the same lock again, which Java's reentrant
   * monitors allow.
   */
  @Override
  public void updateRecord(String arrayName, FileInfo tail) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "UPDATE '" + arrayName + "' SET record=? WHERE id=?";
        SQLiteStatement statement = database.compileStatement(query);
        long rowCount;
        try {
          statement.bindBlob(1, tail.getNonce());
          statement.bindString(2, tail.getName());
          rowCount = statement.executeUpdateDelete();
        } finally {
          statement.close();
        }
        if (rowCount <= 0) {
          insertRecord(arrayName, tail.getName(), tail.getNonce());
        }
      } catch (Exception e) {
        throw new StoreException("Error while updating data " + e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * The path is quoted as an SQL string, but the alias is inserted unquoted.
   */
  @Override
  public void attachDatabase(String databaseName, String alias) throws StoreException {
    SQLiteStatement statement = null;
    synchronized (lock) {
      try {
        checkOpen();
        String query = "ATTACH DATABASE '" + databaseName + "' AS " + alias;
        statement = database.compileStatement(query);
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("unable to attach database", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  @Override
  public PlainRecord loadVersion(String tableName, int version) throws StoreException {
    throw new StoreException("Not Implemented in V2.3");
  }

  /**
   * Full schema used by the record operations. val4 is the deletion flag and mainfile links a row
   * to its main file. val0 to val3 are not read or written by this class.
   */
  @Override
  public void createTable(String tableName) throws StoreException {
    SQLiteStatement statement = null;
    synchronized (lock) {
      try {
        checkOpen();
        String query = "CREATE TABLE '" + tableName + "' (id TEXT PRIMARY KEY, " +
            "val0 INTEGER DEFAULT 0, " +
            "val1 INTEGER DEFAULT 0, " +
            "val2 BLOB, " +
            "val3 BLOB , " +
            "val4 INTEGER DEFAULT 0, " +
            "record BLOB, " +
            "mainfile TEXT DEFAULT NULL)";
        statement = database.compileStatement(query);
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("error while create database table", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Returns null when no row has the id and throws when more than one does. The caught
   * StoreException is replaced by a new one, so its message is lost. With a null recordId the
   * query is unfiltered: an empty table gives null, a single-row table gives that row with a null
   * id, and more rows throw.
   */
  @Override
  public PlainRecord loadRecord(String tableName, String recordId) throws StoreException {
    Cursor cursor = null;
    synchronized (lock) {
      try {
        checkOpen();
        cursor = queryRecords(tableName, recordId, new String[]{"record"});
        int count = cursor.getCount();
        if (count > 1) {
          throw new StoreException("Error while loading record, more found as expected, count:" + count);
        }
        if (count == 1) {
          cursor.moveToFirst();
          return new PlainRecord(recordId, cursor.getBlob(cursor.getColumnIndex("record")));
        }
        return null;
      } catch (Exception e) {
        throw new StoreException("Error while loading record");
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }

  /**
   * Returns every id in the table in the order SQLite yields them; an empty table gives an empty
   * list.
   */
  @Override
  public List<String> listIds(String tableName) throws StoreException {
    synchronized (lock) {
      List<String> idList = new ArrayList<String>();
      Cursor cursor = null;
      try {
        checkOpen();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        cursor = builder.query(database, new String[]{"id"}, null, null, null,
            null, null);
        if (cursor.getCount() <= 0) {
          return idList;
        }
        int idColumn = cursor.getColumnIndex("id");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
          idList.add(cursor.getString(idColumn));
        }
      } catch (Exception e) {
        throw new StoreException("Error while loading records", e);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return idList;
    }
  }

  /**
   * Changes only the id column. Linked rows keep mainfile equal to the old id, and no matching row
   * leaves the table unchanged without an error.
   */
  @Override
  public void renameId(String databaseName, String tableName, String oldId, String newId) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "UPDATE " + tableName + " SET id=? where id=?";
        SQLiteStatement statement = database.compileStatement(query);
        long rowCount;
        try {
          statement.bindString(1, newId);
          statement.bindString(2, oldId);
          rowCount = statement.executeUpdateDelete();
        } finally {
          statement.close();
        }
        if (rowCount == -1) {
          throw new StoreException("Error while updating data");
        }
      } catch (Exception e) {
        throw new StoreException("Error while inserting data", e);
      }
    }
  }

  /**
   * Unlike updateRecord, there is no insert fallback: if no row has the record's name, it throws
   * "No rows modified".
   */
  @Override
  public void replaceRecord(String tableName, ProtectedRecord replaceRecord) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "UPDATE '" + tableName + "' SET record=? WHERE id=?";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.bindBlob(1, replaceRecord.getNonce());
          statement.bindString(2, replaceRecord.getName());
          long rowCount = statement.executeUpdateDelete();
          if (rowCount <= 0) {
            throw new StoreException("No rows modified");
          }
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while updating data " + e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * The id and the tail's filename are read before locking, and a FileException is rewrapped as
   * StoreException. INSERT OR REPLACE deletes any existing row with the same id and inserts a new
   * one. The columns not listed go back to their defaults, so a row flagged with val4=1 becomes
   * unflagged.
   */
  @Override
  public void saveRecord(String tableName, ProtectedRecord record) throws StoreException {
    String idString;
    String mainFileString;
    try {
      idString = record.getName();
      mainFileString = record.getTail().getFilename();
    } catch (FileException e) {
      throw new StoreException(e);
    }
    synchronized (lock) {
      try {
        checkOpen();
        String query = "INSERT OR REPLACE INTO " + tableName + " (id, record, mainfile) VALUES(?, ?, ?)";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.bindString(1, idString);
          statement.bindBlob(2, record.getNonce());
          statement.bindString(3, mainFileString);
          long rowId = statement.executeInsert();
          if (rowId == -1) {
            throw new StoreException("Error while inserting data");
          }
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while inserting data", e);
      }
    }
  }

  /**
   * This schema lacks val4 and mainfile, so deleteRecord, deleteMarked, saveRecord, findRecord and
   * listMainIds fail with StoreException on such a table. updateRecord, replaceRecord, loadRecord
   * and listIds only use id and record.
   */
  @Override
  public void createSimpleTable(String tableName) throws StoreException {
    SQLiteStatement statement = null;
    synchronized (lock) {
      try {
        checkOpen();
        String query = "CREATE TABLE '" + tableName + "' (id TEXT PRIMARY KEY, " +
            "val0 INTEGER DEFAULT 0, " +
            "val1 INTEGER DEFAULT 0, " +
            "val2 BLOB, " +
            "val3 BLOB , " +
            "record BLOB)";
        statement = database.compileStatement(query);
        statement.execute();
      } catch (Exception e) {
        throw new StoreException("error while create database table", e);
      } finally {
        if (statement != null) {
          statement.close();
        }
      }
    }
  }

  /**
   * Passes the filename as both the id and the main-file link. The file's row and all rows linked
   * to it are flagged and stay in the table until deleteMarked runs. If no row matches,
   * StoreException is thrown.
   */
  @Override
  public void deleteRecord(String arrayName, FileId fileId) throws StoreException {
    String filename = null;
    try {
      checkOpen();
      filename = fileId.getFilename();
      markDeleted(arrayName, filename, filename);
    } catch (FileException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Not synchronized on the lock.
   */
  @Override
  public void setDatabase(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Builds a ProtectedRecord from the stored record blob and mainfile. A NULL mainfile gives a
   * null main-file id, and the fields not stored here are filled with 0L and an empty array. No
   * row gives null; more than one throws.
   */
  @Override
  public ProtectedRecord findRecord(String tableName, FileId recordIdFile) throws StoreException {
    Cursor cursor = null;
    synchronized (lock) {
      try {
        checkOpen();
        String query = "SELECT record, mainfile FROM " + tableName + " WHERE id=?";
        cursor = database.rawQuery(query, new String[]{recordIdFile.getFilename()});
        int count = cursor.getCount();
        if (count > 1) {
          throw new StoreException("Error while loading record, more found as expected, count:" + count);
        }
        if (count == 1) {
          cursor.moveToFirst();
          int recordIndex = cursor.getColumnIndex("record");
          String mainFile = cursor.getString(cursor.getColumnIndex("mainfile"));
          byte[] nonce = cursor.getBlob(recordIndex);
          FileId mainFileId = null;
          if (mainFile != null) {
            mainFileId = FileId.fromFilename(mainFile);
          }
          return new ProtectedRecord(0L, nonce, recordIdFile, mainFileId, new byte[0]);
        }
        return null;
      } catch (Exception e) {
        throw new StoreException("Error while loading record");
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }

  @Override
  public long moveRecords(String tableName, FileId oldId, FileId newId) throws StoreException {
    throw new StoreException("Not Implemented in V2.3");
  }

  /**
   * Returns an empty string when no database is set instead of throwing.
   */
  @Override
  public String getPath() {
    if (database != null) {
      return database.getPath();
    }
    return "";
  }

  /**
   * Removes every row, flagged or not, but keeps the table.
   */
  @Override
  public void clearTable(String tableName) throws StoreException {
    synchronized (lock) {
      try {
        checkOpen();
        String query = "DELETE FROM '" + tableName + "'";
        SQLiteStatement statement = database.compileStatement(query);
        try {
          statement.execute();
        } finally {
          statement.close();
        }
      } catch (Exception e) {
        throw new StoreException("Error while deleting data", e);
      }
    }
  }


}
