/*
 * Maps the plugin store's tables and keys to fixed names and numeric ids, and builds and checks
 * records for the current storage format. PluginStore reaches it through the StorageNames
 * contract. attachCipher must run first, because nextKey, createRecord, encryptRecord and
 * verifyRecord all use the cipher or store it supplies. Config values are keyed by numeric id here
 * and label lookup is refused, so reads go through getKeyId. encryptRecord appends a MAC to a
 * record's bytes and verifyRecord checks and strips it; in PluginStore this pair brackets the
 * cipher's encryption.
 */
package plugin.store;

import crypto.CipherEngine;
import app.cardstore.PlainRecord;
import app.cardstore.ProtectedRecord;
import app.store.RecordStore;
import sdk.model.FileId;
import sdk.model.FileInfo;

import java.util.Arrays;

/**
 * Storage format with numeric key ids and checksummed records.
 */
class CurrentStorageNames extends StorageNames {
    private static String configTableName = "ZKZNF";
    private static String filesTableName = "OAJCO";
    /**
     * Both stay null until attachCipher runs. Any method that uses them before then fails with a
     * NullPointerException wrapped in PluginStoreException.
     */
    private CipherEngine cipher = null;
    private RecordStore mac = null;

    /**
     * PluginStore.setCipher passes its files-index store here, and createRecord later asks that
     * store for row ids.
     */
    @Override
    void attachCipher(CipherEngine cipher, RecordStore filesIndex) {
        this.cipher = cipher;
        this.mac = filesIndex;
    }

    @Override
    String getTableName(TableKind kind) throws PluginStoreException {
        switch (kind) {
            case TABLE_PLUGIN_CONFIG: return configTableName;
            case TABLE_PLUGIN_FILES: return filesTableName;
            default: throw new PluginStoreException("ID not found");
        }
    }

    @Override
    int getTableId(TableKind kind) {
        switch (kind) {
            case TABLE_PLUGIN_CONFIG: return 0x0a;
            case TABLE_PLUGIN_FILES: return 0x0b;
            default: return 10000;
        }
    }

    /**
     * Always throws, so PluginStore must read current-format values by numeric id rather than by
     * label.
     */
    @Override
    String getKeyLabel(StorageKey key) throws PluginStoreException {
        throw new PluginStoreException(" Not implemented in V2.4");
    }

    @Override
    String getKeyName(StorageKey key) throws PluginStoreException {
        switch (key) {
            case kDbConfigMagicWord: return "IYCAM";
            case kPluginFilesMagicWord: return "DNBKP";
            default: throw new PluginStoreException("ID not found");
        }
    }

    /**
     * Each of the twelve StorageKey constants has its own id, and together they cover 0x64 to 0x6f
     * with no repeats, so no current key reaches the default branch.
     */
    @Override
    int getKeyId(StorageKey key) throws PluginStoreException {
        switch (key) {
            case kDbConfigTableSecret: return 0x66;
            case kkPluginFilesTableSecret: return 0x67;
            case kDbConfigDataVersion: return 0x64;
            case kPluginFilesDataVersion: return 0x65;
            case kDbConfigMagicWord: return 0x6e;
            case kPluginFilesMagicWord: return 0x6f;
            case kDbConfigIv: return 0x68;
            case kDbConfigKey: return 0x69;
            case kDbConfigKeyVersion: return 0x6a;
            case kPluginFilesIv: return 0x6b;
            case kPluginFilesKey: return 0x6c;
            case kPluginFilesKeyVersion: return 0x6d;
            default: throw new PluginStoreException("ID not found");
        }
    }

    /**
     * Only the two data-version keys have ids; any other key, such as kDbConfigIv, gets 10000.
     */
    @Override
    int getVersionId(StorageKey key) {
        switch (key) {
            case kDbConfigDataVersion: return 0x0a;
            case kPluginFilesDataVersion: return 0x0b;
            default: return 10000;
        }
    }

    @Override
    int getMagicId(StorageKey key) {
        switch (key) {
            case kDbConfigMagicWord: return 0x0a;
            case kPluginFilesMagicWord: return 0x0b;
            default: return 10000;
        }
    }

    /**
     * Each record gets a fresh IV from the cipher. The constructor takes the payload before the
     * two ids.
     */
    @Override
    ProtectedRecord createFileRecord(long index, FileId id, FileId profileId, byte[] payload) throws PluginStoreException {
        try {
            byte[] nonce = nextKey();
            return new ProtectedRecord(index, payload, id, profileId, nonce);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    @Override
    PlainRecord createValueRecord(StorageKey key, byte[] value) throws PluginStoreException {
        try {
            int secretId = getKeyId(key);
            byte[] nonce = nextKey();
            return new PlainRecord(secretId, value, nonce);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    private byte[] nextKey() throws PluginStoreException {
        try {
            return cipher.generateIv();
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * The row id comes from moveRecords on the attached files-index store for the files table. The
     * record is then built as in createFileRecord, with a fresh IV.
     */
    @Override
    ProtectedRecord createRecord(FileId pluginId, FileId id, byte[] payload) throws PluginStoreException {
        try {
            long rowId;
            rowId = mac.moveRecords(filesTableName, pluginId, id);
            return createFileRecord(rowId, pluginId, id, payload);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    /**
     * Appends the cipher's MAC of the record's bytes after those bytes and stores the result as
     * the payload. With 10 bytes and a 32-byte MAC the payload is 42 bytes, which is the layout
     * verifyRecord expects.
     */
    @Override
    void encryptRecord(FileInfo id) throws PluginStoreException {
        try {
            byte[] plain = id.getNonce();
            byte[] cipherText = cipher.computeMac(plain);
            byte[] combined = new byte[plain.length + cipherText.length];
            System.arraycopy(plain, 0, combined, 0, plain.length);
            System.arraycopy(cipherText, 0, combined, plain.length, cipherText.length);
            id.setPayload(combined);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

    @Override
    void verifyRecord(FileInfo id) throws PluginStoreException {
        try {
            // The last 32 bytes hold the checksum of the data before them
            byte[] blob = id.getNonce();
            byte[] mac = new byte[32];
            // A blob shorter than 32 bytes gives a negative array size here, which surfaces as a
            // PluginStoreException.
            byte[] hash = new byte[blob.length - 32];
            System.arraycopy(blob, 0, hash, 0, blob.length - 32);
            System.arraycopy(blob, hash.length, mac, 0, 32);
            byte[] expected = cipher.computeMac(hash);
            // This exception is itself caught below and wrapped again.
            if (!Arrays.equals(expected, mac)) {
                throw new PluginStoreException("Invalid checksum");
            }
            // Only the data without its MAC is kept, so callers see what encryptRecord was given.
            id.setPayload(hash);
        } catch (Exception e) {
            throw new PluginStoreException(e);
        }
    }

}
