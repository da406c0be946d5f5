/*
 * Supplies the older storage format's names. Tables and config values are addressed by string
 * labels, records carry no IV, and no MAC is added or checked. PluginStore selects it when opened
 * in legacy mode, and upgradeLegacyFormat also builds one to find the old files table it migrates.
 */
package plugin.store;

import crypto.CipherEngine;
import app.cardstore.PlainRecord;
import app.cardstore.ProtectedRecord;
import app.store.RecordStore;
import sdk.model.FileId;
import sdk.model.FileInfo;

/**
 * Names of the legacy storage format: ROURI (config), XUVNB (files)
 */
class LegacyStorageNames extends StorageNames {
    /**
     * Nothing to keep, because no method here uses a cipher or store.
     */
    void attachCipher(CipherEngine cipher, RecordStore filesIndex) {
    }

    String getTableName(TableKind kind) throws PluginStoreException {
        switch (kind) {
            case TABLE_PLUGIN_CONFIG: return "ROURI";
            case TABLE_PLUGIN_FILES: return "XUVNB";
            default: throw new PluginStoreException("ID not found");
        }
    }

    int getTableId(TableKind kind) {
        switch (kind) {
            case TABLE_PLUGIN_CONFIG: return 0x0a;
            case TABLE_PLUGIN_FILES: return 0x0b;
            default: return 10000;
        }
    }

    String getKeyName(StorageKey key) throws PluginStoreException {
        switch (key) {
            case kDbConfigMagicWord: return "SIPFU";
            case kPluginFilesMagicWord: return "LTOZB";
            default: throw new PluginStoreException("ID not found");
        }
    }

    /**
     * Ten keys have labels. The two table-secret keys throw, so they can't be read or written in
     * this format.
     */
    String getKeyLabel(StorageKey key) throws PluginStoreException {
        switch (key) {
            case kDbConfigDataVersion: return "XPOVP";
            case kPluginFilesDataVersion: return "LACQJ";
            case kDbConfigMagicWord: return "YTVCU";
            case kPluginFilesMagicWord: return "YFYVS";
            case kDbConfigIv: return "PGDEI";
            case kDbConfigKey: return "DBVTH";
            case kDbConfigKeyVersion: return "LHBLY";
            case kPluginFilesIv: return "UADKL";
            case kPluginFilesKey: return "ONANV";
            case kPluginFilesKeyVersion: return "FIJPS";
            default: throw new PluginStoreException("ID not found");
        }
    }

    /**
     * Always throws, so PluginStore reads legacy values by label through getKeyLabel.
     */
    int getKeyId(StorageKey key) throws PluginStoreException {
        throw new PluginStoreException(" Not implemented in V2.3");
    }

    int getVersionId(StorageKey key) {
        switch (key) {
            case kDbConfigDataVersion: return 0x0a;
            case kPluginFilesDataVersion: return 0x0b;
            default: return 10000;
        }
    }

    int getMagicId(StorageKey key) {
        switch (key) {
            case kDbConfigMagicWord: return 0x0a;
            case kPluginFilesMagicWord: return 0x0b;
            default: return 10000;
        }
    }

    /**
     * Built without an IV, unlike the current format.
     */
    ProtectedRecord createFileRecord(long index, FileId id, FileId profileId, byte[] payload) throws PluginStoreException {
        return new ProtectedRecord(index, id, profileId, payload);
    }

    /**
     * Keyed by label rather than by numeric id.
     */
    PlainRecord createValueRecord(StorageKey key, byte[] value) throws PluginStoreException {
        String keyName = getKeyLabel(key);
        return new PlainRecord(keyName, value);
    }

    /**
     * No row id is requested; a record built here starts with row 0.
     */
    ProtectedRecord createRecord(FileId pluginId, FileId id, byte[] payload) throws PluginStoreException {
        return new ProtectedRecord(0L,pluginId, id, payload);
    }
    /**
     * Both this and verifyRecord are no-ops, so with encryption on, only the cipher's own encrypt
     * and decrypt touch legacy records.
     */
    void encryptRecord(FileInfo id) throws PluginStoreException {
    }

    void verifyRecord(FileInfo id) throws PluginStoreException {
    }

}
