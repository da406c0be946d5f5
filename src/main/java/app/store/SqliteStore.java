/*
 * Stores file-name pairs and nonce/payload blobs in SQLite tables through an Android
 * SQLiteDatabase handed in by setDatabase; until that call, most operations fail with
 * StoreException from checkOpen. Each method that runs SQL under the store's lock takes the shared
 * lock object, compiles a statement or runs a query, closes the statement or cursor in a finally
 * block, and wraps failures in StoreException. Every table follows the layout from
 * createSimpleTable: an integer rowid key id, two file-name text columns val0 and val1, a deletion
 * flag val2, and blob columns val5 and val6 for nonce and payload. Deleting takes two steps:
 * deleteRecord only sets the flag, and deleteMarked later removes flagged rows. Callers drive
 * transactions with beginTransaction followed by commitTransaction or endTransaction.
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

public class SqliteStore implements RecordStore {
    /**
     * The monitor that every synchronized block here uses. It comes from the caller, so other
     * objects holding the same lock are serialized with this store. Java monitors are reentrant,
     * which lets updateRecord call insertRecord while it already holds the lock.
     */
    private final Object lock;
    /**
     * Set by setDatabase without taking the lock; while it is null, checkOpen makes each operation
     * throw.
     */
    private SQLiteDatabase database;
    /**
     * Integer primary key, which SQLite treats as an alias of the rowid. insertRecord and the
     * update methods put the record timestamp here, so two records with the same timestamp collide
     * on the key.
     */
    private static final String COL_ID = "id";
    /**
     * val0 and val1 hold file names as text. findRecord looks rows up by val0, and listMainIds
     * returns the rows where both columns hold the same value.
     */
    private static final String COL_VAL0 = "val0";
    private static final String COL_VAL1 = "val1";
    /**
     * Deletion flag: markDeleted sets it to 1 and removeMarkedRecords deletes the rows where it is
     * 1; new rows start at 0 from the column default.
     */
    private static final String COL_VAL2 = "val2";
    /**
     * val5 holds the nonce blob and val6 the payload blob, as bound by insertRecord and the update
     * methods.
     */
    private static final String COL_VAL5 = "val5";
    private static final String COL_VAL6 = "val6";

    /**
     * The store cannot run any SQL until setDatabase supplies a connection.
     */
    public SqliteStore(final Object lock){
        this.lock = lock;
    }

    /**
     * Inserts a row with only the two file names set, so the other columns take their defaults: id
     * becomes a fresh rowid and val2 is 0. Returns that rowid to the caller.
     */
    private long insertPair(String tableName, FileId id0, FileId id1)
        throws StoreException {
        try {
            // The names are read before the lock is taken; a FileException from either is turned
            // into a StoreException by the outer catch.
            String vald0 = id0.getFilename();
            String vald1 = id1.getFilename();
            synchronized(this.lock) {
                SQLiteStatement insertStmt = null;
                try {
                    checkOpen();
                    String INSERT_STMT_TABLE =
                        "INSERT INTO " + tableName + " (" +
                        COL_VAL0 + ", " + COL_VAL1 + ") VALUES(?, ?)";
                    // The statement is compiled anew on each call and closed in finally, whether
                    // the insert succeeds or fails.
                    insertStmt = database.compileStatement(INSERT_STMT_TABLE);
                    insertStmt.bindString(1, vald0);
                    insertStmt.bindString(2, vald1);
                    long id;
                    id = insertStmt.executeInsert();
                    // executeInsert reports -1 when no row went in. The StoreException thrown here
                    // is caught by the catch below and wrapped once more.
                    if (id == -1) {
                        throw new StoreException("Error while inserting data");
                    }
                    return id;
                } catch (Exception e) {
                    throw new StoreException("Error while inserting data", e);
                } finally {
                    if (insertStmt != null) {
                        insertStmt.close();
                    }
                }
            }
        } catch (FileException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Flags every row whose val0 equals id0 or whose val1 equals id1; the rows stay in the table
     * until removeMarkedRecords runs. Throws when no row matched, so flagging an unknown name is
     * an error.
     */
    private void markDeleted(String tableName, String id0, String id1)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement updateStmt = null;
            try {
                checkOpen();
                final String UPDATE_TABLE =
                    "UPDATE '" + tableName +
                    "' SET " + COL_VAL2 + "=1 WHERE " + COL_VAL0 +
                    "=? OR " + COL_VAL1 + "=?";
                updateStmt = database.compileStatement(UPDATE_TABLE);
                updateStmt.bindString(1, id0);
                updateStmt.bindString(2, id1);
                // executeUpdateDelete returns the number of changed rows, and zero counts as
                // failure here.
                if (updateStmt.executeUpdateDelete() <= 0) {
                    String msg = "Error while mark records as deleted";
                    msg += ", no records found";
                    throw new StoreException( msg);
                }
            } catch (Exception e) {
                throw new StoreException("Error while mark records as deleted " + e.getLocalizedMessage(), e);
            } finally {
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
        }
    }

    /**
     * Inserts a record keyed by its timestamp, with nonce and payload. val0 and val1 stay NULL, so
     * findRecord and listMainIds, which compare those columns, do not return such rows.
     */
    private void insertRecord(String tableName, FileInfo info)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement insertStmt = null;
            try {
                checkOpen();
                final String INSERT_STMT_TABLE =
                    "INSERT INTO '" + tableName +
                    "' (" + COL_ID + ", " + COL_VAL5 + ", " +
                    COL_VAL6 + ") VALUES(?, ?, ?)";
                insertStmt = database.compileStatement(INSERT_STMT_TABLE);
                // The timestamp becomes the primary key, so a second insert with the same
                // timestamp breaks the key constraint and ends up as a StoreException.
                insertStmt.bindLong(1, info.getTimestamp());
                insertStmt.bindBlob(2, info.getNonce());
                insertStmt.bindBlob(3, info.getPayload());
                long id;
                id = insertStmt.executeInsert();
                if (id == -1) {
                    throw new StoreException("Error while inserting data");
                }
            } catch (Exception e){
                throw new StoreException("Error while inserting data", e);
            } finally {
                if (insertStmt != null) {
                    insertStmt.close();
                }
            }
        }
    }

    /**
     * The shared guard used by the operations; it only checks that a connection was set, not
     * whether that connection is still open.
     */
    private void checkOpen()
        throws StoreException {
        if (database == null) {
            throw new StoreException("Unable to open database");
        }
    }

    /**
     * Second step of deletion: removes only the rows that markDeleted flagged and leaves unflagged
     * rows alone. Unlike markDeleted, finding no flagged rows is not an error.
     */
    private void removeMarkedRecords(String tableName)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement deleteStmt = null;
            try {
                checkOpen();
                String DELETE_SQL =
                    "DELETE FROM '" + tableName + "' WHERE " +
                    COL_VAL2 + "=1";
                deleteStmt = database.compileStatement(DELETE_SQL);
                deleteStmt.execute();
            } catch (Exception e) {
                throw new StoreException("Error while delete marked records" + e.getLocalizedMessage(), e);
            } finally {
                if (deleteStmt != null) {
                    deleteStmt.close();
                }
            }
        }
    }

    /**
     * Does not lock itself; its only caller, loadVersion, calls it while holding the lock. It
     * returns an open cursor that the caller must close. The id is bound as a string, and the
     * column's integer affinity makes it compare as a number, so 42 is bound as "42" and matches
     * id 42.
     */
    private Cursor queryById(String tableName, int id, String [] columns)
        throws StoreException {
        if (database == null) {
            throw new StoreException("Unable to open database");
        }
        // SQLiteQueryBuilder assembles SELECT columns FROM tableName WHERE id=? from these parts.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        String where = COL_ID + "=?";
        String value[] = new String[] { String.valueOf(id) };
        return builder.query(database, columns, where, value,
                             null, null, null);
    }

    /**
     * Marks the open transaction successful and ends it, which commits the changes made since
     * beginTransaction. It must run on the thread that began the transaction, while that
     * transaction is still open.
     */
    @Override
    public void commitTransaction() throws StoreException {
        synchronized(this.lock) {
            checkOpen();
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Starts a transaction in IMMEDIATE mode, which takes the write lock at once while readers can
     * go on. Each call must be matched by commitTransaction or endTransaction.
     */
    @Override
    public void beginTransaction() throws StoreException {
        synchronized(this.lock) {
            checkOpen();
            database.beginTransactionNonExclusive();
        }
    }

    /**
     * Removes a database that attachDatabase attached under alias. The alias goes into the SQL
     * text as given, not as a bound parameter.
     */
    @Override
    public void detachDatabase(String alias)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement detachStmt = null;
            try {
                checkOpen();
                String sqlAttach = "DETACH DATABASE " + alias;
                detachStmt = database.compileStatement(sqlAttach);
                detachStmt.execute();
            } catch (Exception e) {
                throw new StoreException("unable to detach database", e);
            } finally {
                if (detachStmt != null) {
                    detachStmt.close();
                }
            }
        }
    }

    /**
     * Sets auto_vacuum to 1 (FULL), so freed pages are given back to the file at commit. SQLite
     * applies this only before the first table is created or after a VACUUM.
     */
    @Override
    public void enableAutoVacuum() throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                final String SQL_TABLE_STRING =
                    "PRAGMA auto_vacuum = '1';";
                stmt = database.compileStatement(SQL_TABLE_STRING);
                stmt.execute();
            } catch (Exception e) {
                throw new StoreException("unable to set auto_vacuum", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
             }
        }
    }

    /**
     * Ends the transaction without marking it successful, so the changes are rolled back unless
     * setTransactionSuccessful was called first.
     */
    @Override
    public void endTransaction() throws StoreException {
        synchronized(this.lock) {
            checkOpen();
            database.endTransaction();
        }
    }

    /**
     * The public entry to the purge step; it pairs with deleteRecord, which only flags rows.
     */
    @Override
    public void deleteMarked(String tableName)
        throws StoreException{
        removeMarkedRecords(tableName);
    }

    /**
     * Runs caller-supplied SQL text as one compiled statement. Any failure, a syntax error
     * included, comes out as "unable to migrate data" with the cause attached.
     */
    @Override
    public void runMigration(String migration)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                final String SQL_DATA_MIGRATE = migration;
                stmt = database.compileStatement(SQL_DATA_MIGRATE);
                stmt.execute();
            } catch (Exception e) {
                throw new StoreException("unable to migrate data", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Looks the name up in sqlite_master, the schema catalog. The name is bound as a parameter, so
     * it must match exactly, and the method returns true when at least one row comes back.
     */
    @Override
    public boolean tableExists(String tableName)
        throws StoreException {
        synchronized(this.lock) {
            Cursor cur = null;
            try {
                checkOpen();
                final String CHECK_TABLE_STATEMENT =
                    "select DISTINCT tbl_name from " +
                    "sqlite_master where tbl_name = ?";
                cur = database.rawQuery(CHECK_TABLE_STATEMENT,
                                        new String[] {tableName});
                if (cur != null && cur.getCount() > 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                throw new StoreException("error while check database", e);
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * The index is named tableName + "_" + indexName; for table files, index name and column val0
     * this runs CREATE INDEX files_name ON files(val0). The SQL has no IF NOT EXISTS, so a second
     * call with the same names fails and throws.
     */
    @Override
    public void createIndex(String tableName, String indexName, String columnName)
        throws StoreException{
        synchronized(this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                final String CREATE_SQL_STMT =
                    "CREATE INDEX " + tableName + "_" + indexName + " ON " + tableName + "(" + columnName + ")";
                stmt = database.compileStatement(CREATE_SQL_STMT);
                stmt.execute();
            } catch (Exception e) {
                throw new StoreException("Error while create index", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Returns val0 for each row whose val0 equals its val1. The two columns are compared directly
     * with no bound arguments, and rows with NULL in either column never match because NULL = NULL
     * is not true in SQL.
     */
    @Override
    public List<String> listMainIds(String tableName)
        throws StoreException {
        synchronized(this.lock) {
            List <String> ids = new ArrayList<String>();
            Cursor cursor = null;
            try {
                checkOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                String selection = COL_VAL0 + "=" + COL_VAL1;
                cursor = builder.query(database, new String [] {COL_VAL0},
                                       selection, null,
                                       null, null, null);
                // An empty result returns the empty list early; the finally block still closes the
                // cursor.
                int count = cursor.getCount();
                if (count <= 0 ) {
                    return ids;
                }
                int colIndex = cursor.getColumnIndex(COL_VAL0);
                cursor.moveToFirst();
                while(cursor.isAfterLast() == false) {
                    String value = cursor.getString(colIndex);
                    ids.add(value);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                throw new StoreException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ids;
        }
    }

    /**
     * Removes the table together with its data and fails when the table does not exist.
     */
    @Override
    public void dropTable(String tableName)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                final String SQL_TABLE_STRING =
                    "DROP TABLE '" + tableName + "'";
                stmt = database.compileStatement(SQL_TABLE_STRING);
                stmt.execute();
            } catch (Exception e) {
                throw new StoreException("error while create database table", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * createTable and createSimpleTable build the same schema.
     */
    @Override
    public void createTable(String tableName)
        throws StoreException {
        createSimpleTable(tableName);
    }

    @Override
    public PlainRecord loadRecord(String tableName, String key)
        throws StoreException {
        throw new StoreException("Not Implemented in V2.4");
    }

    /**
     * Upsert by timestamp: updates the nonce and payload of the row whose id equals the record's
     * timestamp, and inserts a new row through insertRecord when none matched. The nested
     * insertRecord takes the same lock again, which works because the monitor is reentrant.
     */
    @Override
    public void updateRecord(String tableName, FileInfo record)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement updateStmt = null;
            try {
                checkOpen();
                String SQL_UPDATE_STATEMENT =
                    "UPDATE '" + tableName +
                    "' SET " + COL_VAL5 + "=?, " + COL_VAL6 +
                    "=? WHERE " + COL_ID + "=?";
                updateStmt = database.compileStatement(SQL_UPDATE_STATEMENT);
                updateStmt.bindBlob(1, record.getNonce());
                updateStmt.bindBlob(2, record.getPayload());
                // The third placeholder is the WHERE id, so the timestamp picks the row to update.
                updateStmt.bindLong(3, record.getTimestamp());
                int res = updateStmt.executeUpdateDelete();
                // Zero updated rows means no row has this id yet, so the method falls back to
                // inserting one.
                if ( res <= 0 ) {
                    insertRecord(tableName, record);
                }
            } catch (Exception e) {
                throw new StoreException("Error while updating data " + e.getLocalizedMessage(), e);
            } finally {
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
        }
    }

    /**
     * Attaches the file at path under alias on this connection, making its tables reachable as
     * alias.table until detachDatabase is called. The path is wrapped in single quotes in the SQL
     * text; the alias is not.
     */
    @Override
    public void attachDatabase(String path, String alias)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                final String SQL_ATTACH_STATEMENT =
                    "ATTACH DATABASE '" + path + "' AS " + alias;
                stmt = database.compileStatement(SQL_ATTACH_STATEMENT);
                stmt.execute();
            } catch (Exception e) {
                throw new StoreException("unable to attach database", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Returns every row's id as text, flagged rows included; getString converts the integer, so id
     * 1700 comes back as "1700".
     */
    @Override
    public List<String> listIds(String tableName)
        throws StoreException {
        synchronized(this.lock) {
            List <String> ids = new ArrayList<String>();
            Cursor cursor = null;
            try {
                checkOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                cursor = builder.query(database, new String [] {COL_ID},
                                       null, null,
                                       null, null, null);
                int count = cursor.getCount();
                if (count <= 0 ) {
                    return ids;
                }
                int colIndex = cursor.getColumnIndex(COL_ID);
                cursor.moveToFirst();
                while(cursor.isAfterLast() == false) {
                    String value = cursor.getString(colIndex);
                    ids.add(value);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                throw new StoreException("Error while loading records", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ids;
        }
    }

    /**
     * Returns the row whose id equals version as a PlainRecord of id, nonce and payload, or null
     * when no row matches.
     */
    @Override
    public PlainRecord loadVersion(String tableName, int version)
        throws StoreException {
        Cursor cursor = null;
        synchronized(this.lock) {
            try {
                checkOpen();
                cursor = queryById(tableName, version,
                                   new String [] { "id, val5, val6" });
                int count = cursor.getCount();
                // More than one row is treated as an error. This StoreException, like any other
                // thrown inside the try, is caught below and replaced by the generic loading
                // error.
                if (count > 1) {
                    String msg = "Error while loading record, " +
                        "more found as expected, count:" + count;
                    throw new StoreException(msg);
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    int colIndexID = cursor.getColumnIndex(COL_ID);
                    int colIndexNnc = cursor.getColumnIndex(COL_VAL5);
                    int colIndexPayload = cursor.getColumnIndex(COL_VAL6);
                    long id = cursor.getLong(colIndexID);
                    byte nonce[] = cursor.getBlob(colIndexNnc);
                    byte payload[] = cursor.getBlob(colIndexPayload);
                    return new PlainRecord(id, nonce, payload);
                } else {
                    return null;
                }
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
     * Changes a row's id from oldId to newId. Both values are bound as strings and compared
     * through the column's integer affinity. When no row has oldId, nothing changes and nothing is
     * thrown; when newId is already taken, the key conflict becomes a StoreException.
     */
    @Override
    public void renameId(String databaseName, String tableName,
                         String oldId, String newId)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement updateStmt = null;
            try {
                checkOpen();
                String UPDATE_SQL = "UPDATE " + tableName + " SET " + COL_ID +
                    "=? where " + COL_ID + "=?";
                updateStmt = database.compileStatement(UPDATE_SQL);
                updateStmt.bindString(1, newId);
                updateStmt.bindString(2, oldId);
                long id = updateStmt.executeUpdateDelete();
                if (id == -1) {
                    throw new StoreException("Error while updating data");
                }
            } catch (Exception e) {
                throw new StoreException("Error while inserting data", e);
            } finally {
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
        }
    }

    /**
     * Runs the same update as updateRecord but strictly: it throws when no row has the record's
     * timestamp, instead of inserting one.
     */
    @Override
    public void replaceRecord(String tableName, ProtectedRecord record)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement updateStmt = null;
            try {
                checkOpen();
                String UPDATE_SQL_STATEMENT =
                    "UPDATE '" + tableName + "' SET " + COL_VAL5 + "=?, " +
                    COL_VAL6 + "=? " + "WHERE " + COL_ID + "=?";
                updateStmt = database.compileStatement(UPDATE_SQL_STATEMENT);
                updateStmt.bindBlob(1, record.getNonce());
                updateStmt.bindBlob(2, record.getPayload());
                updateStmt.bindLong(3, record.getTimestamp());
                if (updateStmt.executeUpdateDelete() <= 0) {
                    throw new StoreException("No rows modified");
                }
            } catch (Exception e) {
                throw new StoreException("Error while updating data " + e.getLocalizedMessage(), e);
            } finally {
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
        }
    }

    /**
     * Runs the same update once more, but accepts zero updated rows without complaint; only errors
     * reported by SQLite raise StoreException.
     */
    @Override
    public void saveRecord(String tableName, ProtectedRecord record)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement updateStmt = null;
            try {
                checkOpen();
                final String UPDATE_SQL_PAIR =
                    "UPDATE " + tableName + "  SET " + COL_VAL5 + "=?, " +
                    COL_VAL6 + "=? where " + COL_ID + "=?";
                updateStmt = database.compileStatement(UPDATE_SQL_PAIR);
                updateStmt.bindBlob(1, record.getNonce());
                updateStmt.bindBlob(2, record.getPayload());
                updateStmt.bindLong(3, record.getTimestamp());
                long id = updateStmt.executeUpdateDelete();
                // executeUpdateDelete returns a row count, so a run that matches zero rows passes
                // this check.
                if (id == -1) {
                    throw new StoreException("Error while inserting data");
                }
            } catch (Exception e) {
                throw new StoreException("Error while inserting data", e);
            } finally {
                if (updateStmt != null) {
                    updateStmt.close();
                }
            }
        }
    }

    /**
     * Creates the table with the layout every other method here relies on. val3, val4 and val7 get
     * defaults, but no method shown reads or writes them. Fails and throws when the table already
     * exists.
     */
    @Override
    public void createSimpleTable(String tableName)
        throws StoreException {
        synchronized(this.lock) {
            SQLiteStatement stmt = null;
            try {
                checkOpen();
                final String SQL_TABLE_STRING =
                    "CREATE TABLE '" + tableName +
                    "' (" + COL_ID + " INTEGER PRIMARY" +
                    " KEY, " + COL_VAL0 +
                    " TEXT DEFAULT NULL, " + COL_VAL1 +
                    " TEXT DEFAULT NULL, " + COL_VAL2 +
                    " INTEGER DEFAULT 0, val3 INTEGER DEFAULT 0, " +
                    "val4 INTEGER DEFAULT 0, " +
                    COL_VAL5 + " BLOB DEFAULT NULL, " +
                    COL_VAL6 + " BLOB DEFAULT NULL, " +
                    "val7 BLOB DEFAULT NULL)";
                stmt = database.compileStatement(SQL_TABLE_STRING);
                stmt.execute();
            } catch (Exception e) {
                throw new StoreException("error while create database table", e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
    }

    /**
     * Finds the one row whose val0 equals fileId's file name and builds a ProtectedRecord from its
     * id, nonce and payload, the given fileId, and val1 parsed back into a FileId. Returns null
     * when nothing matches. Rows flagged as deleted are still returned, because val2 is not
     * checked.
     */
    @Override
    public ProtectedRecord findRecord(String tableName, FileId fileId)
        throws StoreException {
        Cursor cursor = null;
        synchronized(this.lock) {
            try {
                checkOpen();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(tableName);
                String selection = COL_VAL0 + "=?";
                String selectionArgs[] = new String[]{fileId.getFilename()};
                cursor = builder.query(database,
                                       new String [] {COL_ID, COL_VAL1, COL_VAL5, COL_VAL6},
                                       selection, selectionArgs,
                                       null, null, null);
                int count = cursor.getCount();
                // Two or more rows with the same val0 count as an error; like any exception in
                // this try, it is replaced below by the generic loading error.
                if (count > 1) {
                    String msg = "Error while loading record, " +
                        "more found as expected, count:" + count;
                    throw new StoreException(msg);
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    int colIndexID = cursor.getColumnIndex(COL_ID);
                    int colIndexVal1 = cursor.getColumnIndex(COL_VAL1);
                    int colIndexNnc = cursor.getColumnIndex(COL_VAL5);
                    int colIndexPayload = cursor.getColumnIndex(COL_VAL6);
                    long id0 = cursor.getLong(colIndexID);
                    String id1 = cursor.getString(colIndexVal1);
                    byte nonce[] = cursor.getBlob(colIndexNnc);
                    byte payload[] = cursor.getBlob(colIndexPayload);
                    FileId fileId1 = null;
                    // val1 may be NULL, and then the second FileId stays null instead of being
                    // parsed.
                    if (id1 != null) {
                        fileId1 = FileId.fromFilename(id1);
                    }
                    ProtectedRecord prec;
                    prec = new ProtectedRecord(id0, nonce, fileId,
                            fileId1, payload);
                    return prec;

                }
            } catch (Exception e) {
                throw new StoreException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached only when the query found no row.
        return null;
    }

    /**
     * Passes the same name as both arguments, so rows that hold the file name in either val0 or
     * val1 get flagged; actual removal waits for deleteMarked. Throws when no row mentions the
     * name.
     */
    @Override
    public void deleteRecord(String tableName, FileId fileId)
        throws StoreException {
         try {
            // This checkOpen runs outside the lock; markDeleted checks again once it holds it.
            checkOpen();
            String name = fileId.getFilename();
            markDeleted(tableName, name, name);
            return;
        } catch (FileException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Not synchronized; it is meant to be called before any other operation so that checkOpen
     * passes.
     */
    @Override
    public void setDatabase(SQLiteDatabase sqliteDb) {
        database = sqliteDb;
    }

    @Override
    public long moveRecords(String tableName, FileId src, FileId dest)
        throws StoreException {
        // A null src is rejected before any lookup. dest is used only when no row for src exists.
        if (src == null) {
            throw new StoreException("Filename is null");
        }
        // Reuse the existing record for src if there is one, else insert the pair
        ProtectedRecord found = findRecord(tableName, src);
        if (found != null) {
            return found.getTimestamp();
        }
        return insertPair(tableName, src, dest);
    }

    /**
     * Reads the field once into a local, so the null check and the getPath call use the same
     * reference. Unlike most methods here, it does not throw when no database is set.
     */
    @Override
    public String getPath() {
        SQLiteDatabase db = database;
        if (db != null) {
            return db.getPath();
        }
        return "";
    }

    /**
     * Deletes all rows whatever their deletion flag; the table and its indexes stay.
     */
    @Override
    public void clearTable(String tableName)
        throws StoreException {
         synchronized(this.lock) {
            SQLiteStatement deleteStmt = null;
            try {
                checkOpen();
                final String DELETE_STMP_SQL =
                    "DELETE FROM '" + tableName + "'";
                deleteStmt = database.compileStatement(DELETE_STMP_SQL);
                deleteStmt.execute();
            } catch (Exception e) {
                throw new StoreException("Error while deleting data", e);
            } finally {
                if (deleteStmt != null) {
                    deleteStmt.close();
                }
            }
        }
    }

    /**
     * Sets busy_timeout to 0, so a lock held by another connection fails at once with a busy error
     * instead of waiting. This runs without taking the store's lock.
     */
    @Override
    public void disableBusyTimeout() throws StoreException{
        SQLiteDatabase db = database;
        if (db == null) {
            throw new StoreException("Unable to disable busy timeout");
        }
        final String PRAGMA_BUSY_SQL = "PRAGMA busy_timeout = 0;";
        Cursor cursor = db.rawQuery(PRAGMA_BUSY_SQL, null);
        cursor.moveToFirst();
        cursor.close();
    }
}
