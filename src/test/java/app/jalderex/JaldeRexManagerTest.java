package app.jalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import host.NfcDevice;
import host.Stores;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.api.ActiveInterface;
import sdk.core.FileInfo;
import sdk.core.FileKeyFormat;
import sdk.core.ProximityTransport;
import sdk.error.SdkException;

@RunWith(RobolectricTestRunner.class)
public class JaldeRexManagerTest {
    private Application context;
    private NfcDevice device;

    /** A phone that ran the older wallet app, with NFC; the SDK not yet made. */
    @Before
    public void upgradedPhone() throws Exception {
        Stores.restartApp();
        context = RuntimeEnvironment.getApplication();
        device = new NfcDevice(context);
    }

    /** The older wallet app's registration becomes the SDK's, for BLE only, as the upgrade stores it. */
    @Test
    public void startsAnUpgradedPhoneRegisteredForBleOnly() throws Exception {
        Stores.legacyWallet(context, "wallet-9", Stores.walletApplication("DEF1#7#1001", 3, "Door"));
        ActiveInterface sdk = JaldeRexManager.getInstance(context);
        assertFalse(sdk.isStarted());

        sdk.start(42, "user", "password", "https://backend.invalid/");
        assertTrue(sdk.isStarted());
        assertTrue(sdk.isRegistered());
        List<FileInfo> files = sdk.listCards();
        assertEquals(1, files.size());

        try {
            sdk.activateRfInterface(ProximityTransport.NFC_HCE);
            fail("HCE activated on a BLE registration");
        } catch (SdkException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("INTERFACE_NOT_REGISTERED"));
        }
        assertTrue(device.aidsOfHandler() == null);
    }

    @Test
    public void callsBeforeStartOrRegistrationAreRefused() throws Exception {
        ActiveInterface sdk = JaldeRexManager.getInstance(context);
        try {
            sdk.activateRfInterface(ProximityTransport.NFC_HCE);
            fail("activated before start");
        } catch (SdkException expected) {
            // not started
        }
        sdk.start(42, "user", "password", "https://backend.invalid/");
        assertFalse(sdk.isRegistered());
        try {
            sdk.activateRfInterface(ProximityTransport.NFC_HCE);
            fail("activated unregistered");
        } catch (SdkException expected) {
            // not registered
        }
    }

    @Test
    public void lcMessagesForAReaderHoldAtMost200Bytes() throws Exception {
        Stores.legacyWallet(context, "wallet-9");
        ActiveInterface sdk = JaldeRexManager.getInstance(context);
        sdk.start(42, "user", "password", "https://backend.invalid/");
        sdk.sendLcMessage(new byte[200], FileKeyFormat.ENCRYPTED_MACED_FILE_KEYS, ProximityTransport.NFC_HCE);
        try {
            sdk.sendLcMessage(new byte[201], FileKeyFormat.ENCRYPTED_MACED_FILE_KEYS, ProximityTransport.NFC_HCE);
            fail("sent an LC message over 200 bytes");
        } catch (SdkException expected) {
            // too long
        }
    }
}
