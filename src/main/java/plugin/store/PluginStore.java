/*
 * Keeps a plugin's configuration values and file records in SQLite-backed record stores,
 * delegating table names, key ids and record construction to a StorageNames chosen by open.
 * Callers must call open first and then setCipher before any protected read or write. open builds
 * four stores, binds them to databases, and picks legacy or current naming together with the
 * lookup mode that readBytesWithVersion uses. Config values pass into configStore, and file
 * records go into filesIndexStore or configIndex or are read from filesDataStore. While encrypted
 * is set, version values, string values and file records are MAC'd and encrypted on write, and
 * decrypted and checked on read.
 */
package plugin.store;

import android.content.Context;

import app.cardstore.PlainRecord;
import app.cardstore.ProtectedRecord;
import app.cardstore.StoreException;
import app.store.RecordStore;
import app.store.SqliteRecordStore;
import app.store.SqliteStore;
import app.store.StoreHelper;
import crypto.CipherEngine;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import sdk.model.FileInfo;

import java.util.List;

public class PluginStore {
    private Context context;
    /**
     * Chosen in open together with useLegacyFormat. The two must agree, since each naming class
     * throws on the lookup the other mode needs.
     */
    private StorageNames storageNames;
    private StoreHelper configDb;
    private StoreHelper filesIndexDb;
    private StoreHelper filesDb;
    private StoreHelper filesDataDb;
    private RecordStore configIndex = null;
    private RecordStore filesDataStore = null;
    /**
     * Set in open to the same object as filesIndexStore, so calls through either name reach one
     * store.
     */
    private RecordStore filesIndex;
    private RecordStore configStore = null;
    private RecordStore filesIndexStore = null;
    /**
     * Starts true and gates the MAC and encryption on writes and the decryption and checks on
     * reads.
     */
    private boolean encrypted = true;
    private boolean useLegacyFormat;
    private CipherEngine cipherEngine;
    /**
     * open gives the configuration store secondaryLock and the other three stores primaryLock.
     */
    private Object primaryLock;
    private Object secondaryLock;

    public PluginStore(Context context) {
        this.context = context;
        this.primaryLock = new Object();
        this.secondaryLock = new Object();
    }

    private byte[] encodeUtf8(String input) throws StoreException {
        try {
            return input.getBytes("UTF-8");
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Binds each store to a database. The config store gets the config database; the other three
     * get the files database name, each opened through a different helper. The store fields must
     * already exist, so only open calls this, after constructing them.
     */
    private void openStores() throws PluginStoreException {
        try {
            String configDbName = storageNames.getDbName(StorageNames.DbKind.DB_PLUGIN_CONFIG);
            this.configDb = StoreHelper.forStore(this.context, configDbName, 1);
            String filesDbName = storageNames.getDbName(StorageNames.DbKind.DB_PLUGIN_FILES);
            this.filesDb = StoreHelper.forTemp(this.context, filesDbName, 1);
            String filesIndexDbName = storageNames.getDbName(StorageNames.DbKind.DB_PLUGIN_FILES);
            this.filesIndexDb = StoreHelper.forCache(this.context, filesIndexDbName, 1);
            String filesDataDbName = storageNames.getDbName(StorageNames.DbKind.DB_PLUGIN_FILES);
            this.filesDataDb = StoreHelper.forRead(this.context, filesDataDbName, 1);
            this.configStore.setDatabase(this.configDb.storeDb());
            this.configIndex.setDatabase(this.filesDb.tempDb());
            this.filesIndexStore.setDatabase(this.filesIndexDb.cacheDb());
            this.filesDataStore.setDatabase(this.filesDataDb.readDb());
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    private int bytesToInt(byte[] data) throws StoreException {
        try {
            return ByteCodec.toInt(data);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Turns pairs of hex digits into bytes and returns them as Base64; for example "4142" becomes
     * bytes 0x41 0x42 and then "QUI=". An odd length runs past the end of the string, and the
     * resulting exception yields null.
     */
    private String hexToText(String hex) {
        try {
            int len = hex.length();
            byte[] bytes = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                        Character.digit(hex.charAt(i + 1), 16));
            }
            return ByteCodec.toBase64(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the table's id as the secret id, which only matters when isVersionData is true. The
     * public callers here pass false, so their records are stored as built.
     */
    private void writeRecord(StorageNames.TableKind table, PlainRecord record, boolean isVersionData) throws PluginStoreException {
        int secretId = storageNames.getTableId(table);
        writeRecordWithVersion(table, record, isVersionData, secretId);
    }

    private void writeRecordWithVersion(StorageNames.TableKind table, PlainRecord record, boolean isVersionData, int secretId) throws PluginStoreException {
        try {
            String tableName = storageNames.getTableName(table);
            // Protection must happen before updateRecord so that only the protected bytes reach
            // the table.
            if (isVersionData) {
                protectRecord(record, secretId);
            }
            configStore.updateRecord(tableName, record);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    private byte[] intToBytes(int value) throws StoreException {
        try {
            return ByteCodec.fromInt(value);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Reverses protectRecord's order: decrypt first, then check and strip the MAC, then return the
     * record's bytes. With encrypted off, the bytes are returned as stored.
     */
    private byte[] sealRecord(FileInfo record, int secretId) throws PluginStoreException {
        try {
            if (encrypted) {
                cipherEngine.decrypt(secretId, record);
                storageNames.verifyRecord(record);
            }
            return record.getNonce();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    private byte[] readBytes(StorageNames.TableKind table, StorageKey key, boolean isVersionData) throws PluginStoreException {
        int secretId = storageNames.getTableId(table);
        return readBytesWithVersion(table, key, isVersionData, secretId);
    }

    private byte[] readBytesWithVersion(StorageNames.TableKind table, StorageKey key, boolean isVersionData, int secretId) throws PluginStoreException {
        try {
            String tableName = storageNames.getTableName(table);
            PlainRecord record;
            // Legacy names only answer label lookups and current names only answer numeric ids, so
            // the branch follows useLegacyFormat. For example, kDbConfigIv is looked up by its
            // label in legacy mode and as id 0x68 otherwise.
            if (useLegacyFormat) {
                String keyLabel = storageNames.getKeyLabel(key);
                record = configStore.loadRecord(tableName, keyLabel);
            } else {
                int keyId = storageNames.getKeyId(key);
                record = configStore.loadVersion(tableName, keyId);
            }
            // The secret id passed in must be the one the value was written with.
            if (isVersionData) {
                return sealRecord(record, secretId);
            }
            return record.getNonce();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    private String bytesToUtf8(byte[] data) throws StoreException {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * The MAC is added before encryption, so the stored bytes are the encrypted data plus MAC
     * under secretId.
     */
    private void protectRecord(FileInfo record, int secretId) throws PluginStoreException {
        try {
            if (encrypted) {
                storageNames.encryptRecord(record);
                cipherEngine.encrypt(secretId, record);
            }
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Calls createSimpleTable on the config store with the table's name from the active naming
     * class.
     */
    public void clearTable(StorageNames.TableKind table) throws PluginStoreException {
        try {
            String tableName = storageNames.getTableName(table);
            configStore.createSimpleTable(tableName);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Encodes the int with ByteCodec and writes it unprotected; readIntValue decodes it the same
     * way.
     */
    public void storeWithVersion(StorageKey key, int value) throws PluginStoreException {
        try {
            byte[] keyBytes = intToBytes(value);
            PlainRecord record = storageNames.createValueRecord(key, keyBytes);
            writeRecord(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public void storeValue(StorageKey key, byte[] value) throws PluginStoreException {
        try {
            PlainRecord record = storageNames.createValueRecord(key, value);
            writeRecord(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Each drop has its own try, so a failure on the config table doesn't stop the files table
     * from being dropped. Errors are discarded.
     */
    public void clearAll() {
        try {
            String configTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_CONFIG);
            configStore.dropTable(configTable);
        } catch (Exception ignored) {
        }
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            filesIndex.dropTable(filesTable);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same path as storeValue and writeBytes: the value is stored unprotected under the key's
     * label or id.
     */
    public void storeEncodedValue(StorageKey key, byte[] value) throws PluginStoreException {
        try {
            PlainRecord record = storageNames.createValueRecord(key, value);
            writeRecord(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * The config table is checked in configStore, and the files table in the files index.
     */
    public boolean tableExists(StorageNames.TableKind table) throws PluginStoreException {
        try {
            String tableName = storageNames.getTableName(table);
            return table == StorageNames.TableKind.TABLE_PLUGIN_CONFIG
                    ? configStore.tableExists(tableName)
                    : filesIndex.tableExists(tableName);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public byte[] readValue(StorageKey key) throws PluginStoreException {
        return readBytes(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, key, false);
    }

    /**
     * Commits the files-index transaction started by beginSession; syncIndex ends it instead.
     */
    public void commitFilesIndex() throws PluginStoreException {
        try {
            filesIndexStore.commitTransaction();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Routes like tableExists: config goes to configStore and files go to the files index.
     */
    public void compactTable(StorageNames.TableKind table) throws PluginStoreException {
        try {
            if (table == StorageNames.TableKind.TABLE_PLUGIN_CONFIG) {
                configStore.enableAutoVacuum();
            } else {
                filesIndex.enableAutoVacuum();
            }
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Reads the value unprotected, exactly as readValue and readStoredValue do.
     */
    public byte[] readSecureValue(StorageKey key) throws PluginStoreException {
        try {
            return readBytes(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, key, false);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Expects bytes written by storeWithVersion. ByteCodec decoding errors come back as a
     * PluginStoreException.
     */
    public int readIntValue(StorageKey key) throws PluginStoreException {
        try {
            byte[] data = readBytes(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, key, false);
            return bytesToInt(data);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public void commitConfig() throws PluginStoreException {
        try {
            configStore.commitTransaction();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * The secret id comes from getMagicId, the same one writeString uses. Only the two magic-word
     * keys have ids of their own; every other key shares 10000.
     */
    public String readString(StorageKey key) throws PluginStoreException {
        try {
            int magicId = storageNames.getMagicId(key);
            byte[] data = readBytesWithVersion(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, key, encrypted, magicId);
            return bytesToUtf8(data);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Errors are discarded here.
     */
    public void clearFilesTable() {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            filesIndex.clearTable(filesTable);
        } catch (Exception ignored) {
        }
    }

    public void dropFilesTable() throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            filesIndexStore.deleteMarked(filesTable);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public byte[] readStoredValue(StorageKey key) throws PluginStoreException {
        try {
            return readBytes(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, key, false);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Lists main ids from filesDataStore, the store bound through the read helper.
     */
    public List<String> listFileNames() throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            return filesDataStore.listMainIds(filesTable);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Migrates a version-1 layout to version 2 in one transaction. Returns true on success or when
     * the version is not 1. Any failure, including failing to read the version, returns false.
     */
    public boolean upgradeLegacyFormat() {
        LegacyStorageNames legacy = new LegacyStorageNames();
        try {
            int version = readVersion(StorageKey.kDbConfigDataVersion);
            if (version == 1) {
                try {
                    // The legacy names give the old table name; the config database name is the
                    // same in both formats.
                    String filesTableName = legacy.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
                    String configDb = legacy.getDbName(StorageNames.DbKind.DB_PLUGIN_CONFIG);
                    String databasePath = filesIndexStore.getPath();
                    // Attaching the files-index database as filesDb lets one statement copy rows
                    // across databases.
                    configStore.attachDatabase(databasePath, "filesDb");
                    configStore.beginTransaction();
                    List<String> ids = configStore.listIds(filesTableName);
                    for (String id : ids) {
                        // Ids are rewritten from hex to Base64 before the copy, so the copied id
                        // and mainfile columns carry the new form.
                        String rawName = hexToText(id);
                        if (rawName == null) {
                            throw new StoreException("Error during base64 conversion from old file names");
                        }
                        configStore.renameId(configDb, filesTableName, id, rawName);
                    }
                    // Copies every row, setting val4 to 0 and mainfile to the row's id.
                    String select = String.format("INSERT INTO filesDb.%s SELECT id, val0, val1, val2, val3, 0 AS val4, record, id AS mainfile FROM %s", filesTableName, filesTableName);
                    configStore.runMigration(select);
                    configStore.dropTable(filesTableName);
                    // Written inside the transaction so that it is committed together with the
                    // moved data.
                    writeVersion(StorageKey.kDbConfigDataVersion, 2);
                    configStore.commitTransaction();
                } catch (Exception e) {
                    // On failure the transaction is ended without a commit and the error is
                    // rethrown; the outer catch turns it into false.
                    configStore.endTransaction();
                    throw new StoreException("Error during conversion", e);
                } finally {
                    // filesDb is detached whether or not the migration succeeded.
                    configStore.detachDatabase("filesDb");
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void syncIndex() throws PluginStoreException {
        try {
            filesIndexStore.endTransaction();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public void rollbackConfig() throws PluginStoreException {
        try {
            configStore.endTransaction();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Uses getVersionId as the secret id, matching writeVersion; for kDbConfigDataVersion that id
     * is 0x0a in both formats.
     */
    public int readVersion(StorageKey key) throws PluginStoreException {
        try {
            int versionId = storageNames.getVersionId(key);
            byte[] data = readBytesWithVersion(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, key, encrypted, versionId);
            return bytesToInt(data);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Starts a transaction on the files index; pair it with commitFilesIndex or syncIndex.
     */
    public void beginSession() throws PluginStoreException {
        try {
            filesIndexStore.beginTransaction();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Builds the record with the caller's row id and writes it with replaceRecord into
     * filesIndexStore. The secret id 11 equals the 0x0b that both naming classes give the files
     * table.
     */
    public void addFileRecord(long id, FileId pluginId, FileId fileId, byte[] payload) throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            ProtectedRecord record = storageNames.createFileRecord(id, pluginId, fileId, payload);
            if (encrypted) {
                protectRecord(record, 11);
            }
            filesIndexStore.replaceRecord(filesTable, record);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Must follow open, because storageNames is null before then. This method has no catch, so a
     * NullPointerException reaches the caller directly.
     */
    public void setCipher(CipherEngine cipher) {
        cipherEngine = cipher;
        storageNames.attachCipher(cipher, filesIndex);
    }

    public void deleteFile(FileId fileId) throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            filesIndexStore.deleteRecord(filesTable, fileId);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Unlike addFileRecord, the row id comes from the naming class: moveRecords for the current
     * format and 0 for legacy.
     */
    public void addRecord(FileId pluginId, FileId fileId, byte[] payload) throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            ProtectedRecord record = storageNames.createRecord(pluginId, fileId, payload);
            if (encrypted) {
                protectRecord(record, 11);
            }
            filesIndexStore.saveRecord(filesTable, record);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public void clearIndex(StorageNames.TableKind table) throws PluginStoreException {
        try {
            String tableName = storageNames.getTableName(table);
            filesIndex.createTable(tableName);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Creates an index named indexName on the given column of the table, through the files index.
     */
    public void updateRow(StorageNames.TableKind table, String indexName, String column) throws PluginStoreException {
        try {
            String tableName = storageNames.getTableName(table);
            filesIndex.createIndex(tableName, indexName, column);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * For example, writeVersion(kDbConfigDataVersion, 2) encodes 2 with ByteCodec and builds the
     * record. With encrypted on, it protects the record under secret id 0x0a before updating the
     * config table.
     */
    public void writeVersion(StorageKey key, int value) throws PluginStoreException {
        try {
            int versionId = storageNames.getVersionId(key);
            byte[] keyBytes = intToBytes(value);
            PlainRecord record = storageNames.createValueRecord(key, keyBytes);
            writeRecordWithVersion(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, record, encrypted, versionId);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * The string is stored as UTF-8 and protected under its getMagicId secret id; readString must
     * be called with the same key.
     */
    public void writeString(StorageKey key, String value) throws PluginStoreException {
        try {
            int magicId = storageNames.getMagicId(key);
            byte[] keyBytes = encodeUtf8(value);
            PlainRecord record = storageNames.createValueRecord(key, keyBytes);
            writeRecordWithVersion(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, record, encrypted, magicId);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    public void writeBytes(StorageKey key, byte[] value) throws PluginStoreException {
        try {
            PlainRecord record = storageNames.createValueRecord(key, value);
            writeRecord(StorageNames.TableKind.TABLE_PLUGIN_CONFIG, record, false);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Picks one naming class and one store implementation together, and only the configuration
     * store gets secondaryLock. The stores must exist before openStores binds their databases.
     */
    public void open(boolean legacy) throws PluginStoreException {
        try {
            useLegacyFormat = legacy;
            if (legacy) {
                configStore = new SqliteRecordStore(secondaryLock);
                configIndex = new SqliteRecordStore(primaryLock);
                filesIndexStore = new SqliteRecordStore(primaryLock);
                filesDataStore = new SqliteRecordStore(primaryLock);
                storageNames = new LegacyStorageNames();
            } else {
                configStore = new SqliteStore(secondaryLock);
                configIndex = new SqliteStore(primaryLock);
                filesIndexStore = new SqliteStore(primaryLock);
                filesDataStore = new SqliteStore(primaryLock);
                storageNames = new CurrentStorageNames();
            }
            filesIndex = filesIndexStore;
            openStores();
            // The busy timeout is switched off on the three primaryLock stores only, not on the
            // config store.
            filesIndexStore.disableBusyTimeout();
            configIndex.disableBusyTimeout();
            filesDataStore.disableBusyTimeout();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Only the two magic-word keys have names in either format; other keys throw.
     */
    public String readKeyName(StorageKey key) throws PluginStoreException {
        try {
            return storageNames.getKeyName(key);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Returns null when nothing is found. When encrypted, the record goes through sealRecord,
     * which throws on a MAC mismatch in the current format, and the record object itself is
     * returned.
     */
    public ProtectedRecord findFileRecord(FileId fileId) throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            ProtectedRecord record = filesDataStore.findRecord(filesTable, fileId);
            if (record == null) {
                return null;
            }
            if (encrypted) {
                sealRecord(record, 11);
            }
            return record;
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Begins a config transaction; commitConfig commits it and rollbackConfig ends it.
     */
    public void flushConfig() throws PluginStoreException {
        try {
            configStore.beginTransaction();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Same as addFileRecord, but writes into configIndex, which openStores binds to the files
     * database through the temp helper.
     */
    public void addIndexRecord(long id, FileId pluginId, FileId fileId, byte[] payload) throws PluginStoreException {
        try {
            String filesTable = storageNames.getTableName(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            ProtectedRecord record = storageNames.createFileRecord(id, pluginId, fileId, payload);
            if (encrypted) {
                protectRecord(record, 11);
            }
            configIndex.replaceRecord(filesTable, record);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }
}
