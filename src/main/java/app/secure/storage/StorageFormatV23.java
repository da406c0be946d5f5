/*
 * Storage layout that turns SdkFile and LcMessage objects into UTF-8 JSON records and resolves
 * each TableName and StorageKey to a fixed short string or small integer. The class has no fields
 * of its own, and every lookup is a plain switch over the enum, so calls can come in any order.
 * Tables or keys a switch does not list make the string lookups throw a GENERAL_ERROR
 * StorageException, while the size, status and table-version lookups return 10000 instead. Config
 * entries are named by the certificateHash string, and the numeric certificateVersion lookup
 * always throws. For each table, tableVersion, certificateSize of that table's Version key and
 * certificateStatus of its MagicWord key return the same number.
 */
package app.secure.storage;

import app.storage.ConfigEntry;
import app.storage.IndexedRecord;
import app.storage.Record;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;
import lc.sdk.model.LcMessage;
import lc.sdk.model.SdkFile;
import sdk.model.FileInfo;

final class StorageFormatV23 extends StoreSchema {

    /**
     * Calls updateIdentifier on the file first, so both the JSON and the display id used as the
     * record's key are read after that call.
     */
    @Override
    Record openSession(final SdkFile file) throws StorageException {
        try {
            file.updateIdentifier();
            // Serializes the whole file through SdkFile.toJson and encodes it by charset name. The
            // checked UnsupportedEncodingException that getBytes declares goes to the catch below,
            // along with any other failure.
            final byte[] bytes = SdkFile.toJson(file).toString().getBytes("UTF-8");
            return new Record(file.getDisplayId(), bytes);
        } catch (final Exception e) {
            // Every failure, a RuntimeException included, is rewrapped as GENERAL_ERROR with the
            // cause kept, so callers only ever see StorageException from this method.
            throw new StorageException(
                    SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e),
                    e);
        }
    }

    /**
     * Builds a message record from the message's UTF-8 JSON alone: the index is always 0, the size
     * is the byte count and the key is an empty array. For example, a 120-byte JSON gives
     * IndexedRecord(0, 120, bytes, empty).
     */
    @Override
    IndexedRecord openConnection(final LcMessage message) throws StorageException {
        try {
            final byte[] bytes = LcMessage.toJson(message).toString().getBytes("UTF-8");
            return new IndexedRecord(0L, bytes.length, bytes, new byte[0]);
        } catch (final Exception e) {
            throw new StorageException(
                    SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", e),
                    e);
        }
    }

    /**
     * Names the entry with the certificateHash string for the key and has no try block, so the
     * StorageException for an unlisted key reaches the caller with its own status.
     */
    @Override
    ConfigEntry createCertificateRecord(final StorageKey key, final byte[] payload) throws StorageException {
        return new ConfigEntry(certificateHash(key), payload);
    }

    /**
     * Each of the seven listed tables gets a distinct fixed name, so no two of them resolve to the
     * same table here.
     */
    @Override
    String tableName(final TableName table) throws StorageException {
        switch (table) {
            case TABLE_SDK_CONFIG:
                return "JDRJK";
            case TABLE_REGISTRATION:
                return "LHTEG";
            case TABLE_FILES:
                return "TPBYN";
            case TABLE_BLE_CONFIG:
                return "HVGAO";
            case TABLE_DEVICE_INFO:
                return "RUNWC";
            case TABLE_CERT_DATA:
                return "JPXBG";
            case TABLE_LC_MESSAGES:
                return "OWPAC";
        }

        // Reached by any TableName constant the switch does not list. A null table fails earlier,
        // with a NullPointerException from the enum switch.
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "table not found"));
    }

    /**
     * Numbers per table are 1, 2, 3, 5, 6, 4 and 7 for config, registration, files, BLE config,
     * device info, cert data and messages. certificateSize and certificateStatus repeat them, so
     * changing one mapping alone makes the three disagree.
     */
    @Override
    int tableVersion(final TableName table) {
        switch (table) {
            case TABLE_SDK_CONFIG:
                return 1;
            case TABLE_REGISTRATION:
                return 2;
            case TABLE_FILES:
                return 3;
            case TABLE_BLE_CONFIG:
                return 5;
            case TABLE_DEVICE_INFO:
                return 6;
            case TABLE_CERT_DATA:
                return 4;
            case TABLE_LC_MESSAGES:
                return 7;
        }
        // Unknown table
        return 10000;
    }

    /**
     * Only the seven MagicWord keys have an alias; every other key, Version and Iv keys included,
     * falls through to the GENERAL_ERROR exception.
     */
    @Override
    String certificateAlias(final StorageKey key) throws StorageException {
        switch (key) {
            case kSdkConfigDataMagicWord:
                return "WMJYL";
            case kRegistrationDataMagicWord:
                return "RYIBO";
            case kFileDataMagicWord:
                return "HHPHM";
            case kBleConfigDataMagicWord:
                return "YNCRK";
            case kDeviceInfoDataMagicWord:
                return "BEXKM";
            case kCertDataMagicWord:
                return "IXPZN";
            case kLcMessageDataMagicWord:
                return "FJEAI";
        }
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "error"));
    }

    /**
     * Always throws, whatever the key; createCertificateRecord in this layout names entries
     * through certificateHash and never calls this.
     */
    @Override
    int certificateVersion(final StorageKey key) throws StorageException {
        throw new StorageException(
                SdkUtils.createError(StatusCode.GENERAL_ERROR, "Not implemented in V2.3"));
    }

    /**
     * Maps a key to a fixed five-letter string. The per-table keys come in five groups of seven
     * (Version, MagicWord, Iv, Key, KeyVersion), followed by the security category, the six
     * certificate slots, registration flags and ids, BLE settings and device-info fields.
     */
    @Override
    String certificateHash(final StorageKey key) throws StorageException {
        switch (key) {
            case kSdkConfigDataVersion:
                return "CDVHX";
            case kRegistrationDataVersion:
                return "WSMMZ";
            case kFileDataVersion:
                return "TSRIU";
            case kBleConfigDataVersion:
                return "YONUT";
            case kDeviceInfoDataVersion:
                return "ZNWRW";
            case kCertDataVersion:
                return "BOFAJ";
            case kLcMessageDataVersion:
                return "YBTKZ";
            case kSdkConfigDataMagicWord:
                return "TOLYM";
            case kRegistrationDataMagicWord:
                return "NJRLJ";
            case kFileDataMagicWord:
                return "VVZMW";
            case kBleConfigDataMagicWord:
                return "YMKXY";
            case kDeviceInfoDataMagicWord:
                return "QTJQP";
            case kCertDataMagicWord:
                return "TYVEI";
            case kLcMessageDataMagicWord:
                return "ZXTAF";
            case kSdkConfigDataIv:
                return "VZZGG";
            case kRegistrationDataIv:
                return "GBDEJ";
            case kFileDataIv:
                return "GNMUQ";
            case kBleConfigDataIv:
                return "YBHEY";
            case kDeviceInfoDataIv:
                return "OMXXQ";
            case kCertDataIv:
                return "XLMUM";
            case kLcMessageDataIv:
                return "NJSGS";
            case kSdkConfigDataKey:
                return "FNCXI";
            case kRegistrationDataKey:
                return "LDDAB";
            case kFileDataKey:
                return "HLZGL";
            case kBleConfigDataKey:
                return "SSCVY";
            case kDeviceInfoDataKey:
                return "EATIO";
            case kCertDataKey:
                return "FILCM";
            case kLcMessageDataKey:
                return "MVPPR";
            case kSdkConfigDataKeyVersion:
                return "FSKSV";
            case kRegistrationDataKeyVersion:
                return "FFHBZ";
            case kFileDataKeyVersion:
                return "OYRDM";
            case kBleConfigDataKeyVersion:
                return "DBIYD";
            case kDeviceInfoDataKeyVersion:
                return "YZIRQ";
            case kCertDataKeyVersion:
                return "ZZATF";
            case kLcMessageDataKeyVersion:
                return "ZGUKU";
            // Keys from here on belong to no single table's group of seven.
            case kCurrentSecurityCategory:
                return "FEFLA";
            case kCertProduction:
                return "UZWEW";
            case kCertProduction_Backup_1:
                return "AOSMK";
            case kCertProduction_Backup_2:
                return "FCMCZ";
            case kCertNonProduction:
                return "FIYJZ";
            case kCertNonProduction_Backup_1:
                return "CEASO";
            case kCertNonProduction_Backup_2:
                return "KMQUI";
            case kIsRegistered:
                return "FBOAO";
            case kBleRegistered:
                return "HLSJL";
            case kHceRegistered:
                return "IKOZH";
            case kMobileInstanceId:
                return "UWXTR";
            case kMobileAppId:
                return "TXXGD";
            case kDeviceId:
                return "RZCGT";
            case kBleRole:
                return "FHZOD";
            case kRSSI:
                return "CCWFM";
            case kBlePowerLevel:
                return "CDTRZ";
            case kPhoneVendor:
                return "TQSCU";
            case kPhoneModel:
                return "FPUIB";
            case kOsVersion:
                return "NIAPE";
            case kSdkVersion:
                return "IGSPQ";
            case kPushType:
                return "QBQDJ";
            case kPushToken:
                return "HUEJX";
            case kBleSupported:
                return "UEJZW";
            case kHceSupported:
                return "XXAHE";
            case kOsType:
                return "LXQNF";
            case kDeviceInfoSecurityCategory:
                return "TQMPA";
        }

        // Any key the switch does not list ends here. The TableSecret keys, which StorageFormatV24
        // numbers, are among them, so they cannot be stored through this layout's
        // createCertificateRecord.
        throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "error"));
    }

    /**
     * Only the seven Version keys are listed, each giving tableVersion of its table; for example,
     * kBleConfigDataVersion gives 5, like TABLE_BLE_CONFIG. Any other key gets 10000.
     */
    @Override
    int certificateSize(final StorageKey key) {
        switch (key) {
            case kSdkConfigDataVersion:
                return 1;
            case kRegistrationDataVersion:
                return 2;
            case kFileDataVersion:
                return 3;
            case kBleConfigDataVersion:
                return 5;
            case kDeviceInfoDataVersion:
                return 6;
            case kCertDataVersion:
                return 4;
            case kLcMessageDataVersion:
                return 7;
        }
        // Unknown key
        return 10000;
    }

    /**
     * Gives the same numbers as certificateSize, but keyed by MagicWord: kCertDataMagicWord gives
     * 4, matching tableVersion(TABLE_CERT_DATA). Unlisted keys get 10000.
     */
    @Override
    int certificateStatus(final StorageKey key) {
        switch (key) {

            case kSdkConfigDataMagicWord:
                return 1;
            case kRegistrationDataMagicWord:
                return 2;
            case kFileDataMagicWord:
                return 3;
            case kBleConfigDataMagicWord:
                return 5;
            case kDeviceInfoDataMagicWord:
                return 6;
            case kCertDataMagicWord:
                return 4;
            case kLcMessageDataMagicWord:
                return 7;
        }
        // Unknown key
        return 10000;
    }

    @Override
    void purge(final FileInfo fileInfo) throws StorageException {
    }

    @Override
    void handleFailure(final FileInfo fileInfo) throws StorageException {
    }
}
