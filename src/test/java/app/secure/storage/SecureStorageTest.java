package app.secure.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.database.DatabaseHelper;
import app.keystore2.NoProtectionKeyStore;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import lc.sdk.model.Priority;
import lc.sdk.model.SdkFile;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.model.KeystoreUsage;
import sdk.model.RfInterfaces;
import sdk.model.SecurityCategory;
import telmerex.sdk.core.StatusCode;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private static final byte[] IV = new byte[16];
    private static final byte[] TABLE_KEY = "0123456789abcdef".getBytes();

    private Context context;

    @Before
    public void forgetOpenDatabases() throws Exception {
        for (String name : new String[] {"defaultInstance", "secondaryInstance", "cacheInstance"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
    }

    /** A started SecureStorage with the table keys imported, as StorageManager leaves it. */
    private SecureStorage open(boolean v23) throws Exception {
        SecureStorage storage = new SecureStorage(context);
        storage.init();
        storage.setUseSecondary(v23);
        NoProtectionKeyStore keys = new NoProtectionKeyStore();
        keys.initialize(SecurityCategory.NONE, KeystoreUsage.CORE);
        for (int id = 1; id <= 7; id++) {
            keys.importKey(id, new byte[0], IV, TABLE_KEY);
        }
        storage.attachCipher(keys);
        return storage;
    }

    private static SdkFile file(String fileId) throws Exception {
        return SdkFile.fromJson(0, "", new JSONObject()
                .put("storageVersion", 1).put("fileStatus", "deployed").put("fileType", 1)
                .put("fileVersion", 1).put("RFU0", 0).put("RFU1", 0).put("RFU2", 0).put("RFU3", 0)
                .put("fileId", new JSONObject().put("projectId", 1001).put("fileId", fileId))
                .put("metadataVersion", 1).put("targetPlugin", "PL1")
                .put("missingSeData", false).put("fileValid", true));
    }

    private static int reason(StorageException e) {
        return e.getStatus().getReason().getCode();
    }

    @Test
    public void keepsSettingsRegistrationAndFilesAcrossARestart() throws Exception {
        SecureStorage storage = open(false);
        storage.createTable(StoreSchema.TableName.TABLE_SDK_CONFIG);
        storage.createTable(StoreSchema.TableName.TABLE_FILES);
        storage.setBlePowerLevel(Priority.low);
        storage.setCurrentSecurityCategory(SecurityCategory.NONE);
        storage.setRegistered(true);
        storage.setDeviceId("device-1");
        storage.setMobileAppId(42L);
        storage.setRegistrationCapabilities(new RfInterfaces(false, true));
        storage.saveFile(file("AAECAwQFBgcICQoL"));
        storage.saveFile(file("CwoJCAcGBQQDAgEA"));

        forgetOpenDatabases();
        SecureStorage restarted = open(false);

        assertTrue(restarted.hasTable(StoreSchema.TableName.TABLE_FILES));
        assertEquals(Priority.low, restarted.getBlePowerLevel());
        assertEquals(SecurityCategory.NONE, restarted.getSecurityCategory());
        assertTrue(restarted.isRegistered());
        assertEquals("device-1", restarted.getDeviceId());
        assertEquals(42L, restarted.getMobileAppId());
        ArrayList<SdkFile> files = restarted.loadFiles();
        Set<String> names = new HashSet<>();
        for (SdkFile loaded : files) {
            names.add(loaded.getFileIdentifier().getName());
        }
        assertEquals(2, files.size());
        assertTrue(names.contains(file("AAECAwQFBgcICQoL").getFileIdentifier().getName()));
        assertTrue(names.contains(file("CwoJCAcGBQQDAgEA").getFileIdentifier().getName()));
    }

    @Test
    public void theV23FormatFindsValuesByNameInItsOwnTables() throws Exception {
        SecureStorage storage = open(true);
        storage.createTable(StoreSchema.TableName.TABLE_REGISTRATION);
        storage.setDeviceId("legacy-device");

        SecureStorage restarted = open(true);
        assertEquals("legacy-device", restarted.getDeviceId());
        restarted.setUseSecondary(false);
        assertFalse(restarted.hasTable(StoreSchema.TableName.TABLE_REGISTRATION));
    }

    @Test
    public void aChangedStoredValueIsReportedAsInvalidStorageData() throws Exception {
        SecureStorage storage = open(false);
        storage.createTable(StoreSchema.TableName.TABLE_SDK_CONFIG);
        storage.setDeviceId("device-1");

        // The V2.4 entry of the device id is row 205 of the shared table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("ARFAD").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues changed = new ContentValues();
        changed.put("val5", new byte[32]);
        assertEquals(1, db.update("AFSPV", changed, "id=?", new String[] {"205"}));
        db.close();

        try {
            storage.getDeviceId();
            fail("a changed entry was read");
        } catch (StorageException e) {
            assertEquals(StatusCode.INVALID_STORAGE_DATA.getCode(), reason(e));
        }
    }
}
