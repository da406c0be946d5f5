/*
 * Implements RecordStore on a single Android SQLiteDatabase, which one of the three open methods
 * binds and which must be set before other calls, or they throw a general-error DatabaseException.
 * Most public operations run inside synchronized blocks on a lock object supplied by the caller,
 * so stores sharing that object are serialized together. Tables built by createTable all have id,
 * val0 to val3 and record columns: text-id tables go through upsertRecord and getRecord, while the
 * integer-id OWPAC layout adds val4 and serves as a queue that insertIndexedRecord appends to,
 * flagOldestRecords marks, getFlaggedRecords reads and removeFlagged deletes from. Failures become
 * SdkStatus values through wrapError.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import app.storage.ConfigEntry;
import app.storage.IndexedRecord;
import app.storage.Record;

import java.util.ArrayList;
import java.util.List;

import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

import lc.sdk.model.SdkFile;

import sdk.model.FileInfo;
import sdk.model.SdkStatus;

public class SqliteRecordStore implements RecordStore {
    /**
     * Null until an open method runs, and every data method checks it first. The last open call
     * decides which database the whole store works on.
     */
    private SQLiteDatabase database;
    /**
     * Caller-supplied monitor, so every store given the same object serializes its calls against
     * the others.
     */
    private final Object lock;

    public SqliteRecordStore(Object lock) {
        this.lock = lock;
    }

    /**
     * Deletes the row whose text id matches, and treats zero deleted rows as failure, so a missing
     * id throws. That not-found DatabaseException is itself caught by the catch below and
     * rewrapped through wrapError, so it reaches callers as the cause of a general "Error" status.
     */
    private void deleteById(String tableName, String entryId) throws DatabaseException {
        if (this.database == null) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(status);
        } else {
            try {
                // Identifiers can't be bound as parameters, so the table name is spliced in quoted
                // while the id is bound at position 1.
                String query = "DELETE FROM '" + tableName + "' WHERE id=?";
                SQLiteStatement stmt = this.database.compileStatement(query);
                stmt.bindString(1, entryId);
                int rowsDeleted = stmt.executeUpdateDelete();
                if (rowsDeleted <= 0) {
                    SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while removing data");
                    throw new DatabaseException(status);
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    /**
     * Selects only the record column, filtered to one id when entryId is non-null, or the whole
     * table when it is null; countRecords relies on the null case. appendWhereEscapeString quotes
     * the id as a SQL string literal. The caller must close the returned cursor.
     */
    private Cursor queryById(String tableName, String entryId) throws DatabaseException {
        if (this.database == null) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(status);
        } else {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(tableName);
            if (entryId != null) {
                builder.appendWhere("id=");
                builder.appendWhereEscapeString(entryId);
            }

            return builder.query(this.database, new String[]{"record"}, (String) null, (String[]) null, (String) null, (String) null, "id DESC");
        }
    }

    private void checkDatabase() throws DatabaseException {
        if (this.database == null) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(status);
        }
    }

    /**
     * Returns id and record for every row, highest id first, and the caller closes the cursor. The
     * single projection string "id, record" still yields two columns because it is placed verbatim
     * into the SELECT list.
     */
    private Cursor queryAll(String tableName) throws DatabaseException {
        if (this.database == null) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(status);
        } else {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(tableName);
            return qb.query(this.database, new String[]{"id, record"}, (String) null, (String[]) null, (String) null, (String) null, "id DESC");
        }
    }

    /**
     * Maps any exception to a GENERAL_ERROR status with the exception as cause, except
     * SQLiteFullException, which becomes DEVICE_STORAGE_FULL so callers can tell a full disk
     * apart. Each catch block in this class routes through here, including for DatabaseExceptions
     * thrown inside its own try, so those arrive nested as causes.
     */
    private SdkStatus wrapError(Exception e) {
        SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
        if (e instanceof SQLiteFullException) {
            status = SdkUtils.createErrorWithCause(StatusCode.DEVICE_STORAGE_FULL, "Disk full", e);
        }

        return status;
    }

    /**
     * Inserts a new text-id row and turns an executeInsert result of -1 into an error. A duplicate
     * id on the primary key instead raises a constraint exception, which is wrapped as a general
     * error.
     */
    private void insertRecord(String tableName, String entryId, byte[] recordData) throws DatabaseException {
        if (this.database == null) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(status);
        } else {
            try {
                String query = "INSERT INTO '" + tableName + "' (id, record) VALUES(?, ?)";
                SQLiteStatement stmt = this.database.compileStatement(query);
                stmt.bindString(1, entryId);
                stmt.bindBlob(2, recordData);
                long rowId = stmt.executeInsert();
                if (rowId == -1L) {
                    SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
                    throw new DatabaseException(status);
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    /**
     * Runs the update first and inserts only when no row matched, which gives replace-by-id
     * behaviour without touching val0 to val3. Example: the first save of id "a" updates 0 rows
     * and then inserts; a second save updates 1 row and stops there.
     */
    private void upsertRecord(String tableName, String entryId, byte[] recordData) throws DatabaseException {
        if (this.database == null) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to open database");
            throw new DatabaseException(status);
        } else {
            try {
                String query = "UPDATE '" + tableName + "' SET record=? WHERE id=?";
                SQLiteStatement stmt = this.database.compileStatement(query);
                stmt.bindBlob(1, recordData);
                stmt.bindString(2, entryId);
                int rowsUpdated = stmt.executeUpdateDelete();
                // No existing row was updated, so insert a new one
                if (rowsUpdated <= 0) {
                    this.insertRecord(tableName, entryId, recordData);
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    /**
     * Not part of RecordStore; binds this store to the secondary helper's database, so
     * getSecondaryInstance must have been called first.
     */
    public void openSecondaryDatabase(DatabaseHelper databaseHelper) {
        this.database = databaseHelper.getSecondaryWritableDb();
    }

    @Override
    public void beginTransaction() throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.database.beginTransactionNonExclusive();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }

        }
    }

    @Override
    public boolean hasTable(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            Cursor cursor = null;

            try {
                this.checkDatabase();
                // sqlite_master has a row for each table and also for each index or trigger on it
                // under the same tbl_name, so DISTINCT collapses these and the count is 0 or 1.
                String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                // String.valueOf turns a null name into the text "null", so a null argument looks
                // for a table literally named null instead of failing at binding.
                cursor = this.database.rawQuery(query, new String[]{String.valueOf(tableName)});
                if (cursor != null) {
                    int tableCount = cursor.getCount();
                    if (tableCount > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }

    @Override
    public void dropTable(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                // Without IF EXISTS, dropping a missing table throws and surfaces as a general
                // error; deleteAllRecords uses the IF EXISTS form instead.
                String query = "DROP TABLE '" + tableName + "'";
                this.database.compileStatement(query).execute();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }

        }
    }

    @Override
    public void endTransaction() throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.database.endTransaction();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }

        }
    }

    @Override
    public void openMainDatabase(DatabaseHelper databaseHelper) {
        this.database = databaseHelper.getDefaultWritableDb();
    }

    @Override
    public ArrayList<Record> getRecords(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            Cursor cursor = null;
            ArrayList<Record> recordList = new ArrayList<>();

            try {
                this.checkDatabase();
                cursor = this.queryAll(tableName);
                if (cursor.getCount() > 0) {
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int recordColumnIndex = cursor.getColumnIndex("record");
                    // moveToFirst followed by the isAfterLast loop visits each row exactly once.
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String entryId = cursor.getString(idColumnIndex);
                        byte[] recordData = cursor.getBlob(recordColumnIndex);
                        Record record = new Record(entryId, recordData);
                        recordList.add(record);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return recordList;
        }
    }

    @Override
    public void putRecord(String tableName, Record record) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.upsertRecord(tableName, record.getName(), record.getData());
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public int removeFlagged(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                String query = "DELETE FROM '" + tableName + "' where val1=1";
                int rowsDeleted = this.database.compileStatement(query).executeUpdateDelete();
                return rowsDeleted;
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public void deleteAllRecords(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.database.compileStatement("DROP TABLE IF EXISTS '" + tableName + "'").execute();
                this.createTable(tableName);
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public List<IndexedRecord> getFlaggedRecords(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            Cursor cursor = null;
            ArrayList<IndexedRecord> recordList = new ArrayList<>();

            try {
                this.checkDatabase();
                cursor = this.database.query(tableName, new String[]{"id, val4, record"}, "val1=1", null, null, null, null);
                if (cursor.getCount() > 0) {
                    int idColumnIndex = cursor.getColumnIndex("id");
                    int versionColumnIndex = cursor.getColumnIndex("val4");
                    int recordColumnIndex = cursor.getColumnIndex("record");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        int entryId = cursor.getInt(idColumnIndex);
                        long version = cursor.getLong(versionColumnIndex);
                        byte[] recordData = cursor.getBlob(recordColumnIndex);
                        IndexedRecord indexedRecord = new IndexedRecord(entryId, version, recordData, new byte[0]);
                        recordList.add(indexedRecord);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return recordList;
        }
    }

    @Override
    public void createIndex(String tableName, String indexName, String columnName) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                String query = "CREATE INDEX " + tableName + "_" + indexName + " on " + tableName + " (" + columnName + ")";
                this.database.compileStatement(query).execute();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public void createTable(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            // The OWPAC table uses integer ids and has an extra val4 column
            boolean isOwpacTable = tableName.equals("OWPAC");

            // The name check above runs outside this try, so a null table name throws
            // NullPointerException directly rather than DatabaseException.
            try {
                this.checkDatabase();
                String query;
                if (isOwpacTable) {
                    // INTEGER PRIMARY KEY makes id an alias of the rowid, so inserts may omit it
                    // and SQLite then assigns the largest id plus one.
                    query = "CREATE TABLE '" + tableName + "'" + "(" + "id INTEGER PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB, val4 INTEGER DEFAULT 0, record BLOB)";
                } else {
                    query = "CREATE TABLE '" + tableName + "'" + "(" + "id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)";
                }

                this.database.compileStatement(query).execute();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public long getTableSize(String tableName) throws DatabaseException {
        SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not Implemented in V2.3");
        throw new DatabaseException(status);
    }

    @Override
    public void saveRecord(String tableName, FileInfo fileInfo) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.upsertRecord(tableName, fileInfo.getName(), fileInfo.getNonce());
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public ConfigEntry getRecord(String tableName, String entryId) throws DatabaseException {
        synchronized (this.lock) {
            Cursor cursor = null;

            try {
                this.checkDatabase();
                // A null entryId drops the filter: on a one-row table this returns that row paired
                // with a null id, and with two or more rows it throws.
                cursor = this.queryById(tableName, entryId);

                int recordCount = cursor.getCount();
                if (recordCount > 1) {
                    StatusCode statusCode = StatusCode.GENERAL_ERROR;
                    String message = "Error while loading record, more found as expected, count:" + recordCount;
                    SdkStatus status = SdkUtils.createError(statusCode, message);
                    throw new DatabaseException(status);
                }

                if (recordCount != 1) {
                    return null;
                }

                cursor.moveToFirst();
                int recordColumnIndex = cursor.getColumnIndex("record");
                byte[] recordData = cursor.getBlob(recordColumnIndex);
                ConfigEntry configEntry = new ConfigEntry(entryId, recordData);
                return configEntry;
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public ConfigEntry getRecordAt(String tableName, int index) throws DatabaseException {
        SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not Implemented in V2.3");
        throw new DatabaseException(status);
    }

    @Override
    public int countRecords(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            Cursor cursor = null;

            try {
                this.checkDatabase();
                cursor = this.queryById(tableName, null);
                int count = cursor.getCount();
                return count;
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }

    @Override
    public void deleteRecord(String tableName, String entryId) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.deleteById(tableName, entryId);
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public List<Integer> getVersions(String tableName) throws DatabaseException {
        synchronized (this.lock) {
            Cursor cursor = null;
            ArrayList<Integer> versionList = new ArrayList<>();

            try {
                this.checkDatabase();
                cursor = this.database.query(tableName, new String[]{"val4"}, (String) null, (String[]) null, (String) null, (String) null, "id ASC");
                if (cursor.getCount() > 0) {
                    int versionColumnIndex = cursor.getColumnIndex("val4");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        int version = cursor.getInt(versionColumnIndex);
                        versionList.add(version);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }

            return versionList;
        }
    }

    @Override
    public void openCacheDatabase(DatabaseHelper databaseHelper) {
        this.database = databaseHelper.getCacheWritableDb();
    }

    @Override
    public long countWithOptions(String tableName, SdkFile sdkFile) throws DatabaseException {
        SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not Implemented in V2.3");
        throw new DatabaseException(status);
    }

    @Override
    public void insertIndexedRecord(String tableName, IndexedRecord indexedRecord) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                String query = "INSERT INTO '" + tableName + "' (record, val4) VALUES(?, ?)";
                SQLiteStatement stmt = this.database.compileStatement(query);
                stmt.bindBlob(1, indexedRecord.getData());
                stmt.bindLong(2, indexedRecord.getIntegerValue());
                long rowId = stmt.executeInsert();
                if (rowId == -1L) {
                    SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error while inserting data");
                    throw new DatabaseException(status);
                }
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public int flagOldestRecords(String tableName, int count) throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                String query = "UPDATE '" + tableName + "' set val1=1 WHERE id IN (select id from '" + tableName + "' ORDER BY id ASC LIMIT ?)";
                SQLiteStatement stmt = this.database.compileStatement(query);
                stmt.bindLong(1, (long) count);
                int rowsUpdated = stmt.executeUpdateDelete();
                return rowsUpdated;
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public void setExpiry(String tableName, long expiryHours) throws DatabaseException {
        SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not Implemented in V2.3");
        throw new DatabaseException(status);
    }

    @Override
    public void commitTransaction() throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }

    @Override
    public void enableAutoVacuum() throws DatabaseException {
        synchronized (this.lock) {
            try {
                this.checkDatabase();
                String query = "PRAGMA auto_vacuum = '1';";
                this.database.compileStatement(query).execute();
            } catch (Exception e) {
                SdkStatus status = this.wrapError(e);
                throw new DatabaseException(status);
            }
        }
    }
}
