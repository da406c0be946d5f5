// Stand-in for the Telmerex mobile backend, which can't be had here: a small HTTPS server on this
// machine that answers the SDK's v4 calls (POST <url>/v4/sdk/<Op> with {"<op>Request": {...}},
// answered {"<op>Response": {"status": {...}, ...}}) from what it was sent. It keeps the
// registrations it started with their confirmation codes, the registered instances with their
// device info, and the files deployed to them, which a synchronisation hands out with the reader
// plugin's file operations that came with them (once, to each instance); it keeps the LC messages
// and the operation answers that instances send. HTTP Basic
// credentials are checked when set. Its TLS key is target/backend/backend.p12 (made by the build);
// the SDK trusts its certificate when the setting telmerex.backend.certificate names
// target/backend/backend.pem.
package backendserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementBackend {
    /** The answer codes the SDK reads: 0 success; 30000 and above are the backend's refusals. */
    static final int OK = 0;
    static final int REFUSED = 30001;

    private final HttpsServer server;
    private final String authorization;
    private final SecureRandom random = new SecureRandom();
    /** Registrations started and not yet confirmed: instance id to confirmation code. */
    private final Map<String, String> pendingCodes = new HashMap<>();
    /** Public registration id to the code issued for it (what the user is told). */
    private final Map<String, String> issuedCodes = new HashMap<>();
    /** Registered instances to their device info (empty until the SDK sends it). */
    private final Map<String, JSONObject> instances = new HashMap<>();
    private final List<JSONObject> deployed = new ArrayList<>();
    /** File operations deployed and the instances that have not yet been handed them. */
    private final Map<JSONObject, List<String>> operations = new java.util.LinkedHashMap<>();
    /** What instances sent: their LC messages and the answers to their file operations. */
    private final List<String> received = new ArrayList<>();

    private ReplacementBackend(HttpsServer server, String username, String password) {
        this.server = server;
        this.authorization = username == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts on a free port of this machine with the build's key, checking the given HTTP Basic
     * credentials (none when username is null).
     */
    public static ReplacementBackend start(String keystorePath, String username, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, "backend".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "backend".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ReplacementBackend backend = new ReplacementBackend(server, username, password);
        server.createContext("/v4/sdk/", backend::handle);
        server.start();
        return backend;
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The confirmation code issued for a public registration id, as the user would be told it. */
    public synchronized String codeFor(String publicRegistrationId) {
        return issuedCodes.get(publicRegistrationId);
    }

    /**
     * A file (FileRecord JSON: fileInfo, targetPlugin, metadata) for every registered instance;
     * its member "operation", when given, is the reader plugin's file operation (LC_DEPLOY_2 with
     * the card's keys and data), handed to each instance registered now at its next synchronize.
     */
    public synchronized void deploy(JSONObject fileRecord) {
        JSONObject operation = (JSONObject) fileRecord.remove("operation");
        if (operation != null) {
            operations.put(operation, new ArrayList<>(instances.keySet()));
        }
        deployed.add(fileRecord);
    }

    /** The LC messages and operation answers instances sent since the last call, each as "instance: JSON". */
    public synchronized List<String> received() {
        List<String> taken = new ArrayList<>(received);
        received.clear();
        return taken;
    }

    public synchronized boolean isRegistered(String instanceId) {
        return instances.containsKey(instanceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1);
        operation = Character.toLowerCase(operation.charAt(0)) + operation.substring(1);
        int httpStatus = 200;
        JSONObject answer;
        try {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                httpStatus = 401;
                answer = new JSONObject();
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = new JSONObject(body).getJSONObject(operation + "Request");
                answer = new JSONObject().put(operation + "Response", answer(operation, request));
            }
        } catch (JSONException e) {
            httpStatus = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(httpStatus, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject status(int code, String description) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("code", code).put("description", description));
    }

    private synchronized JSONObject answer(String operation, JSONObject request) throws JSONException {
        String instanceId = request.optString("mobileAppInstanceId", null);
        switch (operation) {
            case "initiateRegistration": {
                String publicId = request.getString("publicRegistrationId");
                String newInstance = UUID.randomUUID().toString();
                String code = String.format("%06d", random.nextInt(1_000_000));
                pendingCodes.put(newInstance, code);
                issuedCodes.put(publicId, code);
                return status(OK, "").put("mobileAppInstanceId", newInstance);
            }
            case "register": {
                String code = pendingCodes.get(instanceId);
                if (code == null || !code.equals(request.getString("token"))) {
                    return status(REFUSED, "unknown registration or wrong code");
                }
                pendingCodes.remove(instanceId);
                instances.put(instanceId, new JSONObject());
                return status(OK, "").put("deviceId", UUID.randomUUID().toString());
            }
            case "unregister":
                return instances.remove(instanceId) != null ? status(OK, "") : status(REFUSED, "not registered");
            case "updateDeviceInfo":
                if (!instances.containsKey(instanceId)) {
                    return status(REFUSED, "not registered");
                }
                instances.put(instanceId, request);
                return status(OK, "");
            case "lastOperationResult":
                return status(OK, "");
            case "synchronize":
                if (!instances.containsKey(instanceId)) {
                    return status(REFUSED, "not registered");
                }
                JSONArray messages = request.optJSONArray("lcMessages");
                if (messages != null && messages.length() > 0) {
                    received.add(instanceId + ": lcMessages " + messages);
                }
                JSONArray handedOut = new JSONArray();
                for (Map.Entry<JSONObject, List<String>> pending : operations.entrySet()) {
                    if (pending.getValue().remove(instanceId)) {
                        handedOut.put(pending.getKey());
                    }
                }
                return status(OK, "").put("files", new JSONArray(deployed)).put("operations", handedOut);
            case "operationResults":
                received.add(instanceId + ": results " + request.getJSONArray("results"));
                return status(OK, "");
            default:
                return status(REFUSED, "unknown operation " + operation);
        }
    }
}
