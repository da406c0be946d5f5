package app.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.FlutterHost;
import host.NfcDevice;
import host.Stores;
import java.util.List;
import java.util.Map;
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
}
