package host;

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
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Plays an NFC phone's part under Robolectric: the adapter (on, with host card emulation), the
 * system's card-emulation service (it keeps the AIDs registered per service), the start of the
 * exchange service when the library binds it, and a reader that sends APDUs to NfcHceHandler as
 * the NFC system does.
 */
public final class NfcDevice {
    public final Map<ComponentName, List<String>> registeredAids = new HashMap<>();
    public final NfcAdapter adapter;
    private final Application context;
    private Messenger toHandler;
    /** The NFC system's messenger: the handler answers every command through the first one. */
    private final List<byte[]> responses = new ArrayList<>();
    private final Messenger fromHandler = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message message) {
            responses.add(message.getData().getByteArray("data"));
        }
    });

    public NfcDevice(Application context) throws Exception {
        this.context = context;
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
        NfcHceExchange exchange = Robolectric.buildService(NfcHceExchange.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, NfcHceExchange.class), exchange.onBind(new Intent()));
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public List<String> aidsOfHandler() {
        return registeredAids.get(new ComponentName(context, NfcHceHandler.class));
    }

    /** A reader's command through the NFC system to the handler; the responses it got back. */
    public List<byte[]> send(byte[] apdu) throws Exception {
        if (toHandler == null) {
            NfcHceHandler handler = Robolectric.buildService(NfcHceHandler.class).create().get();
            toHandler = new Messenger(handler.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        }
        responses.clear();
        Message command = Message.obtain(null, 0); // HostApduService.MSG_COMMAND_APDU
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        command.setData(data);
        command.replyTo = fromHandler;
        toHandler.send(command);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(responses);
    }

    /** The reader leaves the field: the NFC system tells the handler the link is lost. */
    public void leave() throws Exception {
        if (toHandler != null) {
            toHandler.send(Message.obtain(null, 2, 0, 0)); // MSG_DEACTIVATED, DEACTIVATION_LINK_LOSS
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
