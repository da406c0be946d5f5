package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import host.Stores;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import lc.sdk.model.OsType;
import lc.sdk.model.Priority;
import lc.sdk.model.PushTokenType;
import lc.sdk.model.SdkFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.device.DeviceInfo;
import sdk.model.RfInterfaces;
import sdk.model.SecurityCategory;
import telmerex.sdk.core.SdkCore;
import telmerex.sdk.core.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    private Context context;

    /** The SDK core as StorageManager asks it for the device: only getStatus answers. */
    private static final SdkCore CORE = (SdkCore) Proxy.newProxyInstance(SdkCore.class.getClassLoader(),
            new Class<?>[] {SdkCore.class}, (proxy, method, args) -> method.getName().equals("getStatus")
                    ? new DeviceInfo("device-1", "Pixel", "Google", "15", PushTokenType.FCM, "token",
                            new RfInterfaces(false, true), OsType.ANDROID, SecurityCategory.SW_PROTECTION)
                    : null);

    @Before
    public void freshApp() throws Exception {
        Stores.forgetOpenDatabases();
        context = RuntimeEnvironment.getApplication();
    }

    private StorageManager started() throws Exception {
        StorageManager storage = new StorageManager(context, CORE);
        storage.initialize();
        return storage;
    }

    @Test
    public void keepsSettingsRegistrationAndFilesAcrossARestart() throws Exception {
        StorageManager storage = started();
        // No hardware-backed keys under Robolectric: the software-protected keystore is chosen.
        assertEquals(SecurityCategory.SW_PROTECTION, storage.getSecurityLevel());
        storage.setBleConnectionType(Priority.low);
        storage.setSessionKey("registration-token");
        storage.setName("instance-7");
        storage.saveApplication(Stores.sdkFile("AAECAwQFBgcICQoL"));
        storage.saveApplication(Stores.sdkFile("CwoJCAcGBQQDAgEA"));

        Stores.forgetOpenDatabases();
        StorageManager restarted = started();

        assertEquals(SecurityCategory.SW_PROTECTION, restarted.getStoredSecurityLevel());
        assertEquals(Priority.low, restarted.getBleConnectionType());
        assertEquals("registration-token", restarted.getPairingToken());
        Set<String> names = new HashSet<>();
        for (SdkFile loaded : restarted.getApplications()) {
            names.add(loaded.getFileIdentifier().getName());
        }
        assertEquals(Set.of(Stores.sdkFile("AAECAwQFBgcICQoL").getFileIdentifier().getName(),
                Stores.sdkFile("CwoJCAcGBQQDAgEA").getFileIdentifier().getName()), names);
    }

    @Test
    public void aLegacyWalletsRegistrationIsMigratedOnce() throws Exception {
        Stores.legacyWallet(context, "wallet-9");
        StorageManager storage = started();
        assertTrue(storage.isDatabaseReady());
        storage.updateConfiguration(1234L);

        assertTrue(storage.isRegistered());
        assertTrue(storage.isDeviceRegistered());
        assertEquals("wallet-9", storage.getRegistrationId());
        assertEquals(SdkUtils.encodeBase64("device".getBytes()), storage.getPairingToken());
        assertEquals(1234L, storage.getTimestamp());
        Stores.forgetOpenDatabases();
        assertFalse("the legacy tables are gone", started().isDatabaseReady());
    }

    @Test
    public void aLegacyWalletWithoutItsInstanceIdIsNotMigrated() throws Exception {
        Stores.legacyWallet(context, null);
        StorageManager storage = started();
        storage.updateConfiguration(1234L);

        assertFalse(storage.isRegistered());
        assertFalse(storage.isDeviceRegistered());
        Stores.forgetOpenDatabases();
        assertFalse("the wallet is marked not converted", started().isDatabaseReady());
    }
}
