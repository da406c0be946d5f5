package inmobile.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.FlutterHost;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The InMobile plugin's jobs from the host. The server keys shipped in the app's assets are not
 * signed by the licence key the SDK holds, so initiate ends at the licence check (1512) and every
 * job after it at the uninitialised engine, each with the SDK's own error; no request reaches
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class InMobilePluginTest {
    private static final String CHANNEL = "com.mgmresorts.in_mobile";
    private final MockWebServer server = new MockWebServer();
    private FlutterHost host;

    @Before
    public void start() throws Exception {
        server.start();
        host = new FlutterHost().start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private Map<String, Object> initiate(String keysFile) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("serverURL", server.url("/inmobile").toString());
        arguments.put("accountGuid", "account-guid");
        arguments.put("appId", "app");
        if (keysFile != null) arguments.put("serverKeysFileName", keysFile);
        return arguments;
    }

    private static void assertError(String code, String reply) {
        assertTrue(reply, reply.startsWith("error " + code + " "));
    }

    @Test
    public void sdkVersionAnswersAndUnknownMethodsAreNotImplemented() {
        assertEquals("success \"Android-MME-10.4.1\"", host.call(CHANNEL, "sdkVersion", null));
        assertEquals("not implemented", host.call(CHANNEL, "rootDetection", null));
    }

    @Test
    public void initiateWithoutItsArgumentsOrKeysFileGivesThePluginsErrors() throws Exception {
        Map<String, Object> noUrl = initiate(null);
        noUrl.remove("serverURL");
        assertTrue(host.call(CHANNEL, "initiate", noUrl).startsWith("error error No serverURL argument "));
        Map<String, Object> noGuid = initiate(null);
        noGuid.remove("accountGuid");
        assertTrue(host.call(CHANNEL, "initiate", noGuid).startsWith("error error No accountGuid argument "));
        assertError("READ_SERVER_KEYS_MESSAGE_EXCEPTION", host.awaitReply(CHANNEL, "initiate", initiate("absent.json")));
        String incomplete = host.awaitReply(CHANNEL, "initiate", initiate("server_keys_message_incomplete.json"));
        assertError("7002", incomplete);
        assertTrue(incomplete, incomplete.contains("1511 INTERNAL_ERROR"));
    }

    @Test
    public void initiateReadsTheShippedKeysAndStopsAtTheLicence() throws Exception {
        String reply = host.awaitReply(CHANNEL, "initiate", initiate(null));
        assertError("7002", reply);
        assertTrue(reply, reply.contains("1512 INTERNAL_ERROR"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void rootAndMalwareStatusAnswerThatTheEngineIsNotInitialised() throws Exception {
        String root = host.awaitReply(CHANNEL, "rootStatus", null);
        assertError("7007", root);
        assertTrue(root, root.contains("SDK_NOT_INITIALIZED"));
        assertError("7006", host.awaitReply(CHANNEL, "malwareStatus", null));
    }

    @Test
    public void unregisterBeforeInitiateIsAnsweredThatItWasNotInitiated() {
        assertError("NOT_INITIATED", host.call(CHANNEL, "unregister", null));
    }

    @Test
    public void unregisterLogsAndListUpdatesAfterInitiateEndAtTheUninitialisedEngine() throws Exception {
        host.awaitReply(CHANNEL, "initiate", initiate(null));
        assertError("7001", host.awaitReply(CHANNEL, "unregister", null));
        Map<String, Object> logs = new LinkedHashMap<>();
        logs.put("logSelectionList", java.util.Arrays.asList("device_info_logs"));
        assertError("7008 1161", host.awaitReply(CHANNEL, "sendLogs", logs));
        assertError("7005 1236", host.awaitReply(CHANNEL, "requestListUpdate", null));
        Map<String, Object> malwareList = new LinkedHashMap<>();
        malwareList.put("categories", java.util.Arrays.asList("MW_SIG"));
        assertError("7005 1236", host.awaitReply(CHANNEL, "requestListUpdate", malwareList));
        assertEquals(0, server.getRequestCount());
    }
}
