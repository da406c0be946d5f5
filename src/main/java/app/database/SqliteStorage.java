/*
 * Stores and reads rows in SQLite tables that share one fixed schema: an integer primary key id,
 * text columns val0 and val1, integer columns val2, val3 and val4, and blob columns val5 to val7,
 * with val2 used as a flag. A caller first points the instance at a handle with openMainDatabase
 * or openCacheDatabase and creates tables with createTable. Rows are then written and read by id,
 * which is either assigned by SQLite on insert or taken from a caller's timestamp or id value.
 * Rows can also be flagged oldest first with flagOldestRecords, listed with getFlaggedRecords and
 * purged with removeFlagged. Most operations hold the lock object passed to the constructor, and
 * helpers that lock again nest inside the caller's block because Java monitors are reentrant.
 * Failures surface as DatabaseException carrying an SdkStatus, and most paths go through
 * mapException so that a full disk is reported as DEVICE_STORAGE_FULL.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.storage.ConfigEntry;
import app.storage.IndexedRecord;
import app.storage.Record;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

import lc.sdk.model.SdkFile;

import sdk.model.FileInfo;
import sdk.model.SdkStatus;

/**
 * @class   SqliteStorage
 * @brief   Class for handling database operations on a record store
 */

public class SqliteStorage implements RecordStore {

    // ********************************************************************** //
    // Class Variable                                                         //
    // ********************************************************************** //

    private
    SQLiteDatabase
    database;

    /**
     * Monitor supplied by the caller; every synchronized block in this class uses it, so any other
     * code synchronizing on the same object is kept out while a call runs.
     */
    private
    final Object
    lock;

    // ********************************************************************** //
    // Constructor                                                           //
    // ********************************************************************** //

    public
    SqliteStorage(Object sync) {
        super();
        // The lock is kept as given and never replaced; the database field stays null until an
        // open method runs, and until then ensureOpen rejects calls.
        this.lock = sync;
    }

    // ********************************************************************** //
    // Private Methods
    // ********************************************************************** //

    private
    SdkStatus
    mapException(Exception e) {
        // Starts from a generic GENERAL_ERROR with the message 'Error' and replaces it only when
        // the cause is an SQLiteFullException; every other exception type keeps the generic
        // status, with the original exception attached as the cause.
        SdkStatus result = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
        if (e instanceof SQLiteFullException)
            result = SdkUtils.createErrorWithCause(StatusCode.DEVICE_STORAGE_FULL, "Disk full", e);
        return result;
    }

    /**
     * Adds a row recording which identifier the SDK file carries. When hasFileIdentifier is true,
     * val0 gets the literal tag 'FILE' and val1 the file id string; otherwise val0 gets 'DEF' and
     * val1 the definition id string. The return value is the new row id, which is also the id
     * column because id is declared INTEGER PRIMARY KEY. The only caller is countWithOptions,
     * which already holds the lock and has called ensureOpen.
     */
    private
    long
    insertFile(String table, SdkFile sdkFile)
            throws
            DatabaseException {
        SQLiteStatement statement;

        long result;

        try {
            if (sdkFile.hasFileIdentifier()) {
                String sqlInsert = "INSERT INTO " + table + " (val0, val1) VALUES('FILE', ?)";
                statement = database.compileStatement(sqlInsert);
                statement.bindString(1, sdkFile.getFileIdString());
            }
            else {
                String sqlInsert = "INSERT INTO " + table + " (val0, val1) VALUES('DEF', ?)";
                statement = database.compileStatement(sqlInsert);
                statement.bindString(1, sdkFile.getFileDefinitionIdString());
            }
            result = statement.executeInsert();

            // executeInsert signals a failed insert by returning -1 instead of throwing, so that
            // case is turned into an explicit error here.
            if (result == -1) {
                SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
                throw new DatabaseException(error);
            }
            return result;
        }
        catch (Exception e) {
            SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
            throw new DatabaseException(error);
        }
    }

    /**
     * Selects from the whole table with a raw selection clause and no bound arguments, so the
     * caller's text goes into the WHERE clause as written; getFlaggedRecords passes 'val2=1'. The
     * caller owns the returned cursor and must close it.
     */
    private
    Cursor
    queryTable(String table, String[] columns, String selection) throws DatabaseException {
        SQLiteQueryBuilder queryBuilder;

        try {
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);
            return queryBuilder.query(database, columns, selection, null, null, null, null);
        }
        catch (Exception e) {
            SdkStatus error = mapException(e);
            throw new DatabaseException(error);
        }
    }

    /**
     * Deletes the row whose id matches and requires that at least one row is removed. Deleting an
     * absent id, such as 42 in a table without that row, affects 0 rows and so raises a
     * DatabaseException. The caller holds the lock.
     */
    private
    void
    deleteRecordById(String table, long id) throws DatabaseException {
        SQLiteStatement statement;

        long rowId;

        try {
            String sqlDelete = "DELETE FROM '" + table + "' WHERE id=?";
            statement = database.compileStatement(sqlDelete);
            statement.bindLong(1, id);
            rowId = statement.executeUpdateDelete();
            if (rowId <= 0) {
                SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while removing data");
                throw new DatabaseException(error);
            }
        }
        catch (Exception e) {
            SdkStatus error = mapException(e);
            throw new DatabaseException(error);
        }
    }

    /**
     * Inserts a row whose id is the file's timestamp, with the nonce in val5 and the payload in
     * val6; the other columns take their defaults, so the flag val2 starts at 0. A row already
     * holding that id breaks the primary key, and this surfaces as a DatabaseException whether
     * SQLite throws or returns -1. saveRecord calls this only after its UPDATE matched no row.
     */
    private
    void
    insertRecord(String table, FileInfo file)
            throws
            DatabaseException {
        SQLiteStatement statement;

        long rowId;

        try {
            String sql = "INSERT INTO '" + table + "' (id, val5, val6) VALUES(?, ?, ?)";
            statement = database.compileStatement(sql);
            statement.bindLong(1, file.getTimestamp());
            statement.bindBlob(2, file.getNonce());
            statement.bindBlob(3, file.getPayload());
            rowId = statement.executeInsert();
            if (rowId == -1) {
                SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
                throw new DatabaseException(error);
            }
        }
        catch (Exception e) {
            SdkStatus error = mapException(e);
            throw new DatabaseException(error);
        }
    }

    /**
     * Looks up the row whose id equals the SDK file's local id and builds a Record from id, val5,
     * val0, val1 and val6, in the constructor order shown below. It returns null when no row
     * matches and throws when more than one does. It takes the lock itself, which nests inside the
     * lock countWithOptions already holds.
     */
    private
    Record
    findFile(String table, SdkFile sdkFile)
            throws
            DatabaseException {
        Cursor cursor = null;

        synchronized (lock) {
            try {
                ensureOpen();
                Record result;
                // The array holds one comma-separated string rather than five elements;
                // SQLiteQueryBuilder copies it into the select list unchanged, so the cursor still
                // exposes five named columns that getColumnIndex can find.
                cursor = queryById(table, sdkFile.getLocalId(), new String[] { "id, val0, val1, val5, val6" });
                int count = cursor.getCount();
                if (count > 1) {
                    SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while reading file");
                    throw new DatabaseException(error);
                }
                if (count == 1) {
                    cursor.moveToFirst();
                    int indexId = cursor.getColumnIndex("id");
                    int indexFileId = cursor.getColumnIndex("val0");
                    int indexDefId = cursor.getColumnIndex("val1");
                    int indexNonce = cursor.getColumnIndex("val5");
                    int indexPayload = cursor.getColumnIndex("val6");

                    int localId = cursor.getInt(indexId);
                    String fileId = cursor.getString(indexFileId);
                    String defId = cursor.getString(indexDefId);
                    byte[] nonce = cursor.getBlob(indexNonce);
                    byte[] payload = cursor.getBlob(indexPayload);

                    // val0 holds the 'FILE' or 'DEF' tag written by insertFile and val1 holds the
                    // matching id string, so these are the values passed as fileId and defId.
                    result = new Record(localId, nonce, fileId, defId, payload);

                    return result;
                }
                else {
                    return null;
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                // Closing in finally releases the cursor on every path, including both early
                // returns and any thrown error.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Verifies if the database is open
     */
    private
    void
    ensureOpen()
            throws
            DatabaseException {
        // Only checks whether an open method has assigned a handle; it does not ask SQLite whether
        // that handle is still open.
        if (database == null) {
            SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(error);
        }
    }

    /**
     * Inserts a row holding explicit zeros in val2 and val3 and defaults everywhere else, then
     * returns the id SQLite assigns. For example, in a table whose highest id is 5 the new row
     * normally gets id 6, and an empty table gives 1. Writers that update by id, such as
     * insertIndexedRecord and putRecord, fail unless a row with their id already exists, and this
     * method is one way to create such a row.
     */
    private
    long
    insertEmptyRow(String table)
            throws
            DatabaseException {
        long rowId;

        try {
            String sqlInsert = "INSERT INTO " + table + " (val2, val3) VALUES(0, 0)";
            SQLiteStatement statement = database.compileStatement(sqlInsert);
            rowId = statement.executeInsert();
            if (rowId == -1) {
                SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
                throw new DatabaseException(error);
            }
            return rowId;
        }
        catch (Exception e) {
            SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
            throw new DatabaseException(error);
        }
    }

    /**
     * Queries the number of records in a table without storing them in memory
     *
     * @param table table to get the size for
     * @return Cursor holding the number of records in the column COUNT
     */
    private
    Cursor
    countRows(String table)
            throws
            DatabaseException {
        // Returns a cursor with exactly one row and one column named COUNT. COUNT(id) equals the
        // number of rows because id, as the integer primary key, is never NULL. The caller must
        // close the cursor.
        synchronized (lock) {
            Cursor cursor;
            try {
                String query = "SELECT COUNT(id) as COUNT from " + table;
                cursor = database.rawQuery(query, null);
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            return cursor;
        }
    }

    private
    Cursor
    queryById(String table, long id, String[] columns) throws DatabaseException {
        SQLiteQueryBuilder queryBuilder;

        // The id is bound as a string, and SQLite applies the INTEGER affinity of the id column to
        // it before comparing, so the argument "7" matches the row with id 7.
        try {
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);
            return queryBuilder.query(database, columns, "id=?", new String[] { String.valueOf(id) }, null, null, null);
        }
        catch (Exception e) {
            SdkStatus error = mapException(e);
            throw new DatabaseException(error);
        }
    }

    /**
     * Queries all records in a table
     *
     * @param table table to query records from
     * @return Cursor
     */
    private
    Cursor
    queryAll(String table, String[] columns) throws DatabaseException {
        SQLiteQueryBuilder queryBuilder;
        try {
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);

            // No selection, grouping or ordering is passed, so rows arrive in whatever order
            // SQLite scans them; getVersions uses queryOrdered when the order matters.
            return queryBuilder.query(database, columns, null, null, null, null, null);
        }
        catch (Exception e) {
            SdkStatus error = mapException(e);
            throw new DatabaseException(error);
        }
    }

    /**
     * Queries all values with the given projection and sortOrder
     *
     * @param table     table to query values from
     * @param columns   columns to query
     * @param sortOrder order by definition, can be null to disable ordering
     * @return Cursor
     * @throws DatabaseException
     */
    private
    Cursor
    queryOrdered(String table, String[] columns, String sortOrder)
            throws
            DatabaseException {
        SQLiteQueryBuilder queryBuilder;

        try {
            queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(table);

            // sortOrder is placed after ORDER BY unchanged; getVersions passes "id ASC".
            return queryBuilder.query(database, columns, null, null, null, null, sortOrder);
        }
        catch (Exception e) {
            SdkStatus error = mapException(e);
            throw new DatabaseException(error);
        }
    }



    // ********************************************************************** //
    // Public Methods
    // ********************************************************************** //

    /**
     * Begins a transaction in non-exclusive mode.
     * <p/>
     * Transactions can be nested.
     * When the outer transaction is ended, all of the work done in that transaction and
     * all of the nested transactions will be committed or rolled back. The changes will
     * be rolled back if any transaction is ended without being marked as clean (by calling
     * setTransactionSuccessful).
     *
     * @throws DatabaseException
     */
    @Override
    public
    void
    beginTransaction()
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                // beginTransactionNonExclusive starts an IMMEDIATE transaction, so readers carry
                // on while other writers are blocked. Each call must be matched by
                // commitTransaction or endTransaction on the same thread, because SQLiteDatabase
                // ties a transaction to the thread that began it.
                ensureOpen();
                database.beginTransactionNonExclusive();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Returns the existence of a table in the database
     *
     * @return True if the table exists, else false
     */
    @Override
    public
    boolean
    hasTable(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                // The table and its indexes share the same tbl_name in sqlite_master, so DISTINCT
                // folds them into one row. The = comparison uses binary collation, so the name
                // must match the stored name with the same letter case.
                String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                // String.valueOf turns a null table name into the text "null", so a null argument
                // is looked up as that name rather than being passed to the binding.
                cursor = database.rawQuery(query, new String[] { String.valueOf(table) });

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    return true;
                }
                return false;
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Sets the transaction to succeeded and ends the transaction
     *
     * @throws DatabaseException
     */
    @Override
    public
    void
    commitTransaction()
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // setTransactionSuccessful must come before endTransaction for the work to be
                // kept. With no transaction in progress it throws, and that is reported as a
                // DatabaseException. In a nested transaction the work is only committed when the
                // outermost level ends.
                database.setTransactionSuccessful();
                database.endTransaction();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Ends a transaction on the database
     *
     * @throws DatabaseException
     */
    @Override
    public
    void
    endTransaction()
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Without setTransactionSuccessful at this level, ending rolls back the whole
                // enclosing transaction, so this is the call that abandons the work after a failed
                // step.
                database.endTransaction();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    openMainDatabase(DatabaseHelper databaseHelper) {
        // Replaces the handle that every later call uses, without taking the lock;
        // openCacheDatabase does the same with the cache database, so whichever of the two ran
        // last decides which database the methods act on.
        database = databaseHelper.getDefaultWritableDb();
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    ArrayList<Record>
    getRecords(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            ArrayList<Record> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                ensureOpen();
                // Reads every row into a Record, in table scan order. An empty table gives an
                // empty list, and the list returned is never null.
                cursor = queryAll(table, new String[] { "id, val0, val1, val5, val6" });
                int count = cursor.getCount();
                if (count > 0) {
                    int indexId;
                    int indexFileId;
                    int indexDefId;
                    int indexNonce;
                    int indexPayload;

                    indexId = cursor.getColumnIndex("id");
                    indexFileId = cursor.getColumnIndex("val0");
                    indexDefId = cursor.getColumnIndex("val1");
                    indexNonce = cursor.getColumnIndex("val5");
                    indexPayload = cursor.getColumnIndex("val6");

                    long id;
                    String fileId;
                    String defId;
                    byte[] nonce;
                    byte[] payload;

                    // Walks from the first row until the cursor is past the last, building one
                    // Record per row; the Record constructor takes the nonce from val5 before the
                    // two text columns.
                    cursor.moveToFirst();
                    Record record;
                    while (!cursor.isAfterLast()) {
                        id = cursor.getLong(indexId);
                        fileId = cursor.getString(indexFileId);
                        defId = cursor.getString(indexDefId);
                        nonce = cursor.getBlob(indexNonce);
                        payload = cursor.getBlob(indexPayload);

                        record = new Record(id, nonce, fileId, defId, payload);
                        result.add(record);

                        cursor.moveToNext();
                    }
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    putRecord(String table, Record record)
            throws
            DatabaseException {
        SQLiteStatement statement;

        synchronized (lock) {
            try {
                ensureOpen();
                // Updates only val5 and val6 of the row whose id equals the record's
                // getTimestamp() value, leaving the flag and other columns as they were. Unlike
                // saveRecord it never inserts, so a missing row gives 0 updated rows and a
                // DatabaseException.
                String sql = "UPDATE '" + table + "' SET val5=?, val6=? WHERE id=?";
                statement = database.compileStatement(sql);
                statement.bindBlob(1, record.getNonce());
                statement.bindBlob(2, record.getPayload());
                statement.bindLong(3, record.getTimestamp());
                int rowId = statement.executeUpdateDelete();
                if (rowId <= 0) {
                    SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while storing file");
                    throw new DatabaseException(error);
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    int
    removeFlagged(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Deletes every row whose flag val2 is 1, as set by flagOldestRecords, and returns
                // the number deleted; 0 is a normal result, not an error.
                String sql = "DELETE FROM '" + table + "' where val2=1";
                SQLiteStatement statement = database.compileStatement(sql);
                int rowId = statement.executeUpdateDelete();
                return rowId;
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    deleteAllRecords(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Dropping and recreating empties the table and resets it to the schema in
                // createTable. SQLite drops the table's indexes along with it, so indexes made
                // with createIndex must be created again. IF EXISTS means this also works when the
                // table did not exist yet. createTable takes the same lock again, which the
                // reentrant monitor allows.
                database.compileStatement("DROP TABLE IF EXISTS '" + table + "'").execute();
                createTable(table);
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    List<IndexedRecord>
    getFlaggedRecords(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            ArrayList<IndexedRecord> result = new ArrayList<>();
            Cursor cursor = null;
            int indexId;
            int indexInteger;
            int indexNonce;
            int indexPayload;

            try {
                ensureOpen();
                // Only rows with val2 = 1 are read, each giving id, val3, val5 and val6.
                cursor = queryTable(table, new String[] { "id, val3, val5, val6" }, "val2=1");
                int count = cursor.getCount();
                if (count > 0) {
                    indexId = cursor.getColumnIndex("id");
                    indexInteger = cursor.getColumnIndex("val3");
                    indexNonce = cursor.getColumnIndex("val5");
                    indexPayload = cursor.getColumnIndex("val6");

                    long localId;
                    long integerValue;
                    byte[] opaqueValue;
                    byte[] header;
                    IndexedRecord fileInfo;

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        localId        = cursor.getLong(indexId);
                        integerValue   = cursor.getLong(indexInteger);
                        opaqueValue    = cursor.getBlob(indexNonce);
                        header         = cursor.getBlob(indexPayload);
                        // The argument order (id, val3, val5, val6) matches what
                        // insertIndexedRecord writes back: val3 from getIntegerValue, val5 from
                        // getNonce and val6 from getPayload.
                        fileInfo       = new IndexedRecord(localId,integerValue,opaqueValue,header);

                        result.add(fileInfo);

                        cursor.moveToNext();
                    }
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    createIndex(String table, String indexName, String columns)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // The index is named after the table and indexName joined by an underscore; for
                // example, table msgs with indexName ts gives msgs_ts. Index names are shared
                // across the whole database, so the table prefix keeps indexes of different tables
                // apart. columns is inserted verbatim as the column list. Without IF NOT EXISTS, a
                // second call with the same names fails and is reported as a DatabaseException.
                String sqlCreate = "CREATE INDEX " + table + "_" + indexName + " on " + table + " (" + columns + ")";
                database.compileStatement(sqlCreate).execute();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    createTable(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Every table gets the same eight data columns. val2 is the flag that
                // flagOldestRecords sets and that removeFlagged and getFlaggedRecords test. val3
                // holds the integer written by insertIndexedRecord and read by getVersions, and
                // this class neither reads nor writes val4 or val7. Creating a table that already
                // exists fails with a DatabaseException, and hasTable can check for it first.
                final String CREATE_TABLE = "CREATE TABLE '" + table + "'" + " (" + "id INTEGER PRIMARY KEY, " +
                        "val0 TEXT DEFAULT NULL, " +
                        "val1 TEXT DEFAULT NULL, " +
                        "val2 INTEGER DEFAULT 0, " + // Flag
                        "val3 INTEGER DEFAULT 0, " +
                        "val4 INTEGER DEFAULT 0, " +
                        "val5 BLOB DEFAULT NULL, " +
                        "val6 BLOB DEFAULT NULL, " +
                        "val7 BLOB DEFAULT NULL" + ")";

                database.compileStatement(CREATE_TABLE).execute();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Inserts an empty row and returns its row id
     *
     * @implementedFrom RecordStore
     */
    @Override
    public
    long
    getTableSize(String table) throws DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Each call adds a row: with ids 1 to 5 present it inserts id 6 and returns 6, and
                // a second call returns 7. The returned value equals the row count only while ids
                // run without gaps from 1.
                return insertEmptyRow(table);
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    saveRecord(String table, FileInfo file)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Works as an upsert keyed by the file's timestamp. The UPDATE replaces val5 and
                // val6 of an existing row, and only when it matched no row does insertRecord add
                // one with that id. For example, timestamp 1000 with no row 1000 updates 0 rows
                // and then inserts row 1000. Both steps run under the lock, so nothing else
                // holding it can insert that id in between.
                String sql = "UPDATE '" + table + "' SET val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindBlob(1, file.getNonce());
                statement.bindBlob(2, file.getPayload());
                statement.bindLong(3, file.getTimestamp());

                long rowId = statement.executeUpdateDelete();
                if (rowId <= 0) {
                    insertRecord(table, file);
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    ConfigEntry
    getRecord(String table, String nonce)
            throws
            DatabaseException {
        SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not Implemented in V2.4");
        throw new DatabaseException(error);
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    ConfigEntry
    getRecordAt(String table, int index)
            throws
            DatabaseException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                // index is compared with the id column, not used as a position: getRecordAt(t, 3)
                // returns the row with id 3, or null when there is none, however many rows the
                // table has.
                cursor = queryById(table, index, new String[] { "id, val5, val6" });
                int count = cursor.getCount();
                if (count > 1) {
                    SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while loading record, more found as expected, count:" + count);
                    throw new DatabaseException(error);
                }
                else if (count == 1) {
                    cursor.moveToFirst();
                    int indexId = cursor.getColumnIndex("id");
                    int indexNonce = cursor.getColumnIndex("val5");
                    int indexPayload = cursor.getColumnIndex("val6");

                    long id = cursor.getLong(indexId);
                    byte[] nonce = cursor.getBlob(indexNonce);
                    byte[] payload = cursor.getBlob(indexPayload);

                    // Only id, val5 and val6 are read into the entry; the flag and text columns
                    // are ignored.
                    return new ConfigEntry(id, nonce, payload);
                }
                return null;
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    int
    countRecords(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            Cursor cursor = null;
            int result;
            try {
                ensureOpen();
                cursor = countRows(table);
                // The COUNT query always yields one row, so moving to the first row succeeds even
                // on an empty table, which gives 0.
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("COUNT"));
                return result;
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    deleteRecord(String table, String nonce)
            throws
            DatabaseException {
        SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not Implemented in V2.4");
        throw new DatabaseException(error);
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    List<Integer>
    getVersions(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            ArrayList<Integer> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                ensureOpen();
                // Collects val3 of every row in ascending id order. For example, ids 2, 5 and 9
                // holding val3 values 1, 0 and 3 give [1, 0, 3]. Rows made by getTableSize
                // contribute 0.
                cursor = queryOrdered(table, new String[] { "val3" }, "id ASC");
                int count = cursor.getCount();
                if (count > 0) {
                    int indexInteger = cursor.getColumnIndex("val3");

                    int integerValue;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        integerValue = cursor.getInt(indexInteger);

                        result.add(integerValue);

                        cursor.moveToNext();
                    }
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    openCacheDatabase(DatabaseHelper databaseHelper) {
        // Same as openMainDatabase but with the cache handle; the last open call decides which
        // database later calls use.
        database = databaseHelper.getCacheWritableDb();
    }

    /**
     * Returns the id of the stored file, inserting the file when it is not stored yet
     *
     * @implementedFrom RecordStore
     */
    @Override
    public
    long
    countWithOptions(String table, SdkFile sdkFile)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // The null check runs after ensureOpen, so an unopened database is reported first.
                if (sdkFile == null) {
                    SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "SDK file is null");
                    throw new DatabaseException(error);
                }

                // Returns the id value of the matching row via getTimestamp when one exists.
                // Otherwise it returns the id SQLite assigns to the newly inserted row, which need
                // not equal getLocalId: with rows 1 to 4 present, a file whose local id is 0 finds
                // nothing, inserts row 5 and returns 5.
                Record cacheFile = findFile(table, sdkFile);
                if (cacheFile == null) {
                    return insertFile(table, sdkFile);
                }
                else {
                    return cacheFile.getTimestamp();
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    insertIndexedRecord(String table, IndexedRecord fileInfo)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Writes only by UPDATE, setting val3, val5 and val6 of the row with the record's
                // id and leaving the flag val2 unchanged. That row must already exist, for example
                // from getTableSize, or the 0 update count raises a DatabaseException.
                String query = "UPDATE '" + table + "' SET val3=?, val5=?, val6=? WHERE id=?";
                SQLiteStatement statement = database.compileStatement(query);
                statement.bindLong(1, fileInfo.getIntegerValue());
                statement.bindBlob(2, fileInfo.getNonce());
                statement.bindBlob(3, fileInfo.getPayload());
                statement.bindLong(4, fileInfo.getId());
                long rowId = statement.executeUpdateDelete();
                if (rowId <= 0) {
                    SdkStatus error = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while storing lc message");
                    throw new DatabaseException(error);
                }
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    int
    flagOldestRecords(String table, int count)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // The subquery picks the count lowest ids and the outer UPDATE sets their flag.
                // The result is the number of rows matched, including rows already flagged. With
                // ids 3, 7 and 9 and count 2, rows 3 and 7 get val2 = 1 and 2 is returned. A count
                // of 0 flags nothing, and a negative count means no limit in SQLite, so every row
                // is flagged.
                String sql = "UPDATE '" + table + "' set val2=1 WHERE id IN (select id from '" + table + "' ORDER BY id ASC LIMIT ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                statement.bindLong(1, count);
                int rowId = statement.executeUpdateDelete();
                return rowId;
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * Removes the record with the given id
     *
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    setExpiry(String table, long tStamp)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // tStamp is used directly as the id to delete, so a value matching no row raises a
                // DatabaseException from deleteRecordById.
                deleteRecordById(table, tStamp);
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    dropTable(String table)
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                // Without IF EXISTS, dropping a table that is not there fails with a
                // DatabaseException, unlike the drop in deleteAllRecords; SQLite removes the
                // table's indexes along with it.
                final String DROP_TABLE = "DROP TABLE '" + table + "'";

                database.compileStatement(DROP_TABLE).execute();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }

    /**
     * @implementedFrom RecordStore
     */
    @Override
    public
    void
    enableAutoVacuum()
            throws
            DatabaseException {
        synchronized (lock) {
            try {
                ensureOpen();
                String sql = "PRAGMA auto_vacuum = '" + 1 + "';";
                database.compileStatement(sql).execute();
            }
            catch (Exception e) {
                SdkStatus error = mapException(e);
                throw new DatabaseException(error);
            }
        }
    }
}
