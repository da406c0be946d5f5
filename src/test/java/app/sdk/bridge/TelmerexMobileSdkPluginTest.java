package app.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.FlutterHost;
import host.NfcDevice;
import host.Stores;
import backendserver.ReplacementBackend;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelmerexMobileSdkPluginTest {
    private static final String CHANNEL = "com.sf.plugins/telmerex_mobile_sdk";

    private FlutterHost host;

    /** An NFC phone that ran the older wallet app (registered, one card), the SDK not yet made. */
    @Before
    public void upgradedPhone() throws Exception {
        Stores.restartApp();
        new NfcDevice(RuntimeEnvironment.getApplication());
        Stores.legacyWallet(RuntimeEnvironment.getApplication(), "wallet-9",
                Stores.walletApplication("DEF1#7#1001", 3, "Door"));
        host = new FlutterHost().start();
    }

    private String call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void startsListsFilesAndSwitchesNfc() {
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
        Stores.restartApp();
        RuntimeEnvironment.getApplication().deleteDatabase("helix.db");
        System.setProperty("telmerex.backend.certificate", "target/backend/backend.pem");
        ReplacementBackend backend = ReplacementBackend.start("target/backend/backend.p12", "user", "password");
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

    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!host.events.contains(event) && System.currentTimeMillis() < end) {
            host.idle();
            Thread.sleep(50);
        }
        assertTrue(event + " in " + host.events, host.events.contains(event));
    }
}
