/*
 * Declares the table-level storage operations that SqliteRecordStore implements: transaction
 * control, table and index management, keyed record reads and writes, and an integer-id queue
 * whose rows are first flagged and then removed. One of the open methods must bind a database
 * before any other call. Operations report failure by throwing DatabaseException. A
 * beginTransaction call is closed by either commitTransaction or endTransaction.
 */
package app.database;

import app.storage.ConfigEntry;
import app.storage.IndexedRecord;
import app.storage.Record;

import java.util.ArrayList;
import java.util.List;

import lc.sdk.model.SdkFile;

import sdk.model.FileInfo;

public interface RecordStore {
    void beginTransaction() throws DatabaseException;

    void enableAutoVacuum() throws DatabaseException;

    boolean hasTable(String tableName) throws DatabaseException;

    void commitTransaction() throws DatabaseException;

    void dropTable(String tableName) throws DatabaseException;

    void endTransaction() throws DatabaseException;

    /**
     * Binds the store to a database taken from the helper; openCacheDatabase does the same for the
     * cache role.
     */
    void openMainDatabase(DatabaseHelper databaseHelper);

    ArrayList<Record> getRecords(String tableName) throws DatabaseException;

    void putRecord(String tableName, Record record) throws DatabaseException;

    /**
     * Returns how many rows were deleted; the rows it removes are the ones marked by
     * flagOldestRecords.
     */
    int removeFlagged(String tableName) throws DatabaseException;

    /**
     * Leaves the table empty, making it when it is missing.
     */
    void deleteAllRecords(String tableName) throws DatabaseException;

    List<IndexedRecord> getFlaggedRecords(String tableName) throws DatabaseException;

    void createIndex(String tableName, String indexName, String columnName) throws DatabaseException;

    void createTable(String tableName) throws DatabaseException;

    long getTableSize(String tableName) throws DatabaseException;

    void saveRecord(String tableName, FileInfo fileInfo) throws DatabaseException;

    ConfigEntry getRecord(String tableName, String recordId) throws DatabaseException;

    ConfigEntry getRecordAt(String tableName, int index) throws DatabaseException;

    int countRecords(String tableName) throws DatabaseException;

    void deleteRecord(String tableName, String recordId) throws DatabaseException;

    List<Integer> getVersions(String tableName) throws DatabaseException;

    void openCacheDatabase(DatabaseHelper databaseHelper);

    long countWithOptions(String tableName, SdkFile sdkFile) throws DatabaseException;

    void insertIndexedRecord(String tableName, IndexedRecord indexedRecord) throws DatabaseException;

    /**
     * Returns the number of rows marked, which is smaller than recordsToFlag when the table holds
     * fewer rows.
     */
    int flagOldestRecords(String tableName, int recordsToFlag) throws DatabaseException;

    void setExpiry(String tableName, long expiryHours) throws DatabaseException;
}
