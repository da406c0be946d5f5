package app.sdk.bridge;

import static org.junit.Assert.assertArrayEquals;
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
import push.bridge.ByteCodec;
import sdk.model.FileId;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
    private ReplacementBackend backend;

    /** An NFC phone that ran the older wallet app (registered, one card), the SDK not yet made. */
    @Before
    public void upgradedPhone() throws Exception {
        Stores.restartApp();
        device = new NfcDevice(RuntimeEnvironment.getApplication());
        Stores.legacyWallet(RuntimeEnvironment.getApplication(), "wallet-9",
                Stores.walletApplication("DEF1#7#1001", 3, "Door"));
        host = new FlutterHost().start();
    }

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
            System.clearProperty("telmerex.backend.certificate");
        }
    }

    private String call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void startsAndListsTheFilesOfAnUpgradedPhone() throws Exception {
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
    }

    @Test
    public void activatesOnlyTheInterfacesItWasRegisteredFor() throws Exception {
        freshPhoneAndBackend();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        registeredFor("nfc");
        assertEquals("success true", call("isRfInterfaceSupported", "ble"));
        String refused = call("activateRfInterface", "ble");
        assertTrue(refused, refused.contains("INTERFACE_NOT_REGISTERED"));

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
                                .put("value", new JSONObject().put("stringValue", "Office")))))
                .put("operation", new JSONObject().put("operation", "LC_DEPLOY_2").put("caller", "LC").put("apiVersion", 3)
                        .put("mainFileName", FileId.toJson(deployed()))
                        .put("fileList", new JSONArray().put(card(deployed()))));
    }

    /** The deployed file's card: project 1001, bytes 0 to 11. */
    private static FileId deployed() throws Exception {
        return new FileId(1001, ByteCodec.decode("AAECAwQFBgcICQoL"));
    }

    /** A card of 16 bytes of data with the key CARD_KEY, as LC_DEPLOY_2 lists it. */
    private static JSONObject card(FileId name) throws Exception {
        String key = "00112233445566778899aabbccddeeff";
        return new JSONObject().put("fileName", FileId.toJson(name))
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", false).put("hce", true))
                .put("keyK2ROHash", key).put("keyK2RWHash", key).put("keyK2WOHash", key).put("keyK2EHash", key)
                .put("keyDeriveInfo", "01020304").put("keyRO", key).put("keyRW", key).put("keyWO", key)
                .put("data", "63617264202334322062616c616e6365");
    }

    @Test
    public void registersSynchronizesAndUnregistersWithTheBackend() throws Exception {
        freshPhoneAndBackend();
        registeredFor("nfc");
        assertEquals("success true", call("isRegistered", null));

        backend.deploy(deployedFile());
        synchronizeAgain();
        String files = call("getAllFilesWithState", Map.of("state", "deployed", "metadataMappings",
                List.of(Map.of("key", "displayName", "type", "string"))));
        assertTrue(files, files.contains("Office"));

        // The card came down with the synchronisation: a reader reads it and leaves a Tag 1
        // context, which the next synchronisation uploads, once.
        assertEquals("success null", call("activateFile", "000102030405060708090A0B"));
        assertEquals("success null", call("activateRfInterface", "nfc"));
        device.send(NfcDevice.hex("00A4040010" + SERVICE_AID));
        assertEquals(0, LcReader.lc(device, LcReader.selectFile(deployed()))[2]);
        byte[][] keys = LcReader.authenticate(device, CARD_KEY, 1, true);
        assertEquals("card #42 balance", new String(LcReader.readBinary(device, keys)));
        byte[] tag1 = new byte[16];
        tag1[0] = 1;
        tag1[1] = 2;
        tag1[2] = 10;
        tag1[3] = 11;
        byte[] close = new byte[16];
        close[0] = 3;
        assertEquals(0, LcReader.processSecure(device, LcReader.authenticate(device, CARD_KEY, 1, true), tag1, close)[0]);
        assertTrue(backend.received().get(0).contains("results"));
        synchronizeAgain();
        List<String> uploaded = backend.received();
        assertEquals(uploaded.toString(), 1, uploaded.size());
        assertTrue(uploaded.get(0), uploaded.get(0).contains("lcMessages") && uploaded.get(0).contains("\"data\":\"Cgs=\""));
        synchronizeAgain();
        assertEquals(List.of(), backend.received());

        assertEquals("success null", call("unregister", null));
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"unregistered\"");
    }

    /** A phone registered for NFC, holding the card of the file the backend deployed, activated. */
    private FileId heldCard() throws Exception {
        freshPhoneAndBackend();
        registeredFor("nfc");
        backend.deploy(deployedFile());
        synchronizeAgain();
        assertEquals("success null", call("activateFile", "000102030405060708090A0B"));
        return deployed();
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
        assertEquals("success null", call("activateRfInterface", "nfc"));
        assertEquals(List.of(SERVICE_AID), device.aidsOfHandler());

        assertEquals("card #42 balance", new String(LcReader.readBinary(device, readerAuthenticated(card))));
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_file: \"fileRead\"");

        byte[] written = "balance now 17 !".getBytes();
        byte[] updated = LcReader.lc(device, LcReader.secured(8, new byte[] {0, 0, 0, 0, 16}, written, readerAuthenticated(card)));
        assertEquals(0, updated[2]);
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_file: \"fileWrite\"");

        byte[] data = new byte[16];
        data[1] = 3;
        data[2] = 7;
        data[3] = 8;
        data[4] = 9;
        assertEquals((byte) 0x80, LcReader.processSecure(device, readerAuthenticated(card), data)[0]);
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_reader: [7,8,9]");

        // What the SDK sends the reader comes with its next poll, one message a poll.
        byte[] poll = new byte[16];
        for (byte[] message : List.of(new byte[] {1, 2, 3}, new byte[] {4, 5})) {
            assertEquals("success null", call("sendLcMessage", Map.of("command", message, "interface", "nfc")));
            assertEquals(0, LcReader.lc(device, LcReader.selectFile(card))[2]);
            byte[] polled = LcReader.processSecure(device, LcReader.authenticate(device, CARD_KEY, 1, true), poll);
            assertEquals(0, polled[0]);
            assertArrayEquals(message, java.util.Arrays.copyOfRange(polled, 3, polled.length));
        }
        host.waitFor(300);
        assertEquals(List.of("com.sf.plugins/telmerex_mobile_sdk_reader: [7,8,9]"), host.events.stream()
                .filter(event -> event.startsWith("com.sf.plugins/telmerex_mobile_sdk_reader")).collect(java.util.stream.Collectors.toList()));
        // A reader's arrival is no change of the interface.
        assertEquals(1, host.events.stream().filter(
                "com.sf.plugins/telmerex_mobile_sdk_interface: {\"interface\":\"nfc\",\"state\":\"activated\"}"::equals).count());
    }

    @Test
    public void aReaderNamingOnlyTheProjectReachesItsDefaultFile() throws Exception {
        heldCard();
        String fileId = call("getAllFiles", List.of()).replaceAll(".*\"fileId\":\"([0-9A-F]*)\".*", "$1");
        assertEquals("success null", call("activateRfInterface", "nfc"));
        device.send(NfcDevice.hex("00A4040010" + SERVICE_AID));
        FileId project = new FileId(1001, new byte[12]);
        assertEquals((byte) 0x80, LcReader.lc(device, LcReader.selectFile(project))[2]);
        call("setFileAsDefault", Map.of("active", true, "fileId", fileId));
        assertEquals(0, LcReader.lc(device, LcReader.selectFile(project))[2]);
        call("activateFile", fileId);
        assertEquals(0, LcReader.lc(device, LcReader.selectFile(project))[2]);
        call("deactivateFile", fileId);
        call("setFileAsDefault", Map.of("active", false, "fileId", fileId));
        assertEquals((byte) 0x80, LcReader.lc(device, LcReader.selectFile(project))[2]);
    }

    /** A phone without the older wallet app, and the replacement backend the SDK trusts. */
    private void freshPhoneAndBackend() throws Exception {
        Stores.restartApp();
        RuntimeEnvironment.getApplication().deleteDatabase("helix.db");
        System.setProperty("telmerex.backend.certificate", "target/backend/backend.pem");
        backend = ReplacementBackend.start("target/backend/backend.p12", "user", "password");
    }

    /** Project addressing: a file's project is offered as it arrives, and withdrawn with its last activated file. */
    @Test
    public void projectAddressingOffersASynchronisedProjectUntilItsLastFileIsDeactivated() throws Exception {
        freshPhoneAndBackend();
        registeredFor("nfc");
        assertEquals("success null", call("setLcProjectAddressingMode", true));
        assertEquals("success null", call("activateRfInterface", "nfc"));
        backend.deploy(deployedFile());
        synchronizeAgain();
        // Project 1001 (0x3E9), in project mode (00), not the app id 42.
        List<String> project = List.of("A0000003570007" + "000003E9" + "00" + "00000000");
        assertEquals(project, device.aidsOfHandler());
        call("activateFile", "000102030405060708090A0B");
        call("deactivateFile", "000102030405060708090A0B");
        assertEquals(null, device.aidsOfHandler());
        call("deactivateRfInterface", "nfc");
        call("activateRfInterface", "nfc");
        assertEquals(project, device.aidsOfHandler());
    }

    /** A file the backend removes is not stored again, so it stays gone when the app starts again. */
    @Test
    public void aFileTheBackendRemovesStaysGoneAfterARestart() throws Exception {
        freshPhoneAndBackend();
        registeredFor("nfc");
        backend.deploy(deployedFile());
        synchronizeAgain();
        JSONObject removed = deployedFile();
        removed.remove("operation");
        removed.getJSONObject("fileInfo").put("fileStateSdk", "removed");
        backend.deploy(removed);
        synchronizeAgain();
        assertEquals("success []", call("getAllFiles", List.of()));

        Stores.restartApp();
        host = new FlutterHost().start();
        call("instantiate", null);
        call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", backend.url()));
        assertEquals("success []", call("getAllFiles", List.of()));
    }

    /** Started against the backend and registered for the given interfaces. */
    private void registeredFor(String... rf) throws Exception {
        call("instantiate", null);
        assertEquals("success null", call("start", Map.of("lcTechUsername", "user", "lcTechPassword", "password",
                "lcAppId", 42, "lcServerUrl", backend.url())));
        assertEquals("success false", call("isRegistered", null));
        assertEquals("success null", call("initiateRegistration", Map.of("publicRegistrationId", "P-1",
                "rfInterfaces", List.of(rf), "confirmationMethod", "sms")));
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"started\"");
        assertEquals("success null", call("registerWithBackend", backend.codeFor("P-1")));
        awaitEvent("com.sf.plugins/telmerex_mobile_sdk_registration: \"complete\"");
    }

    @Test
    public void aWrongConfirmationCodeIsReportedOnTheRegistrationChannel() throws Exception {
        freshPhoneAndBackend();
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
    }

    /** synchronizeWithBackend, waiting for its "synchronized". */
    private void synchronizeAgain() throws InterruptedException {
        int seen = host.events.size();
        assertEquals("success null", call("synchronizeWithBackend", null));
        long end = System.currentTimeMillis() + 10000;
        while (!host.events.subList(seen, host.events.size()).contains(
                "com.sf.plugins/telmerex_mobile_sdk_synchronization: \"synchronized\"") && System.currentTimeMillis() < end) {
            host.waitFor(50);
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
