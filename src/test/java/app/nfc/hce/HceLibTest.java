package app.nfc.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import host.Events;
import host.NfcDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import lib.ActiveInterface;
import lib.AidMode;
import lib.LibSource;
import lib.LibState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HceLibTest {
    private static final long SERVICE_ID = 0x1234;
    private static final byte[] SELECT = NfcDevice.hex("00A4040010" + "A0000003570007" + "00001234" + "00" + "00000000");
    private static final byte[] ANSWER = NfcDevice.hex("CAFE9000");

    private final List<String> events = new ArrayList<>();
    private Application context;
    private NfcDevice device;
    private HceLib lib;

    @Before
    public void nfcDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        device = new NfcDevice(context);
    }

    /** Records each event; answers a reader's data with ANSWER, as the reader plugin does. */
    private final ActiveInterface listener = new ActiveInterface() {
        private void add(String event) {
            Events.add(events, event);
        }

        @Override
        public void onStateChanged(LibSource source, LibState state) {
            add(source + " " + state);
        }

        @Override
        public boolean onSendRequest(LibSource source, long id, AidMode mode, UUID transactionId) {
            add("send request " + id);
            return true;
        }

        @Override
        public void onReceiveWithData(LibSource source, long id, AidMode mode, byte[] data, UUID transactionId) {
            add("data " + id + " " + mode + " " + data.length);
            lib.sendData(id, mode, ANSWER);
        }

        @Override
        public void onSendRequestWithData(LibSource source, long id, AidMode mode, byte[] data, UUID transactionId) {
            add("sent data " + id);
        }

        @Override
        public void onServiceAdded(LibSource source, long id, AidMode mode) {
            add("enabled " + id + " " + mode);
        }

        @Override
        public void onServiceRemoved(LibSource source, long id, AidMode mode) {
            add("disabled " + id + " " + mode);
        }

        @Override
        public void onDisconnected(LibSource source, UUID transactionId) {
            add("disconnected");
        }
    };

    private HceLib startedLib() throws Exception {
        lib = new HceLib(context);
        lib.setListener(listener);
        lib.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        return lib;
    }

    @Test
    public void aReaderSelectsAnEnabledServiceAndGetsTheLibrarysAnswer() throws Exception {
        startedLib();
        assertTrue(lib.isReady());
        assertTrue(lib.addService(SERVICE_ID, AidMode.ProjectIdMode));
        assertTrue(lib.enableService(SERVICE_ID, AidMode.ProjectIdMode));
        Events.await(events, "enabled 4660 ProjectIdMode");
        assertEquals(List.of("A000000357000700001234" + "00" + "00000000"), device.aidsOfHandler());

        List<byte[]> responses = device.send(SELECT);
        Events.await(events, "data 4660 ProjectIdMode " + SELECT.length);
        assertEquals(1, responses.size());
        assertArrayEquals(ANSWER, responses.get(0));
    }

    @Test
    public void switchingNfcOffReportsTheLibraryNotActivated() throws Exception {
        startedLib();
        shadowOf(device.adapter).setEnabled(false);
        context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        Events.await(events, "LibSourceHce LibStateErrorNotActivated");
    }

    @Test
    public void disablingAServiceRemovesItsAidAndReportsItDisabled() throws Exception {
        startedLib();
        lib.addService(SERVICE_ID, AidMode.MobileAppIdMode);
        lib.enableService(SERVICE_ID, AidMode.MobileAppIdMode);
        Events.await(events, "enabled 4660 MobileAppIdMode");
        assertTrue(lib.disableService(SERVICE_ID, AidMode.MobileAppIdMode));
        Events.await(events, "disabled 4660 MobileAppIdMode");
        List<String> left = device.aidsOfHandler();
        assertTrue(String.valueOf(left), left == null || left.isEmpty());
    }
}
