/*
 * Keeps the SDK's settings, registration and device data, file headers and queued messages in
 * SQLite-backed record stores, encrypting most values through a KeyStore2 cipher. A StoreSchema
 * maps each logical table and key to concrete table names, record positions or hashes, and module
 * versions. setUseSecondary swaps the schema, the record store and the message store together, and
 * every read and write goes through those active fields. Setters encode a value with ValueCodec,
 * wrap it in a ConfigEntry through the schema and hand it to storeValue; getters reverse this
 * through readValue and readBytes. init must run first, and attachCipher must run before any
 * encrypted read or write, because protect and unpack call the cipher while encrypted is true.
 */
package app.secure.storage;

import android.content.Context;

import app.database.DatabaseException;
import app.database.DatabaseHelper;
import app.database.RecordStore;
import app.database.SqliteRecordStore;
import app.database.SqliteStorage;
import app.filesync.model.MessageConverter;
import app.storage.ConfigEntry;
import app.storage.IndexedRecord;
import app.storage.Record;
import app.storage.ValueCodec;

import crypto.KeyStore2;
import errors.KeyStoreFailure;

import java.util.ArrayList;
import java.util.List;

import lc.sdk.model.LcMessage;
import lc.sdk.model.OsType;
import lc.sdk.model.Priority;
import lc.sdk.model.PushTokenType;
import lc.sdk.model.SdkFile;

import org.json.JSONArray;
import org.json.JSONObject;

import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

import sdk.model.FileInfo;
import sdk.model.RfInterfaces;
import sdk.model.SdkStatus;
import sdk.model.SecurityCategory;

public class SecureStorage {
    /**
     * Schema used while useSecondary is false; init sets it to a StorageFormatV24.
     */
    private StoreSchema defaultTables;
    /**
     * Schema used while useSecondary is true; init sets it to a StorageFormatV23. hasSdkConfig
     * also takes its table name from this schema.
     */
    private StoreSchema alternateTables;
    /**
     * Whichever schema setUseSecondary last chose; init starts it at defaultTables. Every table
     * name, key lookup and record conversion goes through it.
     */
    private StoreSchema activeTables;
    /**
     * SqliteStorage built on primaryLock; it holds the non-message tables while useSecondary is
     * false.
     */
    private RecordStore secondaryStore;
    /**
     * SqliteRecordStore built on the same primaryLock as secondaryStore; it becomes activeStore
     * when useSecondary is true.
     */
    private RecordStore primaryStore;
    /**
     * SqliteStorage built on secondaryLock; it holds the message table while useSecondary is
     * false.
     */
    private RecordStore secondaryLcStore;
    /**
     * Store for every table except TABLE_LC_MESSAGES; all SDK config, registration, device info,
     * BLE, cert and file access goes through it.
     */
    private RecordStore activeStore;
    /**
     * Store for the message table; clearTableData and putLcMessage also use it for whatever table
     * name they are given.
     */
    private RecordStore activeLcStore;
    /**
     * SDK database from the cache instance, named by the active schema; both non-message stores
     * are attached to it.
     */
    private DatabaseHelper sdkDatabase;
    /**
     * Message database from the default instance; both message stores are attached to it.
     */
    private DatabaseHelper lcDatabase;
    /**
     * Starts true and is not reassigned in this class. protect and unpack test it, and most
     * setters and getters pass it on as their protect or unpack flag.
     */
    private boolean encrypted = true;
    /**
     * Passed to both stores on the SDK database, so the two implementations over that database
     * share one lock object.
     */
    private Object primaryLock;
    /**
     * Passed to both message stores, so the two implementations over the message database share
     * one lock object.
     */
    private Object secondaryLock;
    /**
     * Set only by setUseSecondary; it also decides how readBytes finds a record and how
     * saveFileContent removes a file.
     */
    private boolean useSecondary;
    /**
     * Needed by DatabaseHelper to open the database files.
     */
    private Context context;
    /**
     * Null until attachCipher sets it.
     */
    private KeyStore2 cipher;
    /**
     * SqliteRecordStore built on secondaryLock; it becomes activeLcStore when useSecondary is
     * true.
     */
    private RecordStore primaryLcStore;

    /**
     * Only creates the two lock objects; schemas and stores stay null until init runs, so init
     * must come before any other call.
     */
    public SecureStorage(Context context) {
        this.context = context;
        // The locks must exist before init so the stores it builds can share them.
        primaryLock = new Object();
        secondaryLock = new Object();
    }

    /**
     * Reads one record for the key from the given table and returns either its stored data or,
     * when unpack is true, its decrypted payload using moduleVersion. With useSecondary the record
     * is found by a hash the schema derives from the key; otherwise by a numeric position the
     * schema gives for the key.
     */
    private byte[] readBytes(StoreSchema.TableName tableName, StorageKey key, boolean unpack,
                             int moduleVersion) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            ConfigEntry configEntry;
            if (useSecondary) {
                String hash = activeTables.certificateHash(key);
                configEntry = activeStore.getRecord(baseTable, hash);
            } else {
                int version = activeTables.certificateVersion(key);
                configEntry = activeStore.getRecordAt(baseTable, version);
            }
            // With unpack false the bytes come back as written, which is how values stored with
            // protect false in the SDK config table are read.
            return unpack ? unpack(configEntry, moduleVersion) : configEntry.getData();
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Opens the SDK and message databases under the names the active schema gives and attaches
     * each database to both of its stores, so setUseSecondary can switch stores without reopening
     * anything. Called only from init, when activeTables is still defaultTables.
     */
    private void openDatabases() throws StorageException {
        try {
            String sdkDb = activeTables.databaseName(StoreSchema.DatabaseType.DB_SDK);
            sdkDatabase = DatabaseHelper.getCacheInstance(context, sdkDb, 1);
            String lcDb = activeTables.databaseName(StoreSchema.DatabaseType.DB_LC_MESSAGES);
            lcDatabase = DatabaseHelper.getDefaultInstance(context, lcDb, 1);
            // The SDK database is attached as each store's cache database and the message database
            // as each message store's main database.
            secondaryStore.openCacheDatabase(sdkDatabase);
            primaryStore.openCacheDatabase(sdkDatabase);
            secondaryLcStore.openMainDatabase(lcDatabase);
            primaryLcStore.openMainDatabase(lcDatabase);
        } catch (Exception e) {
            // Any failure while opening or attaching becomes GENERAL_ERROR with the cause kept.
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    // Decrypts the record in place when encryption is enabled and returns its data.
    private byte[] unpack(FileInfo record, int moduleVersion) throws StorageException {
        try {
            // With encryption off the stored nonce field is returned without touching the cipher,
            // so cipher may still be null on this path.
            if (!encrypted) {
                return record.getNonce();
            }
            // moduleVersion comes from the caller: the table version, a key's certificateSize or
            // certificateStatus, or the fixed 3 for files and 7 for messages; the write side must
            // have used the same value.
            cipher.decrypt(moduleVersion, record);
            // The schema hook runs on the record after decryption and before its payload is
            // returned.
            activeTables.handleFailure(record);
            return record.getNonce();
        } catch (StorageException | KeyStoreFailure e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "Error", e);
            throw new StorageException(status);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error");
            throw new StorageException(status, e);
        }
    }

    /**
     * Write-side counterpart of unpack: when encryption is on it lets the schema purge the record
     * and then encrypts it in place with moduleVersion; with encryption off it does nothing. The
     * matching read must pass the same module version, as saveLcMessage and loadLcMessages both do
     * with 7.
     */
    private void protect(FileInfo fileInfo, int moduleVersion) throws StorageException {
        try {
            if (encrypted) {
                // purge runs before encrypt, mirroring unpack where handleFailure runs after
                // decrypt.
                activeTables.purge(fileInfo);
                cipher.encrypt(moduleVersion, fileInfo);
            }
        } catch (Exception e) {
            // Every failure here, from schema or cipher, becomes GENERAL_ERROR.
            SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error");
            throw new StorageException(status, e);
        }
    }

    /**
     * Writes a file record with putRecord, first encrypting it in place under the files table's
     * own version when protect is true.
     */
    private void storeFile(StoreSchema.TableName tableName, Record record,
                           boolean protect) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            int version = activeTables.tableVersion(tableName);
            if (protect) protect(record, version);
            activeStore.putRecord(baseTable, record);
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Default write path: the table's own version is the module version. Callers that need a
     * per-key version call storeValueWithOffset directly.
     */
    private void storeValue(StoreSchema.TableName tableName, ConfigEntry configEntry,
                            boolean protect) throws StorageException {
        storeValueWithOffset(tableName, configEntry, protect, activeTables.tableVersion(tableName));
    }

    /**
     * Encrypts the entry in place when protect is true and then saves it with saveRecord under the
     * active schema's table name.
     */
    private void storeValueWithOffset(StoreSchema.TableName tableName, ConfigEntry configEntry,
                            boolean protect, int moduleVersion) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            if (protect) {
                protect(configEntry, moduleVersion);
            }
            activeStore.saveRecord(baseTable, configEntry);
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Read counterpart of storeValue, using the same table version; a value written by storeValue
     * with protect equal to this unpack flag reads back, for example setDeviceId and getDeviceId
     * on the registration table.
     */
    private byte[] readValue(StoreSchema.TableName tableName, StorageKey key,
                             boolean unpack) throws StorageException {
        return readBytes(tableName, key, unpack, activeTables.tableVersion(tableName));
    }

    /**
     * The table name always comes from alternateTables, whichever schema is active, while the
     * lookup goes to the current activeStore.
     */
    public boolean hasSdkConfig() throws StorageException {
        try {
            String baseTable = alternateTables.tableName(StoreSchema.TableName.TABLE_SDK_CONFIG);
            return activeStore.hasTable(baseTable);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads an encrypted int from the SDK config table using the key's certificateSize as module
     * version, the same version putIntSdkValue writes with.
     */
    public int getIntValue(StorageKey key) throws StorageException {
        try {
            int certType = activeTables.certificateSize(key);
            // With encrypted false no decryption happens and the raw payload is decoded directly.
            byte[] value = readBytes(StoreSchema.TableName.TABLE_SDK_CONFIG, key, encrypted, certType);
            return ValueCodec.decodeInt(value);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Drops the six non-message tables from activeStore and the message table from activeLcStore.
     * Each drop has its own try so one failure does not stop the rest; failures are swallowed and
     * the caller gets no signal of which drops happened.
     */
    public void clearAll() {
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_SDK_CONFIG);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_REGISTRATION);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_FILES);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_BLE_CONFIG);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_DEVICE_INFO);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_CERT_DATA);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            // The message table lives in the separate message store, so it is dropped there.
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            activeLcStore.dropTable(baseTable);
        } catch (Exception e) {

        }
    }

    /**
     * Stores the int in the BLE config table, encrypted when encryption is on; getRssi reads it
     * back with the same table and flag.
     */
    public void setRssi(int value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeInt(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kRSSI, rawValue);
            storeValue(StoreSchema.TableName.TABLE_BLE_CONFIG, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Deletes all rows but keeps the table, and always in activeStore, so it does not empty the
     * message table; clearTableData is the message-store counterpart.
     */
    public void clearTable(StoreSchema.TableName tableName) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            activeStore.deleteAllRecords(baseTable);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Unencrypted int in the SDK config table; getIntFromStorage reads it back, also with unpack
     * false.
     */
    public void putSdkInt(StorageKey key, int value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeInt(value);
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, rawValue);
            storeValue(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encrypts the string under the key's certificateStatus version rather than the table version;
     * getIntString reads with that same version. getIntValue passes certificateSize instead, so it
     * is not the reader for this value.
     */
    public void putSdkIntFromString(StorageKey key, String value) throws StorageException {
        try {
            int certType = activeTables.certificateStatus(key);
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, rawValue);
            storeValueWithOffset(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, encrypted, certType);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Raw bytes, unencrypted, in the SDK config table; getBytes, getBytesSafe and getBytesDefault
     * all read them back without unpacking.
     */
    public void putSdkBytes(StorageKey key, byte[] value) throws StorageException {
        try {
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, value);
            storeValue(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded string, encrypted when encryption is on, in the registration table; getDeviceId
     * reads it back.
     */
    public void setDeviceId(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kDeviceId, rawValue);
            storeValue(StoreSchema.TableName.TABLE_REGISTRATION, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Writes two separate entries, BLE then HCE, into device info. There is no transaction here,
     * so if the second write fails the first stays saved.
     */
    public void setCapabilities(RfInterfaces rfInterfaces) throws StorageException {
        try {
            boolean ble = rfInterfaces.isBle();
            boolean hce = rfInterfaces.isHce();
            byte[] value = ValueCodec.encodeBoolean(ble);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kBleSupported, value);
            // Both entries share the table and therefore the table version used for encryption.
            StoreSchema.TableName targetTable = StoreSchema.TableName.TABLE_DEVICE_INFO;
            storeValue(targetTable, configEntry, encrypted);
            byte[] hceValue = ValueCodec.encodeBoolean(hce);
            configEntry = activeTables.createCertificateRecord(StorageKey.kHceSupported, hceValue);
            storeValue(targetTable, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Stores the category's numeric value, encrypted, in device info;
     * getDeviceInfoSecurityCategory maps it back with fromValue. The current category is kept
     * apart, unencrypted, in SDK config.
     */
    public void setDeviceInfoSecurityCategory(SecurityCategory securityCategory)
                                                                throws StorageException {
        try {
            byte[] value = ValueCodec.encodeInt(securityCategory.getValue());
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kDeviceInfoSecurityCategory, value);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Converts the file into a record through the schema and writes it encrypted inside a
     * transaction on activeStore.
     */
    public void saveFile(SdkFile sdkFile) throws StorageException {
        try {
            // The transaction begins before the record is built, so a conversion failure also
            // reaches the endTransaction below.
            activeStore.beginTransaction();
            Record record = activeTables.openSession(sdkFile);
            storeFile(StoreSchema.TableName.TABLE_FILES, record, encrypted);
            activeStore.commitTransaction();
        } catch (Exception e) {
            // endTransaction errors are ignored so the caller sees the original cause.
            try {
                activeStore.endTransaction();
            } catch (DatabaseException ignored) {}
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Switches the three active fields together: true selects the SqliteRecordStore pair with
     * alternateTables, false the SqliteStorage pair with defaultTables. The stores must already
     * exist, so this only makes sense after init; it also changes how readBytes finds records and
     * how saveFileContent removes files.
     */
    public void setUseSecondary(boolean value) {
        useSecondary = value;
        if (useSecondary) {
            activeStore = primaryStore;
            activeLcStore = primaryLcStore;
            activeTables = alternateTables;
        } else {
            activeStore = secondaryStore;
            activeLcStore = secondaryLcStore;
            activeTables = defaultTables;
        }
    }

    /**
     * Answered by the schema alone through certificate(key), without touching any store.
     */
    public String getString(StorageKey key) throws StorageException {
        try {
            return activeTables.certificate(key);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Same pattern as clearAll but limited to files, registration and messages; device info, BLE
     * config, cert data and SDK config are kept. Failures are swallowed one table at a time.
     */
    public void clearFilesAndRegistration(){
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_FILES);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_REGISTRATION);
            activeStore.dropTable(baseTable);
        } catch (Exception e) {

        }
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            activeLcStore.dropTable(baseTable);
        } catch (Exception e) {

        }
    }

    /**
     * Same unencrypted SDK config write as putSdkBytes, but failures are reported as GENERAL_ERROR
     * instead of INVALID_STORAGE_DATA.
     */
    public void storeSdkBytes(StorageKey key, byte[] value) throws StorageException {
        try {
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, value);
            storeValue(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded string, encrypted when encryption is on, in the registration table;
     * getMobileInstanceId reads it back.
     */
    public void setMobileInstanceId(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kMobileInstanceId, rawValue);
            storeValue(StoreSchema.TableName.TABLE_REGISTRATION, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * TABLE_LC_MESSAGES is the only name routed to the message store; every other table is looked
     * up in activeStore.
     */
    public boolean hasTable(StoreSchema.TableName tableName) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            return tableName == StoreSchema.TableName.TABLE_LC_MESSAGES
                    ? activeLcStore.hasTable(baseTable)
                    : activeStore.hasTable(baseTable);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Creates the table in the store that hasTable checks for it.
     */
    public void createTable(StoreSchema.TableName tableName) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            if (tableName == StoreSchema.TableName.TABLE_LC_MESSAGES) {
                activeLcStore.createTable(baseTable);
            } else {
                activeStore.createTable(baseTable);
            }
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Unprotected in the SDK config table, where getBytesDefault reads it back.
     */
    public void putTableSecret(StorageKey key, byte[] value) throws StorageException {
        // Delegates entirely, so it shares putSdkBytes's INVALID_STORAGE_DATA error status.
        putSdkBytes(key, value);
    }

    /**
     * Like getString, answered by the schema alone, here through certificateAlias.
     */
    public String getStringValue(StorageKey key) throws StorageException {
        try {
            return activeTables.certificateAlias(key);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Commits the transaction open on activeStore; clearSdkFiles begins one and discardChanges is
     * the call that ends it instead.
     */
    public void flushFiles() throws StorageException {
        try {
            activeStore.commitTransaction();
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded string, encrypted when encryption is on, in device info; getPhoneModel reads it
     * back.
     */
    public void setPhoneModel(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kPhoneModel, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads the flagged rows of the message table, decrypts each, parses it as UTF-8 JSON and
     * passes it through MessageConverter.sanitizeMessage. A row that fails to decrypt or parse is
     * skipped silently, so the array can hold fewer entries than the flagged rows; only a failure
     * fetching the rows aborts the whole call.
     */
    public JSONArray loadLcMessages() throws StorageException {
        JSONArray jsonArray = new JSONArray();
        try {
            String baseTable = this.activeTables
                    .tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            List<IndexedRecord> records = activeLcStore.getFlaggedRecords(baseTable);
            for (IndexedRecord indexedRecord : records) {
                try {
                    // Module version 7 is the one saveLcMessage encrypts with; the two must stay
                    // equal.
                    byte[] b = unpack(indexedRecord, 7);
                    JSONObject jsonObject = new JSONObject(new String(b, "UTF-8"));
                    jsonObject = MessageConverter.sanitizeMessage(jsonObject);
                    jsonArray.put(jsonObject);
                } catch (Exception ignored) {}
            }
        } catch (DatabaseException e) {
            // A database status from fetching the rows is passed on unchanged.
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
        return jsonArray;
    }

    /**
     * Encoded string, encrypted when encryption is on, in device info; getOsVersion reads it back.
     */
    public void setOsVersion(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kOsVersion, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Unencrypted SDK config read; unlike getBytesSafe and getBytesDefault it lets readBytes's
     * StorageException through without rewrapping.
     */
    public byte[] getBytes(StorageKey key) throws StorageException {
        return readValue(StoreSchema.TableName.TABLE_SDK_CONFIG, key, false);
    }

    /**
     * Returns the int that removeFlagged reports for the message table; the number comes from that
     * store call, not from counting here.
     */
    public int countLcMessages() throws StorageException {
        try {
            String baseTable = activeTables
                    .tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            return activeLcStore.removeFlagged(baseTable);
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Decrypts each file record, decodes it to a JSON header string and builds an SdkFile from the
     * record's id, name and header. A record that fails at any step is skipped without notice, so
     * the list can be shorter than the table.
     */
    public ArrayList<SdkFile> loadFiles() throws StorageException {
        ArrayList<SdkFile> sdkFiles = new ArrayList<>();
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_FILES);
            for (Record record : activeStore.getRecords(baseTable)) {
                try {
                    // Module version 3 is fixed here rather than taken from the schema.
                    byte[] b = unpack(record, 3);
                    String headerString = ValueCodec.decodeString(b);
                    JSONObject header = new JSONObject(headerString);
                    SdkFile sdkFile = SdkFile.fromJson(record.getId(), record.getName(), header);
                    sdkFiles.add(sdkFile);
                } catch (Exception ignored) {}
            }
        } catch (DatabaseException e) {
            // A database status from listing the records is passed on unchanged.
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
        return sdkFiles;
    }

    /**
     * Ends the transaction open on activeStore, the alternative to flushFiles.
     */
    public void discardChanges() throws StorageException {
        try {
            activeStore.endTransaction();
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded string, encrypted when encryption is on, in device info; getPhoneVendor reads it
     * back.
     */
    public void setPhoneVendor(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kPhoneVendor, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Only calls enableAutoVacuum on the message store; no rows are written by this method.
     */
    public void flushLcMessages() throws StorageException {
        try {
            activeLcStore.enableAutoVacuum();
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Same read as getBytes, but every failure, including a database status, is rewrapped as
     * INVALID_STORAGE_DATA with the cause kept.
     */
    public byte[] getBytesSafe(StorageKey key) throws StorageException {
        try {
            return readValue(StoreSchema.TableName.TABLE_SDK_CONFIG, key, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    // Counts the leading entries whose summed sizes stay within softLimit and passes that count to the store.
    public int countLcMessagesUpTo(int softLimit) throws StorageException {
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            // Sizes are taken in the store's order, and summing stops at the first entry that
            // would cross the limit even if later, smaller ones would still fit.
            List<Integer> versions = activeLcStore.getVersions(baseTable);
            // The sum is a long, and each Integer is widened to long in the comparison, so adding
            // many large sizes cannot overflow int.
            long total = 0;
            int index = 0;
            for (Integer version : versions) {
                // Example with sizes 40, 50, 30 and softLimit 100: 40 fits (total 40), 50 fits
                // (total 90), then 90 + 30 = 120 exceeds 100, so index is 2 and flagOldestRecords
                // is asked for 2.
                if (version + total > softLimit) {
                    break;
                }
                total += version;
                index++;
            }
            // When nothing fits, as with an empty list or a first size above the limit, the store
            // is not called and 0 is returned.
            return index > 0
                    ? activeLcStore.flagOldestRecords(baseTable, index)
                    : 0;
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Unencrypted counterpart of getIntValue; reads what putSdkInt writes.
     */
    public int getIntFromStorage(StorageKey key) throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_SDK_CONFIG, key, false);
            return ValueCodec.decodeInt(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setCertData writes: same table, caller key and encryption flag, decoded as a
     * string.
     */
    public String getCertData(StorageKey key) throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_CERT_DATA, key, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Priority.valueOf needs the stored string to equal a constant name exactly; any other string
     * throws and is reported as INVALID_STORAGE_DATA.
     */
    public Priority getBlePowerLevel() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_BLE_CONFIG, StorageKey.kBlePowerLevel, encrypted);
            return Priority.valueOf(ValueCodec.decodeString(data));
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Only begins a transaction on activeStore; the caller must later call flushFiles to commit it
     * or discardChanges to end it.
     */
    public void clearSdkFiles() throws StorageException {
        try {
            activeStore.beginTransaction();
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    public void setPushToken(String value) throws StorageException {
        try {
            // null is stored as an empty string, so the encoder always gets a non-null value.
            String str = value == null ? "" : value;
            byte[] rawValue = ValueCodec.encodeString(str);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kPushToken, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Stored as an encoded long in the registration table; getMobileAppId decodes it with
     * decodeLong.
     */
    public void setMobileAppId(long value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeLong(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kMobileAppId, rawValue);
            storeValue(StoreSchema.TableName.TABLE_REGISTRATION, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what putSdkIntFromString writes: the same key-specific certificateStatus version and
     * encryption flag, decoded as a string.
     */
    public String getIntString(StorageKey key) throws StorageException {
        try {
            int certType = activeTables.certificateStatus(key);
            byte[] value = readBytes(StoreSchema.TableName.TABLE_SDK_CONFIG, key, encrypted, certType);
            return ValueCodec.decodeString(value);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Empties the named table in the message store, whatever name is passed; clearTable is the
     * SDK-store counterpart.
     */
    public void clearTableData(StoreSchema.TableName tableName) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            activeLcStore.deleteAllRecords(baseTable);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads the unencrypted current category that setCurrentSecurityCategory writes, mapping the
     * int back through fromValue.
     */
    public SecurityCategory getSecurityCategory() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_SDK_CONFIG, StorageKey.kCurrentSecurityCategory, false);
            return SecurityCategory.fromValue(ValueCodec.decodeInt(data));
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded string, encrypted when encryption is on, in device info; getSdkVersion reads it
     * back.
     */
    public void setSdkVersion(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kSdkVersion, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Row count of the message table, taken from the store's countRecords.
     */
    public int countLcMessagesTotal() throws StorageException {
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            return activeLcStore.countRecords(baseTable);
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Same read as getBytes, with every failure rewrapped as GENERAL_ERROR.
     */
    public byte[] getBytesDefault(StorageKey key) throws StorageException {
        try {
            return readValue(StoreSchema.TableName.TABLE_SDK_CONFIG, key, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Passes the resolved table name with value and code to createIndex on the message store;
     * nothing is encoded or encrypted here, unlike saveLcMessage.
     */
    public void putLcMessage(StoreSchema.TableName tableName, String value,
                             String code) throws StorageException {
        try {
            String baseTable = activeTables.tableName(tableName);
            activeLcStore.createIndex(baseTable, value, code);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setDeviceId writes, with the same table and encryption flag.
     */
    public String getDeviceId() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_REGISTRATION, StorageKey.kDeviceId, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encrypts the int under the key's certificateSize version; getIntValue reads with that same
     * version.
     */
    public void putIntSdkValue(StorageKey key, int value) throws StorageException {
        try {
            int certType = activeTables.certificateSize(key);
            byte[] rawValue = ValueCodec.encodeInt(value);
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, rawValue);
            storeValueWithOffset(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, encrypted, certType);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setDeviceInfoSecurityCategory writes and maps the int back through fromValue.
     */
    public SecurityCategory getDeviceInfoSecurityCategory() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kDeviceInfoSecurityCategory, encrypted);
            return SecurityCategory.fromValue(ValueCodec.decodeInt(data));
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * The key is chosen by the caller, unlike the fixed-key setters, and the value goes into the
     * cert data table, encrypted when encryption is on.
     */
    public void setCertData(StorageKey key, String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, rawValue);
            storeValue(StoreSchema.TableName.TABLE_CERT_DATA, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads the boolean setRegistered writes to the registration table.
     */
    public boolean isRegistered() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_REGISTRATION, StorageKey.kIsRegistered, encrypted);
            return ValueCodec.decodeBoolean(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Same unencrypted SDK config write as putSdkBytes, with the same error status.
     */
    public void putSdkBytesValue(StorageKey key, byte[] value) throws StorageException {
        try {
            ConfigEntry configEntry = activeTables.createCertificateRecord(key, value);
            storeValue(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setMobileAppId writes and decodes it as a long.
     */
    public long getMobileAppId() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_REGISTRATION, StorageKey.kMobileAppId, encrypted);
            return ValueCodec.decodeLong(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded string, encrypted when encryption is on, in BLE config under kBleRole.
     */
    public void setBleRole(String value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kBleRole, rawValue);
            storeValue(StoreSchema.TableName.TABLE_BLE_CONFIG, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setMobileInstanceId writes, with the same table and encryption flag.
     */
    public String getMobileInstanceId() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_REGISTRATION, StorageKey.kMobileInstanceId, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Same two-write pattern as setCapabilities, but into the registration table under the
     * registered keys, so supported and registered interfaces are stored apart.
     */
    public void setRegistrationCapabilities(RfInterfaces rfInterfaces) throws StorageException {
        try {
            boolean ble = rfInterfaces.isBle();
            boolean hce = rfInterfaces.isHce();
            byte[] value = ValueCodec.encodeBoolean(ble);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kBleRegistered, value);
            StoreSchema.TableName targetTable = StoreSchema.TableName.TABLE_REGISTRATION;
            storeValue(targetTable, configEntry, encrypted);
            byte[] hceValue = ValueCodec.encodeBoolean(hce);
            configEntry = activeTables.createCertificateRecord(StorageKey.kHceRegistered, hceValue);
            storeValue(targetTable, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setOsType writes and maps the int back through fromValue.
     */
    public OsType getOsType() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kOsType, encrypted);
            return OsType.fromValue(ValueCodec.decodeInt(data));
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Stored unencrypted in SDK config, unlike the device-info category, which is encrypted.
     */
    public void setCurrentSecurityCategory(SecurityCategory securityCategory)
                                                                throws StorageException {
        try {
            byte[] value = ValueCodec.encodeInt(securityCategory.getValue());
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kCurrentSecurityCategory, value);
            storeValue(StoreSchema.TableName.TABLE_SDK_CONFIG, configEntry, false);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setPhoneModel writes, with the same table and encryption flag.
     */
    public String getPhoneModel() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kPhoneModel, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * The label string, not the enum's numeric value, is what gets stored; getBlePowerLevel parses
     * it back with valueOf.
     */
    public void setBlePowerLevel(Priority value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeString(value.getLabel());
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kBlePowerLevel, rawValue);
            storeValue(StoreSchema.TableName.TABLE_BLE_CONFIG, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setOsVersion writes, with the same table and encryption flag.
     */
    public String getOsVersion() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kOsVersion, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Removes or retires the file record depending on useSecondary: with it, deleteRecord by
     * display id; without it, setExpiry by local id. The two branches key the row by different
     * ids, so the id for the active mode must be set on sdkFile.
     */
    public void saveFileContent(SdkFile sdkFile) throws StorageException {
        try {
            String baseTable = activeTables.tableName(StoreSchema.TableName.TABLE_FILES);
            if (useSecondary) {
                activeStore.deleteRecord(baseTable, sdkFile.getDisplayId());
            } else {
                activeStore.setExpiry(baseTable, sdkFile.getLocalId());
            }
        } catch (DatabaseException e) {
            throw new StorageException(e.getStatus());
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setPhoneVendor writes, with the same table and encryption flag.
     */
    public String getPhoneVendor() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kPhoneVendor, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Builds an indexed record from the message through the schema, encrypts it with module
     * version 7 and inserts it inside a transaction on the message store. protect is called
     * without the encrypted flag here, but protect itself still skips the cipher when encryption
     * is off.
     */
    public void saveLcMessage(LcMessage lcMessage) throws StorageException {
        try {
            String baseTable = activeTables
                    .tableName(StoreSchema.TableName.TABLE_LC_MESSAGES);
            activeLcStore.beginTransaction();
            IndexedRecord indexedRecord = activeTables.openConnection(lcMessage);
            protect(indexedRecord, 7);
            activeLcStore.insertIndexedRecord(baseTable, indexedRecord);
            activeLcStore.commitTransaction();
        } catch (Exception e) {
            // endTransaction errors are ignored so the caller sees the original failure as
            // GENERAL_ERROR.
            try {
                activeLcStore.endTransaction();
            } catch (DatabaseException ignored) {}

            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setPushToken writes from device info.
     */
    public String getPushToken() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kPushToken, encrypted);
            // A null read becomes an empty string, matching setPushToken's handling of a null
            // token.
            return data == null ? "" : ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Stores the type's numeric value, encrypted when encryption is on, in device info; getOsType
     * reads it back.
     */
    public void setOsType(OsType value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeInt(value.getValue());
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kOsType, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setPushType writes and maps the int back through fromValue.
     */
    public PushTokenType getPushType() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kPushType, encrypted);
            return PushTokenType.fromValue(ValueCodec.decodeInt(data));
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Stores the token type's numeric value, encrypted when encryption is on, in device info.
     */
    public void setPushType(PushTokenType value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeInt(value.getValue());
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kPushType, rawValue);
            storeValue(StoreSchema.TableName.TABLE_DEVICE_INFO, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads what setRssi writes from BLE config and decodes it as an int.
     */
    public int getRssi() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_BLE_CONFIG, StorageKey.kRSSI, encrypted);
            return ValueCodec.decodeInt(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Stores the cipher and at once lets the active schema migrate with it over the active record
     * and message stores. It must run after init, since activeTables and the stores are null
     * before that, and migration covers only the schema active at the time of the call.
     */
    public void attachCipher(KeyStore2 cipher) {
        this.cipher = cipher;
        activeTables.onMigrate(cipher, activeStore, activeLcStore);
    }

    /**
     * Reads what setSdkVersion writes, with the same table and encryption flag.
     */
    public String getSdkVersion() throws StorageException {
        try {
            byte[] data = readValue(StoreSchema.TableName.TABLE_DEVICE_INFO, StorageKey.kSdkVersion, encrypted);
            return ValueCodec.decodeString(data);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Encoded boolean, encrypted when encryption is on, in the registration table; isRegistered
     * reads it back.
     */
    public void setRegistered(boolean value) throws StorageException {
        try {
            byte[] rawValue = ValueCodec.encodeBoolean(value);
            ConfigEntry configEntry = activeTables
                    .createCertificateRecord(StorageKey.kIsRegistered, rawValue);
            storeValue(StoreSchema.TableName.TABLE_REGISTRATION, configEntry, encrypted);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /** The interfaces setRegistrationCapabilities stored, read as getCapabilities reads its own. */
    public RfInterfaces getRegistrationCapabilities() throws StorageException {
        try {
            StoreSchema.TableName targetTable = StoreSchema.TableName.TABLE_REGISTRATION;
            // Either read failing aborts the whole call; no default value is substituted.
            boolean ble = ValueCodec.decodeBoolean(readValue(targetTable, StorageKey.kBleRegistered, encrypted));
            boolean hce = ValueCodec.decodeBoolean(readValue(targetTable, StorageKey.kHceRegistered, encrypted));
            return new RfInterfaces(ble, hce);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Reads BLE then HCE from device info, each decrypted with the device info table version, and
     * rebuilds the RfInterfaces that setCapabilities split apart.
     */
    public RfInterfaces getCapabilities() throws StorageException {
        try {
            StoreSchema.TableName targetTable = StoreSchema.TableName.TABLE_DEVICE_INFO;
            byte[] value = readValue(targetTable, StorageKey.kBleSupported, encrypted);
            boolean ble = ValueCodec.decodeBoolean(value);
            byte[] hceValue = readValue(targetTable, StorageKey.kHceSupported, encrypted);
            boolean hce = ValueCodec.decodeBoolean(hceValue);
            return new RfInterfaces(ble, hce);
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.INVALID_STORAGE_DATA, "error", e);
            throw new StorageException(status);
        }
    }

    /**
     * Builds both schemas and all four stores, starts in the useSecondary false configuration and
     * opens the databases. Each SDK-database store gets primaryLock and each message store gets
     * secondaryLock, so the two implementations over one database share a lock.
     */
    public void init() throws StorageException {
        try {
            defaultTables = new StorageFormatV24();
            alternateTables = new StorageFormatV23();
            // This matches what setUseSecondary(false) selects, without touching useSecondary,
            // which keeps its default false.
            activeTables = defaultTables;
            secondaryStore = new SqliteStorage(primaryLock);
            secondaryLcStore = new SqliteStorage(secondaryLock);
            primaryStore = new SqliteRecordStore(primaryLock);
            primaryLcStore = new SqliteRecordStore(secondaryLock);
            activeStore = secondaryStore;
            activeLcStore = secondaryLcStore;
            // openDatabases names its files from activeTables, so it must run after activeTables
            // is set above.
            openDatabases();
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "error", e);
            throw new StorageException(status);

        }

    }
}
