package app.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.FlutterHost;
import host.NfcDevice;
import host.Stores;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import backendserver.ReplacementBackend;
import host.BleRadio;
import host.LcReader;
import javax.crypto.Cipher;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import securefile.ReaderDriver;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleRadio.GattServer.class, BleRadio.Advertiser.class})
public class TelmerexMobileSdkPluginTest {
    private static final String CHANNEL = "com.sf.plugins/telmerex_mobile_sdk";

    private static final byte[] CARD_KEY = ByteCodec.decodeHex("00112233445566778899aabbccddeeff");
    private static final String SERVICE_AID = "A0000003570007" + "0000002A" + "01" + "00000000";

    private FlutterHost host;
    private NfcDevice device;

    /** An NFC phone that ran the older wallet app (registered, one card), the SDK not yet made. */
    @Before
    public void upgradedPhone() throws Exception {
        Stores.restartApp();
        device = new NfcDevice(RuntimeEnvironment.getApplication());
        Stores.legacyWallet(RuntimeEnvironment.getApplication(), "wallet-9",
                Stores.walletApplication("DEF1#7#1001", 3, "Door"));
        host = new FlutterHost().start();
    }

    private String call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void startsListsFilesAndSwitchesNfc() throws Exception {
        assertEquals("success null", call("instantiate", null));
        assertEquals("success false", call("isStarted", null));
        assertEquals("success null", call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", "https://backend.invalid/")));
        assertEquals("success true", call("isStarted", null));
        assertEquals("success true", call("isRegistered", null));
        assertEquals("success true", call("isRfInterfaceSupported", "nfc"));
        assertEquals("success null", call("setLcProjectAddressingMode", false));

        String files = call("getAllFiles", List.of());
        assertTrue(files, files.contains("\"displayName\":\"Door\""));
        String fileId = files.replaceAll(".*\"fileId\":\"([0-9A-F]*)\".*", "$1");
        assertEquals("success null", call("activateFile", fileId));
        assertEquals("success null", call("setFileAsDefault", Map.of("active", true, "fileId", fileId)));
        assertEquals("success null", call("deactivateFile", fileId));
        assertEquals("success null", call("sendLcMessage", Map.of("command", new byte[] {1, 2, 3}, "interface", "nfc")));

        assertEquals("success null", call("activateRfInterface", "nfc"));
        assertEquals("success true", call("isRfInterfaceActive", "nfc"));
        assertEquals("success null", call("deactivateRfInterface", "nfc"));
        assertEquals("success false", call("isRfInterfaceActive", "nfc"));
        assertSwitchedOnceEach("nfc");
    }

    @Test
    public void switchesBleWhereThePhoneHasIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        call("instantiate", null);
        call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", "https://backend.invalid/"));
        assertEquals("success true", call("isRfInterfaceSupported", "ble"));
        assertEquals("success null", call("activateRfInterface", "ble"));
        assertEquals("success true", call("isRfInterfaceActive", "ble"));
        assertEquals("success null", call("deactivateRfInterface", "ble"));
        assertEquals("success false", call("isRfInterfaceActive", "ble"));
        assertSwitchedOnceEach("ble");
    }

    /** One _interface event for the activation and one for the deactivation. */
    private void assertSwitchedOnceEach(String rf) throws InterruptedException {
        String event = "com.sf.plugins/telmerex_mobile_sdk_interface: {\"interface\":\"" + rf + "\",\"state\":\"";
        awaitEvent(event + "deactivated\"}");
        Thread.sleep(300);
        host.idle();
        for (String state : List.of("activated", "deactivated")) {
            assertEquals(host.events.toString(), 1, host.events.stream().filter((event + state + "\"}")::equals).count());
        }
    }

    @Test
    public void badArgumentsAndUnknownFilesAreRefused() {
        call("instantiate", null);
        call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", "https://backend.invalid/"));
        assertTrue(call("activateRfInterface", "wifi").startsWith("error TelmerexMobileSdkError Malformed"));
        assertTrue(call("activateFile", 7).startsWith("error TelmerexMobileSdkError Malformed"));
        assertTrue(call("activateFile", "00").startsWith("error TelmerexMobileSdkError File not found"));
    }

    /** A file the backend deploys: project 1001, a 12-byte id, with its display name. */
    private static JSONObject deployedFile() throws Exception {
        return new JSONObject()
                .put("fileInfo", new JSONObject()
                        .put("fileName", new JSONObject().put("projectId", 1001).put("fileId", "AAECAwQFBgcICQoL"))
                        .put("fileStateSdk", "deployed").put("metadataVersion", 1))
                .put("targetPlugin", "PL1")
                .put("metadata", new JSONObject().put("meta", new JSONArray()
                        .put(new JSONObject().put("systemParamName", "displayName")
                                .put("value", new JSONObject().put("stringValue", "Office")))));
    }

    @Test
    public void registersSynchronizesAndUnregistersWithTheBackend() throws Exception {
        ReplacementBackend backend = freshPhoneAndBackend();
        try {
            call("instantiate", null);
            assertEquals("success null", call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                    "lcAppId", 42, "lcServerUrl", backend.url())));
            assertEquals("success false", call("isRegistered", null));

            assertEquals("success null", call("initiateRegistration", Map.of("publicRegistrationId", "P-1",
                    "rfInterfaces", List.of("nfc"), "confirmationMethod", "sms")));
            awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"started\"");
            assertEquals("success null", call("registerWithBackend", backend.codeFor("P-1")));
            awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"complete\"");
            assertEquals("success true", call("isRegistered", null));

            backend.deploy(deployedFile());
            assertEquals("success null", call("synchronizeWithBackend", null));
            awaitEvent("com.sf.plugins/telmerex_mobile_sdk_synchronization: \"synchronized\"");
            String files = call("getAllFilesWithState", Map.of("state", "deployed", "metadataMappings",
                    List.of(Map.of("key", "displayName", "type", "string"))));
            assertTrue(files, files.contains("Office"));

            assertEquals("success null", call("unregister", null));
            awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"unregistered\"");
        } finally {
            backend.stop();
            System.clearProperty("telmerex.backend.certificate");
        }
    }

    /** The migrated file's card as the reader plugin holds it: project 1001, "DEF1" and qualifier 3. */
    private static FileId heldCard() throws Exception {
        FileId name = new FileId(1001, new byte[] {'D', 'E', 'F', '1', 0, 0, 0, 0, 0, 0, 0, 3});
        ReaderDriver driver = new ReaderDriver(RuntimeEnvironment.getApplication());
        driver.begin();
        driver.writeFile(driver.openFromJson(new JSONObject().put("fileName", FileId.toJson(name))
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", false).put("hce", true))
                .put("keyK2ROHash", "00112233445566778899aabbccddeeff").put("keyK2RWHash", "00112233445566778899aabbccddeeff")
                .put("keyK2WOHash", "00112233445566778899aabbccddeeff").put("keyK2EHash", "00112233445566778899aabbccddeeff")
                .put("keyDeriveInfo", "01020304").put("keyRO", "00112233445566778899aabbccddeeff")
                .put("keyRW", "00112233445566778899aabbccddeeff").put("keyWO", "00112233445566778899aabbccddeeff")
                .put("data", "63617264202334322062616c616e6365"), name));
        driver.endTransaction();
        driver.commit();
        return name;
    }

    /** A MACed message of the session: the encrypted 16 bytes for plain, then the MAC. */
    private static byte[] secured(int code, byte[] header, byte[] plain, byte[][] keys) throws Exception {
        byte[] message = new byte[2 + header.length + 16 + 8];
        message[0] = (byte) (message.length - 1);
        message[1] = (byte) code;
        System.arraycopy(header, 0, message, 2, header.length);
        byte[] encrypted = LcReader.aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", keys[1], LcReader.INIT_VECTOR, plain);
        System.arraycopy(encrypted, 0, message, 2 + header.length, 16);
        byte[] mac = LcReader.cbcMac(keys[0], plain, message, message.length - 8);
        System.arraycopy(mac, 0, message, message.length - 8, 8);
        return message;
    }

    /** A reader at the service, the held card selected and authenticated read-write. */
    private byte[][] readerAuthenticated(FileId card) throws Exception {
        device.send(NfcDevice.hex("00A4040010" + SERVICE_AID));
        assertEquals(0, LcReader.lc(device, LcReader.selectFile(card))[2]);
        return LcReader.authenticate(device, CARD_KEY, 1, true);
    }

    @Test
    public void aReaderOnTheHeldCardRaisesReaderAndFileEvents() throws Exception {
        FileId card = heldCard();
        call("instantiate", null);
        call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", "https://backend.invalid/"));
        assertEquals("success null", call("activateRfInterface", "nfc"));
        assertEquals(List.of(SERVICE_AID), device.aidsOfHandler());

        byte[] data = new byte[16];
        data[1] = 3;
        data[2] = 7;
        data[3] = 8;
        data[4] = 9;
        byte[] processed = LcReader.lc(device, secured(9, new byte[0], data, readerAuthenticated(card)));
        assertEquals(9, processed[1]);
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_reader: [7,8,9]");

        byte[] written = "balance now 17 !".getBytes();
        byte[] updated = LcReader.lc(device, secured(8, new byte[] {0, 0, 0, 0, 16}, written, readerAuthenticated(card)));
        assertEquals(0, updated[2]);
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_file: \"fileWrite\"");
    }

    /** A phone without the older wallet app, and the replacement backend the SDK trusts. */
    private static ReplacementBackend freshPhoneAndBackend() throws Exception {
        Stores.restartApp();
        RuntimeEnvironment.getApplication().deleteDatabase("helix.db");
        System.setProperty("telmerex.backend.certificate", "target/backend/backend.pem");
        return ReplacementBackend.start("target/backend/backend.p12", "user", "password");
    }

    @Test
    public void projectAddressingOffersOneServicePerProjectOfTheFiles() {
        call("instantiate", null);
        call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", "https://backend.invalid/"));
        assertEquals("success null", call("setLcProjectAddressingMode", true));
        assertEquals("success null", call("activateRfInterface", "nfc"));
        // The migrated file's project 1001 (0x3E9), in project mode (00), not the app id 42.
        assertEquals(List.of("A0000003570007" + "000003E9" + "00" + "00000000"), device.aidsOfHandler());
    }

    @Test
    public void aWrongConfirmationCodeIsReportedOnTheRegistrationChannel() throws Exception {
        ReplacementBackend backend = freshPhoneAndBackend();
        try {
            call("instantiate", null);
            call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                    "lcAppId", 42, "lcServerUrl", backend.url()));
            call("initiateRegistration", Map.of("publicRegistrationId", "P-2",
                    "rfInterfaces", List.of("nfc"), "confirmationMethod", "email"));
            awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"started\"");
            String wrong = backend.codeFor("P-2").equals("000000") ? "000001" : "000000";
            assertEquals("success null", call("registerWithBackend", wrong));
            long end = System.currentTimeMillis() + 10000;
            while (host.events.stream().noneMatch(e -> e.contains("_registration: error"))
                    && System.currentTimeMillis() < end) {
                host.idle();
                Thread.sleep(50);
            }
            assertTrue(String.valueOf(host.events), host.events.stream().anyMatch(e -> e.contains("_registration: error")));
            assertEquals("success false", call("isRegistered", null));
        } finally {
            backend.stop();
            System.clearProperty("telmerex.backend.certificate");
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!host.events.contains(event) && System.currentTimeMillis() < end) {
            host.idle();
            Thread.sleep(50);
        }
        assertTrue(event + " in " + host.events, host.events.contains(event));
    }
}
