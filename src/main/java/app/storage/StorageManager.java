/*
 * Sets up and serves the SDK's encrypted key-value storage, then migrates data from a legacy
 * wallet store into it. initialize creates the SecureStorage and settles on a security category:
 * the stored one, or NONE when an SDK config already exists, or hardware detection with a software
 * fallback. It builds a matching KeyStore2, attaches it to the store as its cipher, and opens the
 * tables through openDatabase, which clears everything and retries once on failure. Each table has
 * its own IV, key, key-version and wrapped-secret entries: restoreTableKeys creates them for a new
 * table and loadTable imports them for an existing one, and magic-word checks decide whether an
 * open succeeded. After that the legacy WalletStore is opened and its flags set databaseReady and
 * registered, which gate the migration in updateConfiguration; most public members are one-line
 * wrappers over SecureStorage and need initialize to have run first.
 */
package app.storage;

import android.content.Context;

import com.idconnect.params.WalletApplication;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import sdk.core.PriorityLevel;
import sdk.device.DeviceInfo;
import crypto.KeyStore2;
import errors.KeyStoreFailure;
import app.keystore2.HardwareKeyStore;
import app.keystore2.NoProtectionKeyStore;
import app.keystore2.SoftwareProtectedKeyStore;
import lc.sdk.model.LcMessage;
import lc.sdk.model.OsType;
import lc.sdk.model.Priority;
import lc.sdk.model.PushTokenType;
import lc.sdk.model.SdkFile;
import lc.sdk.model.SdkFileException;
import org.json.JSONArray;
import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;
import sdk.model.KeystoreUsage;
import sdk.model.RfInterfaces;
import sdk.model.SdkBaseException;
import sdk.model.SecurityCategory;
import app.secure.storage.SecureStorage;
import app.secure.storage.StorageKey;
import app.secure.storage.StoreSchema;
import app.wallet.storage.WalletStore;
import app.wallet.storage.WalletStoreException;

/**
 * secureStore and keyStore stay null until initialize runs. database is assigned only inside
 * initialize's legacy-store block, so every wrapper and migration step depends on initialize
 * having been called first.
 */
public class StorageManager {

    private Context context;
    /**
     * Supplies device details when device-info defaults are written, and receives the RSSI level
     * and power priority migrated by applyBleSettings.
     */
    private SdkCore deviceBridge;
    private SecureStorage secureStore;
    /**
     * The legacy wallet store. updateConfiguration migrates its content into secureStore, and
     * deleteLegacyTables removes its old entries once migration succeeds.
     */
    private WalletStore database;
    /**
     * Holds NONE from the constructor until initialize assigns the resolved category. Both default
     * writers persist this field as the store's current category, so it must be set before tables
     * are created.
     */
    private SecurityCategory securityLevel;
    /**
     * Set to true in initialize when the legacy device-info converted flag reads 0, and after a
     * successful updateConfiguration; resetRegistered clears it.
     */
    private boolean registered;
    /**
     * True only when the legacy store has no pending setup and its storage-converted flag is 0;
     * updateConfiguration does nothing while this is false.
     */
    private boolean databaseReady;
    /**
     * Created by initKeyStore. Its usesSoftwareKeys and requiresKeyAuthentication answers select
     * how restoreTableKeys stores keys and how loadTable imports them.
     */
    private KeyStore2 keyStore;

    /**
     * Only stores the collaborators and the starting flags. No storage is touched until initialize
     * is called.
     */
    public StorageManager(Context context, SdkCore deviceBridge) {
        this.context = context;
        this.deviceBridge = deviceBridge;
        this.databaseReady = false;
        this.registered = false;
        this.securityLevel = SecurityCategory.NONE;
    }

    /**
     * Creates fresh key material for a table that was just created, so that a later loadTable on
     * the same table can import it. Only the SDK config, files, registration and LC message tables
     * are accepted; any other table throws. The table-to-usage numbers and key names here must
     * match loadTable's for the same table, or the keys written here cannot be read back.
     */
    private void restoreTableKeys(StoreSchema.TableName tableName) throws StorageException
    {
        StorageKey ivKeyName = null, encKeyName = null, versionKeyName = null, secretKeyName = null;
        int keyUsageType;

        try {
            switch (tableName)
            {
                case TABLE_SDK_CONFIG: {
                    keyUsageType = 1;
                    ivKeyName = StorageKey.kSdkConfigDataIv;
                    encKeyName = StorageKey.kSdkConfigDataKey;
                    versionKeyName = StorageKey.kSdkConfigDataKeyVersion;
                    secretKeyName = StorageKey.kSdkConfigDataTableSecret;
                    break;
                }
                case TABLE_FILES: {
                    keyUsageType = 3;
                    ivKeyName = StorageKey.kFileDataIv;
                    encKeyName = StorageKey.kFileDataKey;
                    versionKeyName = StorageKey.kFileDataKeyVersion;
                    secretKeyName = StorageKey.kFileDataTableSecret;
                    break;
                }
                case TABLE_REGISTRATION: {
                    keyUsageType = 2;
                    ivKeyName = StorageKey.kRegistrationDataIv;
                    encKeyName = StorageKey.kRegistrationDataKey;
                    versionKeyName = StorageKey.kRegistrationDataKeyVersion;
                    secretKeyName = StorageKey.kRegistrationDataTableSecret;
                    break;
                }
                case TABLE_LC_MESSAGES: {
                    keyUsageType = 7;
                    ivKeyName = StorageKey.kLcMessageDataIv;
                    encKeyName = StorageKey.kLcMessageDataKey;
                    versionKeyName = StorageKey.kLcMessageDataKeyVersion;
                    secretKeyName = StorageKey.kLcMessageDataTableSecret;
                    break;
                }
                default: {
                    throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error"));
                }
            }

            // The IV is generated and stored in every key mode, because loadTable reads it for
            // every table before importing.
            byte[] iv = keyStore.generateIv();
            secureStore.putSdkBytesValue(ivKeyName, iv);

            // Without key authentication, a random raw key is kept in the secure store with key
            // version 1. loadTable later reads this key back and passes it to importKey.
            if (!keyStore.requiresKeyAuthentication())
            {
                byte[] key = keyStore.generateRandom();

                secureStore.putSdkBytes(encKeyName, key);
                secureStore.putSdkInt(versionKeyName, 1);

                // Only non-software keystores also wrap the raw key and store the wrapped form as
                // the table secret. For software keys, loadTable passes an empty array in its
                // place.
                if (!keyStore.usesSoftwareKeys())
                {
                    byte[] internalWrappedKey = keyStore.wrapKey(keyUsageType, iv, key);
                    secureStore.putTableSecret(secretKeyName, internalWrappedKey);
                }
            }
            else
            {
                // With key authentication, no raw key is stored. The keystore exports its own
                // wrapped key for this usage and IV, and loadTable restores it through
                // importWrappedKey.
                byte[] wrappedKey = keyStore.exportWrappedKey(keyUsageType, iv);
                secureStore.putTableSecret(secretKeyName, wrappedKey);
            }
        }
        catch (Exception ex)
        {
            // Every failure, including the unsupported-table exception thrown above, is rethrown
            // as one general StorageException that keeps the original as its cause.
            throw new StorageException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", ex), ex);
        }
    }


    /**
     * Checks the three tables the primary path uses: SDK config, files and LC messages. For each
     * one, the integer form of its magic word must equal the string form, and the first mismatch
     * returns false. The registration table is not checked here, and exceptions from the store
     * pass to the caller.
     */
    private boolean verifyMagicWords() throws StorageException
    {
        // Check for magic value
        StorageKey sdkConfigMagicWordKey = StorageKey.kSdkConfigDataMagicWord;
        String currSdkConfigMagicWordInt = secureStore.getIntString(sdkConfigMagicWordKey);
        String currSdkConfigMagicWord = secureStore.getStringValue(sdkConfigMagicWordKey);

        if (currSdkConfigMagicWordInt.equals(currSdkConfigMagicWord) == false) {
            return false;
        }

        StorageKey fileMagicWordKey = StorageKey.kFileDataMagicWord;
        String currFileMagicWordInt = secureStore.getIntString(fileMagicWordKey);
        String currFileMagicWord = secureStore.getStringValue(fileMagicWordKey);

        if (currFileMagicWordInt.equals(currFileMagicWord) == false) {
            return false;
        }

        StorageKey lcMessageMagicWordKey = StorageKey.kLcMessageDataMagicWord;
        String currLcMessageMagicWordInt = secureStore.getIntString(lcMessageMagicWordKey);
        String currLcMessageMagicWord = secureStore.getStringValue(lcMessageMagicWordKey);

        if (currLcMessageMagicWordInt.equals(currLcMessageMagicWord) == false) {
            return false;
        }

        return true;
    }

    /**
     * Runs one setup attempt for the category and returns whether it succeeded. NONE uses the
     * registration table set and every other category uses the primary set. A magic-word mismatch
     * returns false straight away, and only an exception leads to discardChanges; openDatabase
     * calls this method at most twice.
     */
    private boolean tryOpen(SecurityCategory securityCategory)
    {
        try {
            // This call runs at the start of every attempt, including the retry after
            // resetDatabase.
            secureStore.clearSdkFiles();
            boolean isMagicValid = false;

            if (securityCategory == SecurityCategory.NONE) {
                isMagicValid = setUpRegistrationTables();
            } else {
                isMagicValid = setUpPrimaryTables();
            }

            if (isMagicValid)
            {
                try
                {
                    // Verify access
                    secureStore.getDeviceInfoSecurityCategory();
                }
                catch (Exception ignored)
                {
                    // Stores UNKNOWN when the device-info category cannot be read, so later calls
                    // to getProtectionLevel have a value to return.
                    secureStore.setDeviceInfoSecurityCategory(SecurityCategory.UNKNOWN);
                }

                // Flushing happens only on the success path. A false result never reaches this
                // call.
                secureStore.flushFiles();
                return true;
            }

            return false;
        }
        catch (Exception ignored)
        {
            // Ignore
        }

        try {
            // Reached only after an exception. A failure while discarding is also ignored, so the
            // result stays false.
            secureStore.discardChanges();
        }
        catch (Exception ex) {
            // Ignore
        }

        return false;
    }

    /**
     * Writes the starting content of a table that setUpPrimaryTables has just created and keyed.
     * The SDK config case puts registration, BLE, push, device-info and certificate values all
     * into that one table. The files and LC message cases write only their magic word and version.
     * Any other table throws.
     */
    private void setDefaultValues(StoreSchema.TableName tableName) throws StorageException
    {
        try {
            switch (tableName) {
                case TABLE_SDK_CONFIG: {
                    // The magic word is stored as an integer derived from its own string value,
                    // which is exactly the pair verifyMagicWords compares. If this write is left
                    // out, the new table fails verification.
                    secureStore.putSdkIntFromString(StorageKey.kSdkConfigDataMagicWord, secureStore.getStringValue(StorageKey.kSdkConfigDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kSdkConfigDataVersion, 1);

                    // Persists the securityLevel field. initialize assigns that field before
                    // openDatabase, so the category written here is the one chosen for this run.
                    secureStore.setCurrentSecurityCategory(securityLevel);

                    setLocked(false);
                    // Placeholder registration values: name "NOT SET", time -1 and a fixed
                    // session-key string. restoreRegistrationState overwrites them during
                    // migration.
                    setName("NOT SET");
                    setTimeMillis(-1);
                    setSessionKey("AAAAAAAAAAA=");

                    // Both capability flags start as false. restoreRegistrationState later writes
                    // true for the first flag.
                    setRegistrationCapabilities(new RfInterfaces(false, false));

                    setBleRole("central");
                    // The default RSSI threshold is -70, and getCounter reads this same stored
                    // value back.
                    setRssiThreshold(-70);
                    setBleConnectionType(BlePowerLevel.bleConnectionType);

                    setPushProvider(BlePowerLevel.pushTokenType);
                    setPushToken("");
                    setDeviceStatus(BlePowerLevel.osType);

                    DeviceInfo deviceCfg = null;

                    try {
                        deviceCfg = deviceBridge.getStatus();
                    } catch (SdkCallException ex) {
                        // This wrapped error does not reach the caller as it is. The outer catch
                        // replaces it with the generic "Unable to set default values" error.
                        throw new StorageException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error fetching device infos", ex));
                    }

                    setDeviceId(deviceCfg.getDeviceId());
                    setDeviceSerial(deviceCfg.getDeviceSerial());
                    setDeviceVendor(deviceCfg.getDeviceVendor());
                    setDeviceFirmware(deviceCfg.getDeviceFirmware());
                    setSdkFlags(deviceCfg.getSdkFlags());

                    // Each certificate entry is rewritten from the store's plain string for the
                    // same key. repairCertificates later uses the same comparison to spot entries
                    // that differ.
                    secureStore.setCertData(StorageKey.kCertProduction, secureStore.getString(StorageKey.kCertProduction));
                    secureStore.setCertData(StorageKey.kCertProduction_Backup_1, secureStore.getString(StorageKey.kCertProduction_Backup_1));
                    secureStore.setCertData(StorageKey.kCertProduction_Backup_2, secureStore.getString(StorageKey.kCertProduction_Backup_2));

                    secureStore.setCertData(StorageKey.kCertNonProduction, secureStore.getString(StorageKey.kCertNonProduction));
                    secureStore.setCertData(StorageKey.kCertNonProduction_Backup_1, secureStore.getString(StorageKey.kCertNonProduction_Backup_1));
                    secureStore.setCertData(StorageKey.kCertNonProduction_Backup_2, secureStore.getString(StorageKey.kCertNonProduction_Backup_2));

                    break;
                }
                case TABLE_FILES: {
                    secureStore.putSdkIntFromString(StorageKey.kFileDataMagicWord, secureStore.getStringValue(StorageKey.kFileDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kFileDataVersion, 1);

                    break;
                }
                case TABLE_LC_MESSAGES: {
                    secureStore.putSdkIntFromString(StorageKey.kLcMessageDataMagicWord, secureStore.getStringValue(StorageKey.kLcMessageDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kLcMessageDataVersion, 1);

                    break;
                }
                default:{
                    throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error"));
                }
            }
        }
        catch (Exception ex)
        {
            // The cause is not attached, so every failure in this method, including the
            // device-info fetch, looks the same to the caller.
            throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to set default values"));
        }
    }

    /**
     * Performs the same integer-versus-string magic-word check as verifyMagicWords, but over seven
     * tables: SDK config, registration, files, BLE, device info, certificates and LC messages. It
     * is used by the NONE path, where all seven are loaded, and it returns false at the first
     * mismatch.
     */
    private boolean verifyAllMagicWords() throws StorageException
    {
        // Check for magic value
        StorageKey sdkConfigMagicWordKey = StorageKey.kSdkConfigDataMagicWord;
        String currSdkConfigMagicWordInt = secureStore.getIntString(sdkConfigMagicWordKey);
        String currSdkConfigMagicWord = secureStore.getStringValue(sdkConfigMagicWordKey);

        if (currSdkConfigMagicWordInt.equals(currSdkConfigMagicWord) == false) {
            return false;
        }

        StorageKey registrationMagicWordKey = StorageKey.kRegistrationDataMagicWord;
        String currRegistrationMagicWordInt = secureStore.getIntString(registrationMagicWordKey);
        String currRegistrationMagicWord = secureStore.getStringValue(registrationMagicWordKey);

        if (currRegistrationMagicWordInt.equals(currRegistrationMagicWord) == false) {
            return false;
        }

        StorageKey fileMagicWordKey = StorageKey.kFileDataMagicWord;
        String currFileMagicWordInt = secureStore.getIntString(fileMagicWordKey);
        String currFileMagicWord = secureStore.getStringValue(fileMagicWordKey);

        if (currFileMagicWordInt.equals(currFileMagicWord) == false) {
            return false;
        }

        StorageKey bleMagicWordKey = StorageKey.kBleConfigDataMagicWord;
        String currBleMagicWordInt = secureStore.getIntString(bleMagicWordKey);
        String currBleMagicWord = secureStore.getStringValue(bleMagicWordKey);

        if (currBleMagicWordInt.equals(currBleMagicWord) == false) {
            return false;
        }

        StorageKey deviceInfoMagicWordKey = StorageKey.kDeviceInfoDataMagicWord;
        String currDeviceInfoMagicWordInt = secureStore.getIntString(deviceInfoMagicWordKey);
        String currDeviceInfoMagicWord = secureStore.getStringValue(deviceInfoMagicWordKey);

        if (currDeviceInfoMagicWordInt.equals(currDeviceInfoMagicWord) == false) {
            return false;
        }

        StorageKey certMagicWordKey = StorageKey.kCertDataMagicWord;
        String currCertMagicWordInt = secureStore.getIntString(certMagicWordKey);
        String currCertMagicWord = secureStore.getStringValue(certMagicWordKey);

        if (currCertMagicWordInt.equals(currCertMagicWord) == false) {
            return false;
        }

        StorageKey lcMessageMagicWordKey = StorageKey.kLcMessageDataMagicWord;
        String currLcMessageMagicWordInt = secureStore.getIntString(lcMessageMagicWordKey);
        String currLcMessageMagicWord = secureStore.getStringValue(lcMessageMagicWordKey);

        if (currLcMessageMagicWordInt.equals(currLcMessageMagicWord) == false) {
            return false;
        }

        return true;
    }

    private void resetDatabase()
    {
        // Wipes the whole secure store between the two attempts in openDatabase, so the retry
        // rebuilds the tables from scratch with new keys and defaults.
        secureStore.clearAll();
    }

    /**
     * Writes the starting content for one table on the NONE path, where each kind of data lives in
     * its own table with its own magic word and version. Registration, BLE and device-info values
     * go into their own tables rather than into the SDK config. Unsupported tables throw, and
     * every failure becomes the same generic error with no cause.
     */
    private void setTableDefaults(StoreSchema.TableName tableName) throws StorageException
    {
        try
        {
            switch (tableName)
            {
                case TABLE_SDK_CONFIG:
                {
                    secureStore.putSdkIntFromString(StorageKey.kSdkConfigDataMagicWord, secureStore.getStringValue(StorageKey.kSdkConfigDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kSdkConfigDataVersion, 1);

                    // Only the SDK config case persists the current security category.
                    secureStore.setCurrentSecurityCategory(securityLevel);

                    break;
                }
                case TABLE_FILES:
                {
                    secureStore.putSdkIntFromString(StorageKey.kFileDataMagicWord, secureStore.getStringValue(StorageKey.kFileDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kFileDataVersion, 1);

                    break;
                }
                case TABLE_LC_MESSAGES:
                {
                    secureStore.putSdkIntFromString(StorageKey.kLcMessageDataMagicWord, secureStore.getStringValue(StorageKey.kLcMessageDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kLcMessageDataVersion, 1);

                    break;
                }
                case TABLE_REGISTRATION:
                {
                    secureStore.putSdkIntFromString(StorageKey.kRegistrationDataMagicWord, secureStore.getStringValue(StorageKey.kRegistrationDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kRegistrationDataVersion, 1);

                    setLocked(false);
                    setName("NOT SET");
                    setTimeMillis(-1);
                    // These are the same placeholder registration values that setDefaultValues
                    // writes into the SDK config table.
                    setSessionKey("AAAAAAAAAAA=");

                    setRegistrationCapabilities(new RfInterfaces(false, false));

                    break;
                }
                case TABLE_BLE_CONFIG:
                {
                    secureStore.putSdkIntFromString(StorageKey.kBleConfigDataMagicWord, secureStore.getStringValue(StorageKey.kBleConfigDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kBleConfigDataVersion, 1);

                    setBleRole("central");
                    setRssiThreshold(-70);
                    setBleConnectionType(BlePowerLevel.bleConnectionType);

                    break;
                }
                case TABLE_DEVICE_INFO:
                {
                    secureStore.putSdkIntFromString(StorageKey.kDeviceInfoDataMagicWord, secureStore.getStringValue(StorageKey.kDeviceInfoDataMagicWord));
                    // A new device-info table starts at version 2. That is the same version
                    // setUpRegistrationTables upgrades older tables to after setting the OS type.
                    secureStore.putIntSdkValue(StorageKey.kDeviceInfoDataVersion, 2);

                    setPushProvider(BlePowerLevel.pushTokenType);
                    setPushToken("");
                    setDeviceStatus(BlePowerLevel.osType);

                    DeviceInfo deviceCfg = null;

                    try
                    {
                        deviceCfg = deviceBridge.getStatus();
                    }
                    catch (SdkCallException ex)
                    {
                        // As in setDefaultValues, the outer catch replaces this error with the
                        // generic one.
                        throw new StorageException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error fetching device infos", ex));
                    }

                    setDeviceId(deviceCfg.getDeviceId());
                    setDeviceSerial(deviceCfg.getDeviceSerial());
                    setDeviceVendor(deviceCfg.getDeviceVendor());
                    setDeviceFirmware(deviceCfg.getDeviceFirmware());
                    setSdkFlags(deviceCfg.getSdkFlags());

                    break;
                }
                case TABLE_CERT_DATA:
                {
                    secureStore.putSdkIntFromString(StorageKey.kCertDataMagicWord, secureStore.getStringValue(StorageKey.kCertDataMagicWord));
                    secureStore.putIntSdkValue(StorageKey.kCertDataVersion, 1);

                    secureStore.setCertData(StorageKey.kCertProduction, secureStore.getString(StorageKey.kCertProduction));
                    secureStore.setCertData(StorageKey.kCertProduction_Backup_1, secureStore.getString(StorageKey.kCertProduction_Backup_1));
                    secureStore.setCertData(StorageKey.kCertProduction_Backup_2, secureStore.getString(StorageKey.kCertProduction_Backup_2));

                    secureStore.setCertData(StorageKey.kCertNonProduction, secureStore.getString(StorageKey.kCertNonProduction));
                    secureStore.setCertData(StorageKey.kCertNonProduction_Backup_1, secureStore.getString(StorageKey.kCertNonProduction_Backup_1));
                    secureStore.setCertData(StorageKey.kCertNonProduction_Backup_2, secureStore.getString(StorageKey.kCertNonProduction_Backup_2));

                    break;
                }
                default:{
                    throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error"));
                }
            }
        }
        catch (Exception ex)
        {
            throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to set default values"));
        }
    }

    /**
     * Must run before any call to loadTable or restoreTableKeys, since both read the keyStore
     * field. An unsupported category becomes a StorageException without a cause, and the store is
     * given a cipher only when creation succeeds.
     */
    private void initKeyStore(SecurityCategory securityCategory) throws StorageException
    {
        try {
            keyStore = createKeyStore(securityCategory);
        }
        catch (KeyStoreFailure ex)
        {
            throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to init keystore"));
        }

        secureStore.attachCipher(keyStore);
    }

    /**
     * Removes four legacy entries from the old store. Each removal is tried on its own, so a
     * missing or failing entry does not stop the others. It is called only after
     * updateConfiguration has migrated everything without failure.
     */
    private void deleteLegacyTables()
    {
        // Remove deprecated tables
        try
        {
            database.removeEntry("TABLE_CONFIG");
        }
        catch (WalletStoreException ignored)
        {
            // Ignore
        }

        try
        {
            database.removeEntry("TABLE_BLE");
        }
        catch (WalletStoreException ignored)
        {
            // Ignore
        }

        try
        {
            database.removeEntry("TABLE_CARDS");
        }
        catch (WalletStoreException ignored)
        {
            // Ignore
        }

        try
        {
            database.removeEntry("TABLE_ACTIVE");
        }
        catch (WalletStoreException ignored)
        {
            // Ignore
        }
    }

    /**
     * Moves the legacy BLE settings onto the device bridge in two independent steps. The RSSI step
     * looks up the lowercase key first and falls back to the uppercase one. An exception from the
     * lowercase lookup is ignored, but one from the uppercase lookup, a missing value or a
     * non-numeric value ends the step. For example, a stored "-65" reaches setLevel as -65.
     */
    private void applyBleSettings() throws MigrationException
    {
        // BLE Settings
        try
        {
            String rssiVal = null;

            try
            {
                rssiVal = database.loadBleAddress("rssi");
            }
            catch (WalletStoreException ignored)
            {
                // Ignore missing values
            }

            if (rssiVal == null)
            {
                rssiVal = database.loadBleAddress("RSSI");
            }

            if (rssiVal == null)
            {
                throw new WalletStoreException("RSSI Value not found");
            }

            int rssiVal_I = Integer.parseInt(rssiVal);
            deviceBridge.setLevel(rssiVal_I);

            try
            {
                // The level has already been applied by this point, so a logging failure is
                // ignored rather than being counted as a failed migration.
                logInfo("Converted RSSI Value " + rssiVal_I);
            }
            catch (Exception ignored)
            {
                // Ignore
            }
        }
        catch (Exception ex)
        {
            // Failures of the RSSI step are swallowed here. A MigrationException is raised only if
            // reading the status of an SdkBaseException itself throws.
            try
            {
                if (ex instanceof SdkBaseException)
                {
                    ((SdkBaseException)ex).getStatus();
                }
            }
            catch (Exception inner)
            {
                throw new MigrationException(inner);
            }
        }

        // Get power levels
        try
        {
            // The power level follows the same lowercase-then-uppercase lookup. The mapping below
            // is case-sensitive: "medium" becomes MEDIUM, while "Medium" or any unknown text
            // throws and is swallowed.
            String powerLevel = null;

            try
            {
                powerLevel = database.loadBleAddress("powerlevel");
            }
            catch (WalletStoreException ignored)
            {
                // Ignore
            }

            if (powerLevel == null)
            {
                powerLevel = database.loadBleAddress("POWERLEVEL");
            }

            if (powerLevel == null)
            {
                throw new WalletStoreException("Power level value not found");
            }

            PriorityLevel powerLevel_SDK = null;

            switch (powerLevel)
            {
                case "high":
                {
                    powerLevel_SDK = PriorityLevel.HIGH;
                    break;
                }
                case "medium":
                {
                    powerLevel_SDK = PriorityLevel.MEDIUM;
                    break;
                }
                case "low":
                {
                    powerLevel_SDK = PriorityLevel.LOW;
                    break;
                }
                case "ultralow":
                {
                    powerLevel_SDK = PriorityLevel.ULTRALOW;
                    break;
                }
                default:{
                    throw new WalletStoreException("Power level value not valid: " + powerLevel);
                }
            }

            // Every failure of the power step is ignored. The step never makes applyBleSettings
            // throw, and it never marks the migration as failed.
            deviceBridge.setListener(powerLevel_SDK);
            logInfo("Converted BLE Output Power " + powerLevel_SDK);
        }
        catch (Exception ignored)
        {
            // Ignore
        }
    }

    /**
     * Copies the legacy registration state into the secure store. The push token is optional. The
     * registered flag, the instance ID and the device ID are required, and a failure in any of
     * them ends with a MigrationException, which makes updateConfiguration take its failure path.
     * Capabilities are written last with the first flag true, so they change only when every
     * earlier required step succeeded.
     */
    private void restoreRegistrationState() throws MigrationException
    {
        try
        {
            // GCM / Push ID
            try
            {
                String gcmToken = database.getGcmToken();

                // When there is no token, the push provider and token keep the defaults written
                // when the tables were created.
                if (gcmToken != null)
                {
                    setPushProvider(PushTokenType.GCM);
                    setPushToken(gcmToken);
                }
            }
            catch (StorageException | WalletStoreException ignored)
            {
                // Ignore
            }

            // Is registered
            try
            {
                setLocked(database.isKeyRegistered());
            }
            catch (WalletStoreException ex)
            {
                throw new MigrationException(ex);
            }

            // ID
            try
            {
                setName(database.getWalletInstanceId());
            }
            catch (StorageException | WalletStoreException ex)
            {
                throw new MigrationException(ex);
            }

            // Device ID
            try
            {
                // The legacy device ID is Base64-encoded and stored as the session key, which
                // getPairingToken reads back.
                setSessionKey(SdkUtils.encodeBase64(database.getDeviceId()));
            }
            catch (StorageException | WalletStoreException ex)
            {
                throw new MigrationException(ex);
            }

            setRegistrationCapabilities(new RfInterfaces(true, false));
        }
        catch (Exception ex)
        {
            // MigrationExceptions thrown inside the block are also caught here and wrapped once
            // more, so the caller always receives a MigrationException.
            throw new MigrationException(ex);
        }
    }

    /**
     * Opens the tables used for every protected category. For SDK config and files, a missing
     * table goes through create, then key generation, then loadTable, then defaults. That order
     * matters: loadTable needs the stored keys, and the defaults are written through the imported
     * keys. An existing table is only loaded, exceptions pass up to tryOpen, and the return value
     * is the result of verifyMagicWords.
     */
    private boolean setUpPrimaryTables() throws StorageException
    {
        if (secureStore.hasTable(StoreSchema.TableName.TABLE_SDK_CONFIG) == false)
        {
            secureStore.createTable(StoreSchema.TableName.TABLE_SDK_CONFIG);
            restoreTableKeys(StoreSchema.TableName.TABLE_SDK_CONFIG);
            loadTable(StoreSchema.TableName.TABLE_SDK_CONFIG);
            setDefaultValues(StoreSchema.TableName.TABLE_SDK_CONFIG);
        }
        else {
            loadTable(StoreSchema.TableName.TABLE_SDK_CONFIG);
        }

        if (secureStore.hasTable(StoreSchema.TableName.TABLE_FILES) == false)
        {
            secureStore.createTable(StoreSchema.TableName.TABLE_FILES);
            restoreTableKeys(StoreSchema.TableName.TABLE_FILES);
            loadTable(StoreSchema.TableName.TABLE_FILES);
            setDefaultValues(StoreSchema.TableName.TABLE_FILES);
        }
        else {
            loadTable(StoreSchema.TableName.TABLE_FILES);
        }

        if (secureStore.hasTable(StoreSchema.TableName.TABLE_LC_MESSAGES) == false)
        {
            // No createTable call is made for LC messages. Instead the table data is cleared and a
            // placeholder entry written, and a failure of that write is ignored. Here the
            // placeholder comes before the keys are generated; the NONE path writes it after
            // loadTable.
            secureStore.flushLcMessages();

            secureStore.clearTableData(StoreSchema.TableName.TABLE_LC_MESSAGES);

            try
            {
                secureStore.putLcMessage(StoreSchema.TableName.TABLE_LC_MESSAGES,"index0", "val2");
            }
            catch (Exception ignored)
            {
                // Ignore
            }

            restoreTableKeys(StoreSchema.TableName.TABLE_LC_MESSAGES);
            loadTable(StoreSchema.TableName.TABLE_LC_MESSAGES);
            setDefaultValues(StoreSchema.TableName.TABLE_LC_MESSAGES);
        }
        else
        {
            loadTable(StoreSchema.TableName.TABLE_LC_MESSAGES);
        }

        // Verify
        if (verifyMagicWords() == false)
        {
            return false;
        }

        return true;
    }

    /**
     * Opens the per-table layout used by the NONE category. The SDK config table must already
     * exist, since it is only loaded and a failure propagates to tryOpen. Registration, files and
     * LC messages are created when they are missing, while BLE, device-info and certificate tables
     * are only loaded. All seven magic words must match before the version migration runs.
     */
    private boolean setUpRegistrationTables() throws StorageException
    {
        loadTable(StoreSchema.TableName.TABLE_SDK_CONFIG);

        if (secureStore.hasTable(StoreSchema.TableName.TABLE_REGISTRATION) == false)
        {
            secureStore.createTable(StoreSchema.TableName.TABLE_REGISTRATION);
            restoreTableKeys(StoreSchema.TableName.TABLE_REGISTRATION);
            loadTable(StoreSchema.TableName.TABLE_REGISTRATION);

            setTableDefaults(StoreSchema.TableName.TABLE_REGISTRATION);
        }
        else {
            loadTable(StoreSchema.TableName.TABLE_REGISTRATION);
        }

        if (secureStore.hasTable(StoreSchema.TableName.TABLE_FILES) == false)
        {
            secureStore.createTable(StoreSchema.TableName.TABLE_FILES);
            restoreTableKeys(StoreSchema.TableName.TABLE_FILES);
            loadTable(StoreSchema.TableName.TABLE_FILES);

            setTableDefaults(StoreSchema.TableName.TABLE_FILES);
        }
        else {
            loadTable(StoreSchema.TableName.TABLE_FILES);
        }

        // These three tables are never created on this path. A missing one makes loadTable throw,
        // which sends tryOpen into its failure branch.
        loadTable(StoreSchema.TableName.TABLE_BLE_CONFIG);
        loadTable(StoreSchema.TableName.TABLE_DEVICE_INFO);
        loadTable(StoreSchema.TableName.TABLE_CERT_DATA);

        if (secureStore.hasTable(StoreSchema.TableName.TABLE_LC_MESSAGES) == false)
        {
            secureStore.flushLcMessages();
            secureStore.clearTableData(StoreSchema.TableName.TABLE_LC_MESSAGES);

            restoreTableKeys(StoreSchema.TableName.TABLE_LC_MESSAGES);
            loadTable(StoreSchema.TableName.TABLE_LC_MESSAGES);

            try
            {
                secureStore.putLcMessage(StoreSchema.TableName.TABLE_LC_MESSAGES,"index0", "val2");
            }
            catch (Exception ignored)
            {
                // Ignore
            }

            setTableDefaults(StoreSchema.TableName.TABLE_LC_MESSAGES);
        }
        else {
            loadTable(StoreSchema.TableName.TABLE_LC_MESSAGES);
        }

        // Verify
        if (verifyAllMagicWords() == false)
        {
            return false;
        }

        // Migrate version entries
        try
        {
            secureStore.getIntValue(StorageKey.kCertDataVersion);
        }
        catch (Exception ignored)
        {
            secureStore.putIntSdkValue(StorageKey.kCertDataVersion, 1);
        }

        try
        {
            secureStore.getIntValue(StorageKey.kDeviceInfoDataVersion);
        }
        catch (Exception ignored)
        {
            secureStore.putIntSdkValue(StorageKey.kDeviceInfoDataVersion, 1);
        }

        if (secureStore.getIntValue(StorageKey.kDeviceInfoDataVersion) == 1)
        {
            setDeviceStatus(OsType.UNKNOWN);
            secureStore.putIntSdkValue(StorageKey.kDeviceInfoDataVersion, 2);
        }

        return true;
    }

    /**
     * Turns legacy applications into SdkFiles. A null list gives an empty result. Only entries
     * with no parent ID, null or empty, that are not media definitions are converted, and entries
     * whose conversion throws SdkFileException are skipped. For example, from a child app, a media
     * app and one top-level app, only the top-level one is returned. Any other exception, such as
     * a null element, becomes a MigrationException.
     */
    private ArrayList<SdkFile> convertApplications(List<WalletApplication> apps) throws MigrationException
    {
        ArrayList<SdkFile> ret = new ArrayList<SdkFile>(0);

        if (apps == null)
        {
            return ret;
        }

        try
        {
            for (WalletApplication currApp : apps)
            {
                // Only use if no parent is set and it has no media element
                if ((currApp.getParentId() == null || currApp.getParentId().isEmpty()) && (currApp.isMediaDefinition() == false))
                {
                    SdkFile currAppConv = null;

                    try
                    {
                        currAppConv = SdkFile.fromWalletApplication(currApp);
                    }
                    catch (SdkFileException ignored)
                    {
                        // Ignore
                        continue;
                    }

                    ret.add(currAppConv);
                }
            }
        }
        catch (Exception ex)
        {
            throw new MigrationException(ex);
        }

        return ret;
    }

    /**
     * Chooses the keystore class from the category. SW_PROTECTION and NO_PROTECTION use the
     * software-protected store, HW_PROTECTION and OS_PROTECTION use the hardware store, and NONE
     * uses the no-protection store. Any other value, UNKNOWN included, throws. initialize replaces
     * an UNKNOWN read from storage before it calls this method.
     */
    private KeyStore2 createKeyStore(SecurityCategory securityCategory) throws KeyStoreFailure
    {
        KeyStore2 keyStore = null;

        // Check requested support
        switch (securityCategory)
        {
            case SW_PROTECTION:
            case NO_PROTECTION:{
                keyStore = new SoftwareProtectedKeyStore();

                break;
            }
            case HW_PROTECTION:
            case OS_PROTECTION:{
                keyStore = new HardwareKeyStore();

                break;
            }
            case NONE : {
                keyStore = new NoProtectionKeyStore();

                break;
            }
            default:{
                throw new KeyStoreFailure("Unable to init keystore");
            }
        }

        // Every new keystore is initialised with the requested category and CORE usage before it
        // is returned.
        keyStore.initialize(securityCategory, KeystoreUsage.CORE);

        return keyStore;
    }

    /**
     * Checks each of the six certificate entries on its own. The certificate-data value read
     * first, or "" if that read throws, is compared with the store's plain string for the same
     * key, and the certificate data is rewritten from the string when they differ. For example, a
     * data read that throws combined with a string "abc" triggers a rewrite. An entry whose string
     * read throws is skipped, and this method never throws.
     */
    private void repairCertificates()
    {
        // Backup data for verification
        String origCertProduction = "", origCertProduction_Backup_1 = "", origCertProduction_Backup_2 = "";

        try
        {
            origCertProduction = secureStore.getCertData(StorageKey.kCertProduction);
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            origCertProduction_Backup_1 = secureStore.getCertData(StorageKey.kCertProduction_Backup_1);
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            origCertProduction_Backup_2 = secureStore.getCertData(StorageKey.kCertProduction_Backup_2);
        }
        catch (Exception ex)
        {
            // Ignore
        }

        // Backup data for verification
        String origCertNonProduction = "", origCertNonProduction_Backup_1 = "", origCertNonProduction_Backup_2 = "";

        try
        {
            origCertNonProduction = secureStore.getCertData(StorageKey.kCertNonProduction);
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            origCertNonProduction_Backup_1 = secureStore.getCertData(StorageKey.kCertNonProduction_Backup_1);
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            origCertNonProduction_Backup_2 = secureStore.getCertData(StorageKey.kCertNonProduction_Backup_2);
        }
        catch (Exception ex)
        {
            // Ignore
        }

        // HealChecks
        try
        {
            String currCertProduction = secureStore.getString(StorageKey.kCertProduction);

            if (origCertProduction.equals(currCertProduction) == false)
            {
                // Mismatch repair
                secureStore.setCertData(StorageKey.kCertProduction, currCertProduction);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            String currCertProduction_Backup_1 = secureStore.getString(StorageKey.kCertProduction_Backup_1);

            if (origCertProduction_Backup_1.equals(currCertProduction_Backup_1) == false)
            {
                // Mismatch repair
                secureStore.setCertData(StorageKey.kCertProduction_Backup_1, currCertProduction_Backup_1);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            String currCertProduction_Backup_2 = secureStore.getString(StorageKey.kCertProduction_Backup_2);

            if (origCertProduction_Backup_2.equals(currCertProduction_Backup_2) == false)
            {
                // Mismatch repair
                secureStore.setCertData(StorageKey.kCertProduction_Backup_2, currCertProduction_Backup_2);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        // HealChecks 2
        try
        {
            String currCertNonProduction = secureStore.getString(StorageKey.kCertNonProduction);

            if (origCertNonProduction.equals(currCertNonProduction) == false)
            {
                // Mismatch repair
                secureStore.setCertData(StorageKey.kCertNonProduction, currCertNonProduction);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            String currCertNonProduction_Backup_1 = secureStore.getString(StorageKey.kCertNonProduction_Backup_1);

            if (origCertNonProduction_Backup_1.equals(currCertNonProduction_Backup_1) == false)
            {
                // Mismatch repair
                secureStore.setCertData(StorageKey.kCertNonProduction_Backup_1, currCertNonProduction_Backup_1);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        try
        {
            String currCertNonProduction_Backup_2 = secureStore.getString(StorageKey.kCertNonProduction_Backup_2);

            if (origCertNonProduction_Backup_2.equals(currCertNonProduction_Backup_2) == false)
            {
                // Mismatch repair
                secureStore.setCertData(StorageKey.kCertNonProduction_Backup_2, currCertNonProduction_Backup_2);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }
    }

    /**
     * Imports the stored key material for one table into the keystore so the store can read and
     * write that table. It supports the same four tables as restoreTableKeys with matching
     * numbers, plus certificates (4), BLE (5) and device info (6). It must run after initKeyStore,
     * and any failure, including an unsupported table, is rethrown with its cause.
     */
    private void loadTable(StoreSchema.TableName tableName) throws StorageException
    {
        StorageKey ivKeyName = null, encKeyName = null, versionKeyName = null, secretKeyName = null;
        int keyUsageType;

        try
        {
            switch (tableName)
            {
                case TABLE_SDK_CONFIG: {
                    keyUsageType = 1;
                    ivKeyName = StorageKey.kSdkConfigDataIv;
                    encKeyName = StorageKey.kSdkConfigDataKey;
                    versionKeyName = StorageKey.kSdkConfigDataKeyVersion;
                    secretKeyName = StorageKey.kSdkConfigDataTableSecret;

                    break;
                }
                case TABLE_FILES: {
                    keyUsageType = 3;

                    ivKeyName = StorageKey.kFileDataIv;
                    encKeyName = StorageKey.kFileDataKey;
                    versionKeyName = StorageKey.kFileDataKeyVersion;
                    secretKeyName = StorageKey.kFileDataTableSecret;

                    break;
                }
                case TABLE_REGISTRATION: {
                    keyUsageType = 2;
                    ivKeyName = StorageKey.kRegistrationDataIv;
                    encKeyName = StorageKey.kRegistrationDataKey;
                    versionKeyName = StorageKey.kRegistrationDataKeyVersion;
                    secretKeyName = StorageKey.kRegistrationDataTableSecret;

                    break;
                }
                case TABLE_LC_MESSAGES: {
                    keyUsageType = 7;

                    ivKeyName = StorageKey.kLcMessageDataIv;
                    encKeyName = StorageKey.kLcMessageDataKey;
                    versionKeyName = StorageKey.kLcMessageDataKeyVersion;
                    secretKeyName = StorageKey.kLcMessageDataTableSecret;

                    break;
                }
                case TABLE_BLE_CONFIG: {
                    keyUsageType = 5;

                    ivKeyName = StorageKey.kBleConfigDataIv;
                    encKeyName = StorageKey.kBleConfigDataKey;
                    versionKeyName = StorageKey.kBleConfigDataKeyVersion;
                    secretKeyName = StorageKey.kBleConfigDataTableSecret;

                    break;
                }
                case TABLE_DEVICE_INFO: {
                    keyUsageType = 6;

                    ivKeyName = StorageKey.kDeviceInfoDataIv;
                    encKeyName = StorageKey.kDeviceInfoDataKey;
                    versionKeyName = StorageKey.kDeviceInfoDataKeyVersion;
                    secretKeyName = StorageKey.kDeviceInfoDataTableSecret;

                    break;
                }
                case TABLE_CERT_DATA: {
                    keyUsageType = 4;

                    ivKeyName = StorageKey.kCertDataIv;
                    encKeyName = StorageKey.kCertDataKey;
                    versionKeyName = StorageKey.kCertDataKeyVersion;
                    secretKeyName = StorageKey.kCertDataTableSecret;

                    break;
                }
                default: {
                    throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Error"));
                }
            }

                byte[] iv = secureStore.getBytes(ivKeyName);

                byte[] internalWrappedKey = null;

                if (!keyStore.usesSoftwareKeys())
                {
                    // Only non-software keystores have a stored wrapped table secret. Software
                    // keystores get an empty array, matching the skipped write in
                    // restoreTableKeys.
                    internalWrappedKey = secureStore.getBytesDefault(secretKeyName);
                }
                else
                {
                    internalWrappedKey = new byte[0];
                }

                // This branch must agree with the one restoreTableKeys took when it created the
                // table. The raw-key path reads the key restoreTableKeys stored, and the
                // authenticated path re-imports the exported wrapped key using only the secret and
                // the IV.
                if (!keyStore.requiresKeyAuthentication())
                {
                    secureStore.getIntFromStorage(versionKeyName);
                    byte[] wrappedKey = secureStore.getBytesSafe(encKeyName);

                    keyStore.importKey(keyUsageType, internalWrappedKey, iv, wrappedKey);
                }
                else
                {
                    keyStore.importWrappedKey(keyUsageType, internalWrappedKey, iv);
                }
        }
        catch (Exception ex)
        {
            throw new StorageException(SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", ex), ex);
        }
    }

    /**
     * Logs at verbose level under the "StorageManager" tag.
     */
    private void logInfo(String msg)
    {
        SdkUtils.logVerbose("StorageManager", msg);
    }

    /**
     * Stored in the mobile app ID entry, which getTimestamp reads back. The defaults write -1
     * here, and updateConfiguration writes the caller's time.
     */
    public void setTimeMillis(long value) throws StorageException
    { secureStore.setMobileAppId(value); }

    public void setBleRole(String value) throws StorageException
    { secureStore.setBleRole(value); }

    /**
     * Writes the capabilities entry, which getSdkFlags reads back. This is separate from the
     * registration capabilities.
     */
    public void setSdkFlags(RfInterfaces capabilities) throws StorageException
    { secureStore.setCapabilities(capabilities); }

    /**
     * saveFile is used here, while setApplication goes through saveFileContent.
     */
    public void saveApplication(SdkFile value) throws StorageException
    { secureStore.saveFile(value); }

    /**
     * Stored in the device ID entry, which getPairingToken reads back.
     */
    public void setSessionKey(String value) throws StorageException
    { secureStore.setDeviceId(value); }

    /**
     * Tries to open the tables. If that fails, it wipes the entire secure store and tries once
     * more. For example, a stale magic word fails the first attempt, after which the tables are
     * rebuilt with fresh keys and defaults and the second attempt passes. A second failure throws,
     * and any data from before the reset is gone.
     */
    public void openDatabase(SecurityCategory securityCategory) throws StorageException
    {
        boolean openRes = tryOpen(securityCategory);

        if (openRes == false)
        {
            // Reset and retry
            resetDatabase();

            openRes = tryOpen(securityCategory);

            if (openRes == false)
            {
                // Unrecoverable error
                throw new StorageException(SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unable to init database"));
            }
        }
    }

    /**
     * Stored in the mobile instance ID entry, which getRegistrationId reads back.
     */
    public void setName(String value) throws StorageException
    { secureStore.setMobileInstanceId(value); }

    public void clearData()
    {
        secureStore.clearFilesAndRegistration(); 
    }

    /**
     * Stored in the phone model entry, which getLastError reads back.
     */
    public void setDeviceSerial(String value) throws StorageException
    { secureStore.setPhoneModel(value); }

    /**
     * Only the stored device-info category is updated. The securityLevel field and the active
     * keystore stay as they are, so getSecurityLevel still returns the category chosen in
     * initialize.
     */
    public void setSecurityLevel(SecurityCategory securityCategory) throws StorageException
    {
        // Update stored
        secureStore.setDeviceInfoSecurityCategory(securityCategory);
    }

    /**
     * Stored in the OS version entry, which getLastMessage reads back.
     */
    public void setDeviceVendor(String value) throws StorageException
    { secureStore.setOsVersion(value); }

    /**
     * Clears the in-memory flag first, then the legacy device-info converted flag. A failure of
     * the second step is ignored, so the in-memory flag is still false.
     */
    public void resetRegistered()
    {
        registered = false;

        try
        {
            database.setDeviceInfoConverted(false);
        }
        catch (Exception ignored)
        {
            // Ignore
        }
    }

    /**
     * Stored in the phone vendor entry, which getServerUrl reads back.
     */
    public void setDeviceId(String value) throws StorageException
    { secureStore.setPhoneVendor(value); }

    public void setPushToken(String value) throws StorageException
    { secureStore.setPushToken(value); }

    /**
     * Stored in the SDK version entry, which getSessionId reads back.
     */
    public void setDeviceFirmware(String value) throws StorageException
    { secureStore.setSdkVersion(value); }

    public PushTokenType getPushProvider() throws StorageException
    { return secureStore.getPushType(); }

    /**
     * Returns the LC messages loaded from the secure store as a JSON array.
     */
    public JSONArray getCardsJson() throws StorageException
    { return secureStore.loadLcMessages(); }

    /**
     * Reads the RSSI value that setRssiThreshold writes.
     */
    public int getCounter() throws StorageException
    { return secureStore.getRssi(); }

    public ArrayList<SdkFile> getApplications() throws StorageException
    { return secureStore.loadFiles(); }

    public String getSessionId() throws StorageException
    { return secureStore.getSdkVersion(); }

    /**
     * Reads the BLE power level that setBleConnectionType writes.
     */
    public Priority getBleConnectionType() throws StorageException
    { return secureStore.getBlePowerLevel(); }

    public RfInterfaces getSdkFlags() throws StorageException
    { return secureStore.getCapabilities(); }

    /**
     * Returns the category chosen in memory, which is NONE until initialize assigns it.
     * getStoredSecurityLevel and getProtectionLevel read the two persisted values instead.
     */
    public SecurityCategory getSecurityLevel()
    { return securityLevel; }

    public SecurityCategory getProtectionLevel() throws StorageException
    { return secureStore.getDeviceInfoSecurityCategory(); }

    public SecurityCategory getStoredSecurityLevel() throws StorageException
    { return secureStore.getSecurityCategory(); }

    public boolean isDatabaseReady()
    { return databaseReady; }

    /**
     * Gives the total LC message count. getConfigVersion returns countLcMessages and getCount
     * counts up to a given value.
     */
    public int getDeviceCounter() throws StorageException
    { return secureStore.countLcMessagesTotal(); }

    public boolean isRegistered()
    { return registered; }

    public String getPairingToken() throws StorageException
    { return secureStore.getDeviceId(); }

    /**
     * Brings the manager into a usable state. It creates and initialises the store, resolves the
     * security category and builds its keystore. It then opens the tables, persists the category
     * if none was stored, repairs certificate entries, and finally reads the legacy store's flags
     * into databaseReady and registered. Calling it again replaces the store and keystore with new
     * instances.
     */
    public void initialize() throws StorageException
    {
        secureStore = new SecureStorage(context);
        secureStore.init();

        // Get stored table type status
        boolean hasSdkConfig = secureStore.hasSdkConfig();

        secureStore.setUseSecondary(hasSdkConfig);

        // Read stored state
        boolean isSecurityCategorySet  = false;
        // This local hides the field of the same name. The field is assigned only after the
        // category has been resolved and the keystore built.
        SecurityCategory securityLevel = null;

        try
        {
            // If reading the stored category throws, it is treated as UNKNOWN and not marked as
            // set, so the chosen category is persisted after the open.
            securityLevel = getStoredSecurityLevel();
            isSecurityCategorySet = true;
        }
        catch (Exception ex)
        {
            // Assume unknown
            securityLevel = SecurityCategory.UNKNOWN;
        }

        // An unknown category is resolved as follows. An existing SDK config means NONE. Otherwise
        // the hardware keystore's detection is used, and a detection failure falls back to
        // SW_PROTECTION; for example, on a fresh install where detection throws, the
        // software-protected store and primary tables are used.
        if (securityLevel == SecurityCategory.UNKNOWN)
        {
            if (hasSdkConfig)
            {
                securityLevel = SecurityCategory.NONE;
            }
            else
            {
                // Detect supported security category: hardware-backed keys where the device can
                // make them, else the software-protected store.
                try
                {
                    securityLevel = new HardwareKeyStore().detectSecurityCategory();
                }
                catch (KeyStoreFailure ex)
                {
                    securityLevel = SecurityCategory.SW_PROTECTION;
                }
            }
        }

        // Init keystore by security level
        initKeyStore(securityLevel);

        // On the NONE path, the config and registration keys are imported before the open. A
        // failure here leaves initialize without the reset-and-retry that openDatabase gives.
        if (securityLevel == SecurityCategory.NONE)
        {
            loadTable(StoreSchema.TableName.TABLE_SDK_CONFIG);

            loadTable(StoreSchema.TableName.TABLE_REGISTRATION);

            secureStore.isRegistered();
        }

        // Must be assigned before openDatabase, because the default writers persist this field as
        // the current category.
        this.securityLevel = securityLevel;

        // Open db content
        openDatabase(securityLevel);

        if (isSecurityCategorySet == false)
        {
            // Persist the security category in use
            secureStore.setCurrentSecurityCategory(securityLevel);
        }

        repairCertificates();

        try
        {
            // Open legacy database
            database = new WalletStore(context, "helix.db", 1);
            database.open();

            // Check for pending storage setup
            if (database.isSetupPending())
            {
                databaseReady = false;
            }
            else
            {
                // Only a converted flag of 0 marks the store as ready for migration. For example,
                // 1, 2 or any other value keeps updateConfiguration from running.
                byte convState = database.getStorageConvertedFlag();

                switch (convState)
                {
                    case 0:{
                        databaseReady = true;
                        break;
                    }
                    case 1:{
                        databaseReady = false;
                        break;
                    }
                    case 2:{
                        databaseReady = false;
                        break;
                    }
                    default:{
                        databaseReady = false;
                        break;
                    }
                }
            }

            // This check is independent of the ready state above. A device-info converted flag of
            // 0 alone sets registered to true.
            if (database.getDeviceInfoConvertedFlag() == 0)
            {
                this.registered = true;
            }
        }
        catch (Exception ex)
        {
            databaseReady = false;
        }
    }

    /**
     * Reads the registered entry that setLocked writes.
     */
    public boolean isDeviceRegistered() throws StorageException
    { return secureStore.isRegistered(); }

    public int getConfigVersion() throws StorageException
    { return secureStore.countLcMessages(); }

    public long getTimestamp() throws StorageException
    { return secureStore.getMobileAppId(); }

    public String getRegistrationId() throws StorageException
    { return secureStore.getMobileInstanceId(); }

    /**
     * Always returns three entries in a fixed order: the primary certificate, then backup 1, then
     * backup 2. Each is parsed from the stored certificate data.
     */
    public Certificate[] getNonProductionCertificates() throws StorageException
    {
        List<Certificate> certificateList = new ArrayList<Certificate>();

        certificateList.add(SdkUtils.parseCertificate(secureStore.getCertData(StorageKey.kCertNonProduction)));
        certificateList.add(SdkUtils.parseCertificate(secureStore.getCertData(StorageKey.kCertNonProduction_Backup_1)));
        certificateList.add(SdkUtils.parseCertificate(secureStore.getCertData(StorageKey.kCertNonProduction_Backup_2)));

        return certificateList.toArray(new Certificate[0]);
    }

    public int getCount(int categoryName) throws StorageException
    { return secureStore.countLcMessagesUpTo(categoryName); }

    public OsType getDeviceStatus() throws StorageException
    { return secureStore.getOsType(); }

    public String getLastError() throws StorageException
    { return secureStore.getPhoneModel(); }

    public String getLastMessage() throws StorageException
    { return secureStore.getOsVersion(); }

    public String getServerUrl() throws StorageException
    { return secureStore.getPhoneVendor(); }

    /**
     * Migrates the legacy store into the secure store when initialize found it ready. The steps
     * are BLE settings, registration state, the caller's timestamp, then conversion and saving of
     * applications. Any exception in these steps counts as a failure, but a single application
     * that fails to save does not. The outcome sets the legacy conversion flags, and this method
     * never throws.
     */
    public void updateConfiguration(long timeMillis)
    {
        boolean hasFailures = false;

        if (databaseReady == false)
        {
            // Not ready
            return;
        }

        try
        {
            // Migrate settings
            applyBleSettings();

            // Restore registration state
            restoreRegistrationState();

            // Apply current timestamp
            setTimeMillis(timeMillis);

            // Load old data
            List<WalletApplication> apps = database.loadApplications();

            // Convert and save
            ArrayList<SdkFile> convApps = convertApplications(apps);

            for (SdkFile currConvApp : convApps)
            {
                try
                {
                    saveApplication(currConvApp);
                }
                catch (StorageException ignored)
                {
                   // Ignore
                }
            }
        }
        catch (Exception ignored)
        {
            // Once a failure is recorded, the steps after it are skipped. For example, an
            // exception from restoreRegistrationState means the timestamp and applications are
            // never written.
            hasFailures = true;
        }

        try
        {
            if (hasFailures == false)
            {
                // On success the legacy storage is marked converted, registration is marked, and
                // the legacy tables are deleted. databaseReady is not changed here.
                database.setStorageConverted(true);

                try
                {
                    // Mark registration state
                    registered = true;
                    database.setDeviceInfoConverted(true);
                }
                catch (Exception ignored)
                {
                    // Ignore
                }

                // Cleanup old stuff
                deleteLegacyTables();
            }
            else
            {
                // Reset registration
                this.setLocked(false);
                database.setStorageConverted(false);
            }
        }
        catch (Exception ignored)
        {
            // Ignore
        }
    }

    /**
     * Builds the same three-entry list as getNonProductionCertificates, but from the production
     * keys.
     */
    public Certificate[] getProductionCertificates() throws StorageException
    {
        List<Certificate> certificateList = new ArrayList<Certificate>();

        certificateList.add(SdkUtils.parseCertificate(secureStore.getCertData(StorageKey.kCertProduction)));
        certificateList.add(SdkUtils.parseCertificate(secureStore.getCertData(StorageKey.kCertProduction_Backup_1)));
        certificateList.add(SdkUtils.parseCertificate(secureStore.getCertData(StorageKey.kCertProduction_Backup_2)));

        return certificateList.toArray(new Certificate[0]);
    }

    /**
     * Reads the push token that setPushToken writes.
     */
    public String getSecretKey() throws StorageException
    { return secureStore.getPushToken(); }

    public void setRegistrationCapabilities(RfInterfaces capabilities) throws StorageException
    { secureStore.setRegistrationCapabilities(capabilities); }

    public RfInterfaces getRegistrationCapabilities() throws StorageException
    { return secureStore.getRegistrationCapabilities(); }

    public void setBleConnectionType(Priority value) throws StorageException
    { secureStore.setBlePowerLevel(value); }

    /**
     * Goes through saveFileContent, while saveApplication uses saveFile.
     */
    public void setApplication(SdkFile value) throws StorageException
    { secureStore.saveFileContent(value); }

    public void setCardSettings(LcMessage value) throws StorageException
    { secureStore.saveLcMessage(value); }

    public void setDeviceStatus(OsType value) throws StorageException
    { secureStore.setOsType(value); }

    public void setPushProvider(PushTokenType value) throws StorageException
    { secureStore.setPushType(value); }

    /**
     * Writes the stored registered entry, which isDeviceRegistered reads back. The in-memory
     * registered field is not changed.
     */
    public void setLocked(boolean value) throws StorageException
    { secureStore.setRegistered(value); }

    public void setRssiThreshold(int value) throws StorageException
    { secureStore.setRssi(value); }
}
