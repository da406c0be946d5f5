/*
 * Defines the naming and record-building contract that PluginStore uses to stay independent of
 * storage format, with one subclass per format. Database names are shared and fixed here. Table
 * names, key labels or ids, secret ids, record construction and MAC handling are left to the
 * subclasses.
 */
package plugin.store;

import crypto.CipherEngine;
import app.cardstore.PlainRecord;
import app.cardstore.ProtectedRecord;
import app.store.RecordStore;
import sdk.model.FileId;
import sdk.model.FileInfo;

public abstract class StorageNames {
    public enum DbKind {
        DB_PLUGIN_CONFIG(0),
        DB_PLUGIN_FILES(1);
        /**
         * The int given to each constant is not kept, so only the constant itself identifies the
         * kind.
         */
        DbKind(int value) { }
    }
    public enum TableKind {
        TABLE_PLUGIN_CONFIG(0),
        TABLE_PLUGIN_FILES(1);
        TableKind(int value) { }
    }
    /**
     * Both formats use these same two database names, since neither subclass overrides this
     * method.
     */
    String getDbName(DbKind kind) throws PluginStoreException {
        switch(kind) {
            case DB_PLUGIN_CONFIG: return "FHEH";
            case DB_PLUGIN_FILES: return "FIZF";
            default: throw new PluginStoreException("ID not found");
        }
    }
    abstract void attachCipher(CipherEngine cipher, RecordStore filesIndex);
    abstract String getTableName(TableKind kind) throws PluginStoreException;
    abstract int getTableId(TableKind kind);
    abstract String getKeyLabel(StorageKey key) throws PluginStoreException;
    abstract int getKeyId(StorageKey key) throws PluginStoreException;
    /**
     * Both subclasses return 10000 for keys that have no version or magic id.
     */
    abstract int getVersionId(StorageKey key);
    abstract int getMagicId(StorageKey key);
    abstract ProtectedRecord createFileRecord(long rowParam, FileId fileId, FileId idParam, byte[] nonce) throws PluginStoreException;
    abstract PlainRecord createValueRecord(StorageKey key, byte[] nonce) throws PluginStoreException;
    abstract ProtectedRecord createRecord(FileId pluginId, FileId id, byte[] nonce) throws PluginStoreException;
    abstract void encryptRecord(FileInfo pluginFilesInfo) throws PluginStoreException;
    abstract void verifyRecord(FileInfo pluginFilesInfo) throws PluginStoreException;
    abstract String getKeyName(StorageKey kDbConfigMagicWord) throws PluginStoreException;
}
