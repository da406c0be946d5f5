/*
 * Declares the operations of a table-based record store. They cover transaction control, schema
 * changes, attaching and detaching other databases, and reading and writing records keyed by a
 * string id or a FileId. An implementation receives its SQLiteDatabase through setDatabase and
 * reports failures as StoreException. Records are removed in two steps: deleteRecord flags them
 * and deleteMarked removes the flagged rows.
 */
package app.store;

import android.database.sqlite.SQLiteDatabase;

import app.cardstore.PlainRecord;
import app.cardstore.ProtectedRecord;
import sdk.model.FileId;
import sdk.model.FileInfo;

import java.util.List;

public interface RecordStore {


    void commitTransaction() throws StoreException;

    void disableBusyTimeout() throws StoreException;

    void endTransaction() throws StoreException;

    /**
     * A transaction opened here is closed by commitTransaction, which keeps the changes, or by
     * endTransaction alone. In SqliteRecordStore, commitTransaction already ends the transaction,
     * so calling endTransaction after it as well is not part of the sequence.
     */
    void beginTransaction() throws StoreException;

    void detachDatabase(String dbName) throws StoreException;

    void enableAutoVacuum() throws StoreException;

    void deleteMarked(String tableName) throws StoreException;

    void runMigration(String query) throws StoreException;

    boolean tableExists(String tableName) throws StoreException;

    void createIndex(String tableName, String indexName, String columnName) throws StoreException;

    List<String> listMainIds(String tableName) throws StoreException;

    void dropTable(String tableName) throws StoreException;

    void updateRecord(String tableName, FileInfo tailInfo) throws StoreException;

    void attachDatabase(String path, String alias) throws StoreException;

    PlainRecord loadVersion(String tableName, int versionId) throws StoreException;

    void createTable(String tableName) throws StoreException;

    PlainRecord loadRecord(String tableName, String recordId) throws StoreException;

    List<String> listIds(String tableName) throws StoreException;

    void renameId(String databaseName, String tableName, String oldId, String newId) throws StoreException;

    void replaceRecord(String tableName, ProtectedRecord record) throws StoreException;

    void saveRecord(String tableName, ProtectedRecord protectedRecord) throws StoreException;

    void createSimpleTable(String dataTableName) throws StoreException;

    void deleteRecord(String tableName, FileId fileId) throws StoreException;

    /**
     * Must be called before the other operations; SqliteRecordStore throws StoreException from
     * them while no database is set.
     */
    void setDatabase(SQLiteDatabase database);

    ProtectedRecord findRecord(String tableName, FileId fileId) throws StoreException;

    long moveRecords(String tableName, FileId oldId, FileId newId) throws StoreException;

    String getPath();

    void clearTable(String tableName) throws StoreException;
}
