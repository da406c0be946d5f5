package app.secure.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.keystore2.NoProtectionKeyStore;
import host.Stores;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;
import telmerex.sdk.core.StatusCode;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private static final byte[] IV = new byte[16];
    private static final byte[] TABLE_KEY = "0123456789abcdef".getBytes();

    private Context context;

    @Before
    public void freshApp() throws Exception {
        Stores.forgetOpenDatabases();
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

    private static int reason(StorageException e) {
        return e.getStatus().getReason().getCode();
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
