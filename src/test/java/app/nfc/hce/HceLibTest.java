package app.nfc.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcCardEmulation;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import lib.ActiveInterface;
import lib.AidMode;
import lib.LibSource;
import lib.LibState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class HceLibTest {
    private static final long SERVICE_ID = 0x1234;
    private static final byte[] SELECT = hex("00A4040010" + "A0000003570007" + "00001234" + "00" + "00000000");
    private static final byte[] ANSWER = hex("CAFE9000");

    /** The AIDs the device's card-emulation service holds, by handler component. */
    private final Map<ComponentName, List<String>> registeredAids = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private Application context;
    private NfcAdapter adapter;
    private HceLib lib;

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A device with NFC on, host card emulation and the system's card-emulation service. */
    @Before
    public void nfcDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        INfcCardEmulation service = (INfcCardEmulation) Proxy.newProxyInstance(
                INfcCardEmulation.class.getClassLoader(), new Class<?>[] {INfcCardEmulation.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "registerAidGroupForService":
                            registeredAids.put((ComponentName) args[1], ((AidGroup) args[2]).getAids());
                            return true;
                        case "getAidGroupForService":
                            List<String> aids = registeredAids.get((ComponentName) args[1]);
                            return aids == null ? null : new AidGroup(aids, (String) args[2]);
                        case "removeAidGroupForService":
                            return registeredAids.remove((ComponentName) args[1]) != null;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        setStatic(NfcAdapter.class, "sCardEmulationService", service);
        setStatic(CardEmulation.class, "sService", service);

        // Android starts the exchange service when the library binds it.
        NfcHceExchange exchange = Robolectric.buildService(NfcHceExchange.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, NfcHceExchange.class), exchange.onBind(new Intent()));
    }

    /** Records each event; answers a reader's data with ANSWER, as the reader plugin does. */
    private final ActiveInterface listener = new ActiveInterface() {
        private void add(String event) {
            synchronized (events) {
                events.add(event);
                events.notifyAll();
            }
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

    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            while (!events.contains(event) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                events.wait(50);
            }
            assertTrue(event + " in " + events, events.contains(event));
        }
    }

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
        awaitEvent("enabled 4660 ProjectIdMode");
        assertEquals(List.of("A000000357000700001234" + "00" + "00000000"),
                registeredAids.get(new ComponentName(context, NfcHceHandler.class)));

        // The NFC system binds the handler and sends it the reader's SELECT.
        NfcHceHandler handler = Robolectric.buildService(NfcHceHandler.class).create().get();
        Messenger toHandler = new Messenger(handler.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        List<byte[]> responses = new ArrayList<>();
        Messenger fromHandler = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message message) {
                responses.add(message.getData().getByteArray("data"));
            }
        });
        Message command = Message.obtain(null, 0); // HostApduService.MSG_COMMAND_APDU
        Bundle data = new Bundle();
        data.putByteArray("data", SELECT);
        command.setData(data);
        command.replyTo = fromHandler;
        toHandler.send(command);
        shadowOf(Looper.getMainLooper()).idle();

        awaitEvent("data 4660 ProjectIdMode " + SELECT.length);
        assertEquals(1, responses.size());
        assertArrayEquals(ANSWER, responses.get(0));
    }

    @Test
    public void switchingNfcOffReportsTheLibraryNotActivated() throws Exception {
        startedLib();
        shadowOf(adapter).setEnabled(false);
        context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        awaitEvent("LibSourceHce LibStateErrorNotActivated");
    }

    @Test
    public void disablingAServiceRemovesItsAidAndReportsItDisabled() throws Exception {
        startedLib();
        lib.addService(SERVICE_ID, AidMode.MobileAppIdMode);
        lib.enableService(SERVICE_ID, AidMode.MobileAppIdMode);
        awaitEvent("enabled 4660 MobileAppIdMode");
        assertTrue(lib.disableService(SERVICE_ID, AidMode.MobileAppIdMode));
        awaitEvent("disabled 4660 MobileAppIdMode");
        List<String> left = registeredAids.get(new ComponentName(context, NfcHceHandler.class));
        assertTrue(String.valueOf(left), left == null || left.isEmpty());
    }
}
