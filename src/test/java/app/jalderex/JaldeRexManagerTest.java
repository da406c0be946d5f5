package app.jalderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import host.Events;
import host.NfcDevice;
import host.Stores;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.api.ActiveInterface;
import sdk.core.FileInfo;
import sdk.core.FileKeyFormat;
import sdk.core.IdentifierType;
import sdk.core.NfcState;
import sdk.core.ProximityTransport;
import sdk.error.SdkException;
import sdk.listener.FileListener;

@RunWith(RobolectricTestRunner.class)
public class JaldeRexManagerTest {
    private static final String AID = "A0000003570007" + "0000002A" + "01" + "00000000";

    private Application context;
    private NfcDevice device;
    private final List<String> events = new ArrayList<>();

    private final FileListener listener = new FileListener() {
        @Override
        public void onStateChanged(ProximityTransport transport, NfcState state) {
            Events.add(events, transport + " " + state);
        }

        @Override
        public void onDataRead(long identifier, IdentifierType type, ProximityTransport transport) {}

        @Override
        public void onDataWritten(long identifier, IdentifierType type, ProximityTransport transport) {}
    };

    /** A phone that ran the older wallet app, with NFC; the SDK not yet made. */
    @Before
    public void upgradedPhone() throws Exception {
        Stores.restartApp();
        context = RuntimeEnvironment.getApplication();
        device = new NfcDevice(context);
    }

    @Test
    public void startsActivatesHceAndListsTheFiles() throws Exception {
        Stores.legacyWallet(context, "wallet-9", Stores.walletApplication("DEF1#7#1001", 3, "Door"));
        ActiveInterface sdk = JaldeRexManager.getInstance(context);
        assertFalse(sdk.isStarted());

        sdk.start(42, "user", "password", "https://backend.invalid/");
        assertTrue(sdk.isStarted());
        assertTrue(sdk.isRegistered());
        List<FileInfo> files = sdk.listCards();
        assertEquals(1, files.size());

        sdk.addFileListener(listener);
        sdk.activateRfInterface(ProximityTransport.NFC_HCE);
        assertEquals(List.of(AID), device.aidsOfHandler());
        assertTrue(sdk.isRfInterfaceActive(ProximityTransport.NFC_HCE));
        Events.await(events, "NFC_HCE ACTIVATED");

        sdk.deactivateRfInterface(ProximityTransport.NFC_HCE);
        assertTrue(device.aidsOfHandler() == null || device.aidsOfHandler().isEmpty());
        Events.await(events, "NFC_HCE DEACTIVATED");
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
