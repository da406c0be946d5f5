package mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.filesync.model.NotificationChannel2;
import app.filesync.model.PlatformType;
import app.filesync.model.PushProvider;
import java.net.InetAddress;
import java.security.cert.Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import listeners.SdkListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import sdk.model.RfInterfaces;
import sdk.model.SdkErrorException;
import sdk.model.SdkStatus;
import sdk.model.SecurityCategory;

@RunWith(RobolectricTestRunner.class)
public class SdkClientTest {
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private SdkClient client;

    private final SdkListener listener = new SdkListener() {
        public void onInitiated(SdkStatus status, String id) { answers.add("initiated " + id); }
        public void onInitiateFailed(SdkStatus status) { answers.add("initiate failed " + describe(status)); }
        public void onRegistered(SdkStatus status, String deviceId) { answers.add("registered " + deviceId); }
        public void onRegisterFailed(SdkStatus status) { answers.add("register failed " + describe(status)); }
        public void onUnregistered(SdkStatus status) { answers.add("unregistered " + describe(status)); }
        public void onUpdated(SdkStatus status) { answers.add("updated " + describe(status)); }
    };

    private static String describe(SdkStatus status) {
        return status.getCode() + " " + status.getReason().getCode();
    }

    @Before
    public void startServer() throws Exception {
        String localhost = InetAddress.getByName("localhost").getCanonicalHostName();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(localhost).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        client = new SdkClient();
        client.setListener(listener);
        client.initialize(server.url("/").toString(), "user", "secret", true,
                new Certificate[] {certificate.certificate()}, "1.0");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static JSONObject reply(String operation, String key, String value, int code) throws Exception {
        JSONObject inner = new JSONObject().put("status", new JSONObject().put("code", code).put("description", "d"));
        if (key != null) inner.put(key, value);
        return new JSONObject().put(operation + "Response", inner);
    }

    /** Lets AsyncTask's result reach the main looper, then waits for the listener. */
    private String answer() throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String answer = answers.poll(50, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        fail("no answer");
        return null;
    }

    @Test
    public void registrationGoesThroughTheServer() throws Exception {
        server.enqueue(new MockResponse().setBody(reply("initiateRegistration", "mobileAppInstanceId", "inst-1", 0).toString()));
        client.initiateRegistration(7L, null, PushProvider.NONE, "guest-42", new RfInterfaces(true, true),
                NotificationChannel2.SMS, "1.0", PlatformType.ANDROID, "15", "vendor", "model",
                SecurityCategory.SW_PROTECTION);
        assertEquals("initiated inst-1", answer());
        RecordedRequest request = server.takeRequest();
        assertEquals("/v4/sdk/InitiateRegistration", request.getPath());
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8()).getJSONObject("initiateRegistrationRequest");
        assertEquals("guest-42", body.getString("publicRegistrationId"));
        assertEquals(7L, body.getLong("mobileAppId"));

        server.enqueue(new MockResponse().setBody(reply("register", "deviceId", "dev-9", 0).toString()));
        client.register("inst-1", "123456");
        assertEquals("registered dev-9", answer());
        assertEquals("123456", new JSONObject(server.takeRequest().getBody().readUtf8())
                .getJSONObject("registerRequest").getString("token"));
    }

    @Test
    public void failuresReachTheListenerWithTheirKind() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        client.register("inst-1", "1");
        assertEquals("register failed BACKEND_HTTP_ERROR 500", answer());
        server.enqueue(new MockResponse().setBody(reply("register", null, null, 30001).toString()));
        client.register("inst-1", "1");
        assertEquals("register failed BACKEND_REMOTE_ERROR 30001", answer());
        server.enqueue(new MockResponse().setBody(reply("register", null, null, 0).toString()));
        client.register("inst-1", "1");
        assertEquals("register failed BACKEND_ERROR 1", answer());
        client.register("", "1");
        assertEquals("register failed BACKEND_ERROR 10", answer());
    }

    @Test
    public void onlyHttpsUrlsAreAccepted() {
        try {
            new SdkClient().initialize("http://localhost/", "user", "secret", false, null, "1.0");
            fail();
        } catch (SdkErrorException e) {
            assertEquals(10, e.getStatus().getReason().getCode());
        }
    }
}
