/*
 * Storage layout that encodes files and messages with ValueCodec and gives each a numeric id from
 * a record store and a fresh value from the key store's generateIv. It also appends or checks a
 * computeMac result on file payloads. onMigrate supplies the key store and both record stores and
 * must run before any method that builds records or MACs. Until then those fields are null, and
 * each such call ends in a GENERAL_ERROR StorageException. Config entries are numbered by
 * certificateVersion, while certificateHash always throws. Five tables share one name, and the
 * table-version, size and status lookups agree per table.
 */
package app.secure.storage;

import java.util.Arrays;

import app.database.RecordStore;
import app.storage.ConfigEntry;
import app.storage.IndexedRecord;
import app.storage.Record;
import app.storage.ValueCodec;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;
import lc.sdk.model.LcMessage;
import lc.sdk.model.SdkFile;
import crypto.KeyStore2;
import sdk.model.FileInfo;

final class StorageFormatV24 extends StoreSchema {

    /**
     * Name that tableName returns for the SDK config, registration, BLE config, device info and
     * cert data tables alike.
     */
    private static String primaryTableName = "AFSPV";
    /**
     * Returned by tableName for TABLE_FILES; openSession also counts rows under this name in
     * primaryStore to get a file's local id.
     */
    private static String filesTableName = "NRIVT";
    /**
     * Returned for TABLE_LC_MESSAGES; its size in secondaryStore becomes the next message id in
     * openConnection.
     */
    private static String messagesTableName = "WZBXN";

    /**
     * The two stores are set only by onMigrate. primaryStore serves file ids and secondaryStore
     * serves message ids.
     */
    private RecordStore primaryStore = null;
    private RecordStore secondaryStore = null;
    /**
     * Source of every IV and MAC in this class; null until onMigrate runs.
     */
    private KeyStore2 cipher = null;

    /**
     * Wraps generateIv so that a key-store failure, or a null cipher, surfaces as GENERAL_ERROR
     * with its cause. The bytes become the key field of file and message records.
     */
    private byte[] loadCipherKey() throws StorageException {
        try {
            return cipher.generateIv();
        } catch (Exception e) {
            throw new StorageException(
                    SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e),
                    e);
        }
    }

    /**
     * Serializes the file, takes its local id from countWithOptions on the files table and draws a
     * new IV. It then picks the record type and display id from whichever identifier the file
     * carries.
     */
    @Override
    Record openSession(final SdkFile file) throws StorageException {
        try {
            // The JSON is encoded before setLocalId runs, so the stored value describes the file
            // as passed in, before the id below is assigned.
            final byte[] value = ValueCodec.encodeString(SdkFile.toJson(file).toString());
            // The count becomes the id: with a count of 4, the new file gets local id 4, both in
            // the record and on the file object.
            final long localId = primaryStore.countWithOptions(filesTableName, file);
            final byte[] key = loadCipherKey();

            file.setLocalId(localId);

            final String type;
            final String displayId;
            // A file identifier takes precedence and gives type FILE with its name. Only without
            // one does the definition identifier's key become the display id, with type DEF.
            if (file.hasFileIdentifier()) {
                type = "FILE";
                displayId = file.getFileIdentifier().getName();
            } else {
                type = "DEF";
                displayId = file.getFileDefinitionIdentifier().getKey();
            }

            return new Record(localId, value, type, displayId, key);
        } catch (final Exception e) {
            // Any failure, including a null store before onMigrate, is rewrapped as GENERAL_ERROR
            // with the cause kept.
            throw new StorageException(
                    SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e),
                    e);
        }
    }

    /**
     * The id is the messages table's current size in secondaryStore, so with 10 stored messages
     * the new one gets id 10. The size is the byte length of the encoded JSON, and the key is a
     * fresh IV.
     */
    @Override
    IndexedRecord openConnection(final LcMessage message) throws StorageException {
        try {
            final byte[] value = ValueCodec.encodeString(LcMessage.toJson(message).toString());
            final long size = value.length;
            final long id = secondaryStore.getTableSize(messagesTableName);
            final byte[] key = loadCipherKey();
            return new IndexedRecord(id, size, value, key);
        } catch (final Exception e) {
            throw new StorageException(
                    SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e),
                    e);
        }
    }

    /**
     * Numbers the entry with certificateVersion and attaches a new IV. The StorageException that
     * certificateVersion throws for an unlisted key is caught by the generic catch, so it is
     * rewrapped as GENERAL_ERROR rather than passed through.
     */
    @Override
    ConfigEntry createCertificateRecord(final StorageKey key, final byte[] payload) throws StorageException {
        try {
            final int version = certificateVersion(key);
            final byte[] cipherKey = cipher.generateIv();
            return new ConfigEntry(version, payload, cipherKey);
        } catch (final Exception e) {
            throw new StorageException(
                    SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e),
                    e);
        }
    }

    /**
     * Only TABLE_FILES and TABLE_LC_MESSAGES get names of their own; the other five listed tables
     * all resolve to primaryTableName.
     */
    @Override
    String tableName(final TableName table) throws StorageException {
        switch (table) {
            case TABLE_SDK_CONFIG:
                return primaryTableName;
            case TABLE_REGISTRATION:
                return primaryTableName;
            case TABLE_FILES:
                return filesTableName;
            case TABLE_BLE_CONFIG:
                return primaryTableName;
            case TABLE_DEVICE_INFO:
                return primaryTableName;
            case TABLE_CERT_DATA:
                return primaryTableName;
            case TABLE_LC_MESSAGES:
                return messagesTableName;
        }

        // Unlisted TableName constants throw GENERAL_ERROR here; a null table throws
        // NullPointerException from the switch first.
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "table not found"));
    }

    /**
     * Reads the nonce, computes its MAC with the key store and stores the nonce followed by the
     * MAC as the payload. For example, a 16-byte nonce and a 32-byte MAC give a 48-byte payload,
     * with the MAC at offsets 16 to 47.
     */
    @Override
    void purge(final FileInfo fileInfo) throws StorageException {
        try {
            // Appends the MAC of the payload to the payload
            final byte[] payload = fileInfo.getNonce();
            final byte[] hmac = cipher.computeMac(payload);
            // The array holds nonce and MAC back to back, so the second copy starts exactly at
            // payload.length.
            final byte[] data = new byte[payload.length + hmac.length];
            System.arraycopy(payload, 0, data, 0, payload.length);
            System.arraycopy(hmac, 0, data, payload.length, hmac.length);
            fileInfo.setPayload(data);
        } catch (final Exception e) {
            // Unlike the record builders, the status here comes from createError, so the cause
            // travels only on the exception.
            throw new StorageException(
                    SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error"),
                    e);
        }
    }

    /**
     * Must run before any method that uses cipher or the stores. It only stores the three
     * references, and calling it again replaces them.
     */
    @Override
    void onMigrate(final KeyStore2 keyStore, final RecordStore primaryStore, final RecordStore secondaryStore) {
        this.cipher = keyStore;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
    }

    /**
     * Returns 3 for files, 7 for messages and 1 for each table that shares primaryTableName.
     * certificateSize and certificateStatus give the same number for each table's Version and
     * MagicWord keys.
     */
    @Override
    int tableVersion(final TableName table) {
        switch (table) {
            case TABLE_SDK_CONFIG:
                return 1;
            case TABLE_REGISTRATION:
                return 1;
            case TABLE_FILES:
                return 3;
            case TABLE_BLE_CONFIG:
                return 1;
            case TABLE_DEVICE_INFO:
                return 1;
            case TABLE_CERT_DATA:
                return 1;
            case TABLE_LC_MESSAGES:
                return 7;
        }
        // Unknown table
        return 10000;
    }

    /**
     * Only the config, file and message MagicWord keys have aliases, the same strings
     * StorageFormatV23 returns for them. The registration, BLE config, device info and cert
     * MagicWord keys throw, as does every other key.
     */
    @Override
    String certificateAlias(final StorageKey key) throws StorageException {
        switch (key) {
            case kSdkConfigDataMagicWord:
                return "WMJYL";
            case kFileDataMagicWord:
                return "HHPHM";
            case kLcMessageDataMagicWord:
                return "FJEAI";
        }
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "error"));
    }

    /**
     * Checks data laid out as purge writes it when the MAC is 32 bytes. The last 32 bytes of the
     * nonce are taken as the MAC, the MAC over the bytes before them is recomputed, and only on a
     * match do those bytes become the payload. For example, 48 bytes split into a 16-byte payload
     * and a 32-byte MAC.
     */
    @Override
    void handleFailure(final FileInfo fileInfo) throws StorageException {
        try {
            // Verifies and strips the trailing 32-byte MAC
            final byte[] decrypted = fileInfo.getNonce();
            final byte[] hmac = new byte[32];
            // Input shorter than 32 bytes gives a negative array size here, which the generic
            // catch turns into GENERAL_ERROR rather than INVALID_STORAGE_DATA.
            final byte[] payload = new byte[decrypted.length - 32];
            System.arraycopy(decrypted, 0, payload, 0, decrypted.length - 32);
            System.arraycopy(decrypted, payload.length, hmac, 0, 32);
            final byte[] expected = cipher.computeMac(payload);
            // On a mismatch, setPayload is never reached, so the file info keeps its old payload
            // and the caller gets INVALID_STORAGE_DATA.
            if (!Arrays.equals(expected, hmac)) {
                throw new StorageException(
                        SdkUtils.createError(StatusCode.INVALID_STORAGE_DATA, "Error"));
            }
            fileInfo.setPayload(payload);
        } catch (final StorageException e) {
            throw e;
        } catch (final Exception e) {
            throw new StorageException(
                    SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error"),
                    e);
        }
    }

    /**
     * Per-table keys are numbered in blocks of five from 100, with Iv, Version, Key, MagicWord and
     * KeyVersion at offsets 0 to 4. The tables run in the order config, registration, files, BLE
     * config, device info, cert data, messages. For example, kFileDataKey is in the third table:
     * 100 + 2*5 + 2 = 112.
     */
    @Override
    int certificateVersion(final StorageKey key) throws StorageException {
        switch (key) {
            case kSdkConfigDataVersion:
                return 101;
            case kRegistrationDataVersion:
                return 106;
            case kFileDataVersion:
                return 111;
            case kBleConfigDataVersion:
                return 116;
            case kDeviceInfoDataVersion:
                return 121;
            case kCertDataVersion:
                return 126;
            case kLcMessageDataVersion:
                return 131;

            case kSdkConfigDataMagicWord:
                return 103;
            case kRegistrationDataMagicWord:
                return 108;
            case kFileDataMagicWord:
                return 113;
            case kBleConfigDataMagicWord:
                return 118;
            case kDeviceInfoDataMagicWord:
                return 123;
            case kCertDataMagicWord:
                return 128;
            case kLcMessageDataMagicWord:
                return 133;

            case kSdkConfigDataIv:
                return 100;
            case kRegistrationDataIv:
                return 105;
            case kFileDataIv:
                return 110;
            case kBleConfigDataIv:
                return 115;
            case kDeviceInfoDataIv:
                return 120;
            case kCertDataIv:
                return 125;
            case kLcMessageDataIv:
                return 130;

            case kSdkConfigDataKey:
                return 102;
            case kRegistrationDataKey:
                return 107;
            case kFileDataKey:
                return 112;
            case kBleConfigDataKey:
                return 117;
            case kDeviceInfoDataKey:
                return 122;
            case kCertDataKey:
                return 127;
            case kLcMessageDataKey:
                return 132;

            case kSdkConfigDataKeyVersion:
                return 104;
            case kRegistrationDataKeyVersion:
                return 109;
            case kFileDataKeyVersion:
                return 114;
            case kBleConfigDataKeyVersion:
                return 119;
            case kDeviceInfoDataKeyVersion:
                return 124;
            case kCertDataKeyVersion:
                return 129;
            case kLcMessageDataKeyVersion:
                return 134;
            // Past the blocks, the security category is 135, and the table secrets run from 137 to
            // 143 in the same table order.
            case kCurrentSecurityCategory:
                return 135;
            case kSdkConfigDataTableSecret:
                return 137;
            case kRegistrationDataTableSecret:
                return 138;
            case kFileDataTableSecret:
                return 139;
            case kBleConfigDataTableSecret:
                return 140;
            case kDeviceInfoDataTableSecret:
                return 141;
            case kCertDataTableSecret:
                return 142;
            case kLcMessageDataTableSecret:
                return 143;

            // Certificate slots use 500 to 505, registration data 200 to 205, BLE settings 300 to
            // 302 and device-info fields 400 to 409. No two listed keys share a number.
            case kCertProduction:
                return 500;
            case kCertProduction_Backup_1:
                return 501;
            case kCertProduction_Backup_2:
                return 502;
            case kCertNonProduction:
                return 503;
            case kCertNonProduction_Backup_1:
                return 504;
            case kCertNonProduction_Backup_2:
                return 505;

            case kIsRegistered:
                return 200;
            case kBleRegistered:
                return 201;
            case kHceRegistered:
                return 202;
            case kMobileInstanceId:
                return 203;
            case kMobileAppId:
                return 204;
            case kDeviceId:
                return 205;

            case kBleRole:
                return 300;
            case kRSSI:
                return 301;
            case kBlePowerLevel:
                return 302;

            case kPhoneVendor:
                return 400;
            case kPhoneModel:
                return 401;
            case kOsVersion:
                return 402;
            case kSdkVersion:
                return 403;
            case kPushType:
                return 404;
            case kPushToken:
                return 405;
            case kBleSupported:
                return 406;
            case kHceSupported:
                return 407;
            case kOsType:
                return 408;
            case kDeviceInfoSecurityCategory:
                return 409;
        }
        // Keys not listed in the switch throw GENERAL_ERROR, which createCertificateRecord then
        // rewraps.
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "error"));
    }

    /**
     * Always throws in this layout; createCertificateRecord numbers entries through
     * certificateVersion instead of this string lookup.
     */
    @Override
    String certificateHash(final StorageKey key) throws StorageException {
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not implemented in V2.4"));
    }

    /**
     * Only Version keys are listed: 3 for files, 7 for messages and 1 for the five tables sharing
     * primaryTableName, matching tableVersion. Other keys get 10000.
     */
    @Override
    int certificateSize(final StorageKey key) {
        switch (key) {
            case kSdkConfigDataVersion:
                return 1;
            case kRegistrationDataVersion:
                return 1;
            case kFileDataVersion:
                return 3;
            case kBleConfigDataVersion:
                return 1;
            case kDeviceInfoDataVersion:
                return 1;
            case kCertDataVersion:
                return 1;
            case kLcMessageDataVersion:
                return 7;
        }
        // Unknown key
        return 10000;
    }

    /**
     * MagicWord keys give the same per-table numbers that certificateSize gives Version keys;
     * unlisted keys get 10000.
     */
    @Override
    int certificateStatus(final StorageKey key) {
        switch (key) {

            case kSdkConfigDataMagicWord:
                return 1;
            case kRegistrationDataMagicWord:
                return 1;
            case kFileDataMagicWord:
                return 3;
            case kBleConfigDataMagicWord:
                return 1;
            case kDeviceInfoDataMagicWord:
                return 1;
            case kCertDataMagicWord:
                return 1;
            case kLcMessageDataMagicWord:
                return 7;
        }
        // Unknown key
        return 10000;
    }
}
