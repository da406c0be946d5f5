package host;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import adobe.mobile.bridge.AdobeMobilePlugin;
import app.sdk.bridge.TelmerexMobileSdkPlugin;
import backendserver.ReplacementBackend;
import hce.host.HceUtils;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import ble.state.BleStatePlugin;
import inmobile.flutter.InMobilePlugin;
import lorvotor.bridge.SeosMobileSdkPlugin;
import com.google.gson.Gson;
import com.google.gson.ToNumberPolicy;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Flutter's part under Robolectric: attaches the plugins as Flutter's registrant would,
 * listens on their event channels, sends method calls and prints the replies and events.
 * Run on a calls file (one call a line: channel, method, JSON arguments; '#' starts a comment;
 * "@device bluetooth on|off" switches the adapter as the system would, "@device nfc" gives the
 * phone NFC with card emulation, "@backend ..." drives the replacement backend, "@wait MS" lets
 * asynchronous replies and events arrive):
 * mvn -q test -Dtest=FlutterHost -Dcalls=examples/ble.calls
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {BleRadio.GattServer.class, BleRadio.Advertiser.class})
public class FlutterHost {
    static final List<String> EVENT_CHANNELS = Arrays.asList(
            "com.sf.plugins/ble_state_plugin_events", "com.sf.plugins/adobe_mobile_sdk_start",
            "com.sf.plugins/telmerex_mobile_sdk_registration", "com.sf.plugins/telmerex_mobile_sdk_synchronization",
            "com.sf.plugins/telmerex_mobile_sdk_interface", "com.sf.plugins/telmerex_mobile_sdk_file",
            "com.sf.plugins/telmerex_mobile_sdk_reader", "com.MGMResorts.MGMResorts/seos_mobile_sdk_start",
            "com.MGMResorts.MGMResorts/seos_mobile_sdk_endpoint", "com.MGMResorts.MGMResorts/seos_mobile_sdk_reader");

    public final BinaryMessenger messenger = new BinaryMessenger();
    private ReplacementBackend backend;
    private NfcDevice nfc;
    private FileId readerFile;
    private byte[] readerKey;
    private int readerKeyType;
    /** Every event received so far, as "channel: value". */
    public final List<String> events = java.util.Collections.synchronizedList(new ArrayList<>());
    public Application application;
    public Activity activity;
    private final Gson gson = new Gson().newBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().disableHtmlEscaping().create();

    public FlutterHost start() {
        application = RuntimeEnvironment.getApplication();
        KeyStoreDevice.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(application, messenger);
        for (FlutterPlugin plugin : new FlutterPlugin[] {new BleStatePlugin(), new AdobeMobilePlugin(),
                new TelmerexMobileSdkPlugin(), new InMobilePlugin(), new SeosMobileSdkPlugin()}) {
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }
        for (String channel : EVENT_CHANNELS) {
            messenger.listen(channel, null, new EventChannel.EventSink() {
                public void success(Object event) { events.add(channel + ": " + json(event)); }
                public void error(String code, String message, Object details) {
                    events.add(channel + ": error " + code + " " + message + " " + json(details));
                }
                public void endOfStream() { events.add(channel + ": end"); }
            });
        }
        return this;
    }

    /**
     * Sends one call, lets the main looper run, and gives the reply as text; a reply that comes
     * later (from another thread) joins the events as "reply METHOD: ...".
     */
    public String call(String channel, String method, Object arguments) {
        final String[] reply = {null};
        final boolean[] returned = {false};
        try {
            invoke(channel, method, arguments, reply, returned);
        } catch (Exception e) {
            // Flutter's messenger answers Exceptions; anything else escapes the platform thread and
            // ends the app.
            reply[0] = "uncaught " + e;
        }
        idle();
        synchronized (reply) {
            returned[0] = true;
            return reply[0] == null ? "no reply" : reply[0];
        }
    }

    private void invoke(String channel, String method, Object arguments, String[] reply, boolean[] returned) {
        messenger.invokeMethod(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { answer("success " + json(result)); }
            public void error(String code, String message, Object details) {
                answer("error " + code + " " + message + " " + json(details));
            }
            public void notImplemented() { answer("not implemented"); }
            private void answer(String text) {
                synchronized (reply) {
                    if (returned[0]) events.add("reply " + method + ": " + text);
                    else reply[0] = text;
                }
            }
        });
    }

    /** Sends one call and waits (up to ten seconds) for its reply, however late it comes. */
    public String awaitReply(String channel, String method, Object arguments) throws InterruptedException {
        int seen = events.size();
        String reply = call(channel, method, arguments);
        for (int i = 0; reply.equals("no reply") && i < 500; i++) {
            waitFor(20);
            synchronized (events) {
                for (String event : events.subList(seen, events.size())) {
                    if (event.startsWith("reply " + method + ": ")) reply = event.substring(method.length() + 8);
                }
            }
        }
        return reply;
    }

    /** Switches the Bluetooth adapter and broadcasts the change, as the system does. */
    public void switchBluetooth(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    public void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Values as JSON; what JSON can't hold (a stack trace, say) as its text. */
    private String json(Object value) {
        try {
            return gson.toJson(value);
        } catch (RuntimeException e) {
            return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        }
    }

    /**
     * Whole numbers arrive as Integer where they fit, and {"$bytes": BASE64} as a byte array, as
     * Flutter's codec hands them on.
     */
    private Object fromJson(String json) {
        return json.isEmpty() ? null : narrow(gson.fromJson(json, Object.class));
    }

    @SuppressWarnings("unchecked")
    private static Object narrow(Object value) {
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) return ((Long) value).intValue();
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) list.add(narrow(item));
            return list;
        }
        if (value instanceof Map && ((Map<?, ?>) value).size() == 1 && ((Map<?, ?>) value).containsKey("$bytes")) {
            return java.util.Base64.getDecoder().decode((String) ((Map<?, ?>) value).get("$bytes"));
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) map.put(e.getKey(), narrow(e.getValue()));
            return map;
        }
        return value;
    }

    /** Lets the main looper run for a while, as replies and events from other threads arrive. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * The replacement backend (stubs/backendserver): "start USER PASSWORD" starts it and makes the
     * SDK trust it ($BACKEND in a call's arguments is its URL), "register PUBLIC-ID" sends
     * registerWithBackend with the code it issued, "deploy JSON" deploys a file record (with the
     * card's file operation as its member "operation"), "messages" prints what instances sent it.
     */
    private void backend(String command, String arguments) throws Exception {
        String[] words = arguments.split("\\s+", 2);
        switch (command) {
            case "start":
                System.setProperty("telmerex.backend.certificate", "target/backend/backend.pem");
                backend = ReplacementBackend.start("target/backend/backend.p12", words[0], words[1]);
                break;
            case "register":
                System.out.println("< " + call("com.sf.plugins/telmerex_mobile_sdk", "registerWithBackend",
                        backend.codeFor(words[0])));
                break;
            case "deploy":
                backend.deploy(new org.json.JSONObject(arguments));
                break;
            case "messages":
                for (String received : backend.received()) System.out.println("< backend " + received);
                break;
            default:
                throw new IllegalArgumentException("@backend " + command);
        }
    }

    /** The selected file and the key, in a session of its own: the session keys, or null if refused. */
    private byte[][] session() throws Exception {
        LcReader.lc(nfc, LcReader.selectFile(readerFile));
        return LcReader.authenticate(nfc, readerKey, readerKeyType, true);
    }

    /** One block of a PROCESS SECURE sub-command: the sub-command, the length, the data. */
    private static byte[] subCommand(int sub, byte[] data) {
        byte[] plain = new byte[16];
        plain[0] = (byte) sub;
        plain[1] = (byte) data.length;
        System.arraycopy(data, 0, plain, 2, data.length);
        return plain;
    }

    /**
     * A door reader at the phone over NFC (host/LcReader): "select PROJECT FILEID" (the id in
     * Base64) selects the phone's first service and the file, "key HEX ro|rw" authenticates with
     * that key; then, each in a session authenticated anew: "read" (16 bytes at 0), "write TEXT" (16
     * bytes at 0), "data HEX" (sent to the phone), "poll" (what the phone queued for the reader),
     * "tag1 HEX" (a Tag 1 context of at most 14 bytes, sub-commands 1 and 3); "leave" ends the
     * reader's link. Answers in hex.
     */
    private String reader(String command, String arguments) throws Exception {
        String[] words = arguments.split("\\s+");
        byte[][] keys = null;
        if (!command.equals("select") && !command.equals("leave")) {
            if (command.equals("key")) {
                readerKey = ByteCodec.decodeHex(words[0]);
                readerKeyType = words[1].equals("rw") ? 1 : 0;
            }
            keys = session();
            if (keys == null) return "refused";
        }
        switch (command) {
            case "select":
                readerFile = new FileId(Integer.parseInt(words[0]), Arrays.copyOf(ByteCodec.decode(words[1]), 12));
                List<String> aids = nfc.aidsOfHandler();
                if (aids == null || aids.isEmpty()) return "no service offered";
                String aid = aids.get(0);
                nfc.send(NfcDevice.hex("00A40400" + String.format("%02X", aid.length() / 2) + aid));
                return HceUtils.toHex(LcReader.lc(nfc, LcReader.selectFile(readerFile)));
            case "key":
                return "authenticated";
            case "leave":
                nfc.leave();
                return "left";
            case "read":
                return HceUtils.toHex(LcReader.readBinary(nfc, keys));
            case "write":
                byte[] written = Arrays.copyOf(arguments.getBytes(java.nio.charset.StandardCharsets.UTF_8), 16);
                return HceUtils.toHex(LcReader.lc(nfc, LcReader.secured(8, new byte[] {0, 0, 0, 0, 16}, written, keys)));
            case "data":
                return HceUtils.toHex(LcReader.processSecure(nfc, keys, subCommand(0, ByteCodec.decodeHex(words[0]))));
            case "poll":
                return HceUtils.toHex(LcReader.processSecure(nfc, keys, subCommand(0, new byte[0])));
            case "tag1":
                return HceUtils.toHex(LcReader.processSecure(nfc, keys, subCommand(1, ByteCodec.decodeHex(words[0])),
                        subCommand(3, new byte[0])));
            default:
                throw new IllegalArgumentException("@reader " + command);
        }
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) return;
        start();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            if (parts[0].equals("@device") && parts[1].equals("bluetooth")) {
                switchBluetooth(parts[2].equals("on"));
            } else if (parts[0].equals("@device") && parts[1].equals("nfc")) {
                nfc = new NfcDevice(application);
            } else if (parts[0].equals("@device") && parts[1].equals("ble")) {
                shadowOf(application.getPackageManager()).setSystemFeature(
                        android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
                switchBluetooth(true);
            } else if (parts[0].equals("@reader")) {
                System.out.println("< reader " + reader(parts[1], parts.length > 2 ? parts[2] : ""));
            } else if (parts[0].equals("@backend")) {
                backend(parts[1], parts.length > 2 ? parts[2] : "");
            } else if (parts[0].equals("@wait")) {
                waitFor(Long.parseLong(parts[1]));
            } else {
                String arguments = parts.length > 2 ? parts[2] : "";
                if (backend != null) arguments = arguments.replace("$BACKEND", backend.url());
                System.out.println("< " + call(parts[0], parts[1], fromJson(arguments)));
            }
            for (; printed < events.size(); printed++) System.out.println("event " + events.get(printed));
        }
        if (backend != null) backend.stop();
    }
}
