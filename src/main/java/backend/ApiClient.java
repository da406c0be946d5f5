/*
 * Sets up a shared HTTP client for a JSON backend and runs operations against it in the
 * background. The constructor copies the settings, works out Basic credentials, and then builds
 * one OkHttpClient with TLS trust, connection specs, timeouts and an optional authenticator. The
 * client must be fully built before any request is sent. sendRequest hands each operation to an
 * ApiRequestTask. That task calls back into addAuthHeader, addUserAgent, getBaseUrl, getHttpClient
 * and isPinned, and the result is posted to the stored Handler.
 */
package backend;

import android.os.Handler;

import callback.JsonCallback;

import errors.ApiException2;

import okhttp3.Authenticator;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ApiClient {

    private Handler handler;
    private String baseUrl;
    private String appVersion;
    private boolean pinCertificates;
    private OkHttpClient httpClient;
    private boolean useAuth = false;
    private String authToken;
    private Certificate[] certificates;

    public ApiClient(Handler handler, String baseUrl, String username, String password,
                     boolean pinCertificates, Certificate[] certificates, String appVersion) throws ApiException2 {
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.appVersion = appVersion;
        this.pinCertificates = pinCertificates;
        // The array is cloned, so later changes to the caller's array do not change the pinned
        // set; a null array becomes an empty array.
        if (certificates != null) {
            this.certificates = certificates.clone();
        } else {
            this.certificates = new Certificate[0];
        }
        // Auth is enabled only when both username and password are non-null and non-empty;
        // otherwise no Authorization header or authenticator is ever added.
        if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
            useAuth = true;
            authToken = Credentials.basic(username, password);
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Trust must be configured on the builder before build(), because the socket factory and
        // trust manager are fixed into the client at that point.
        configureTrustManager(clientBuilder);
        // Only the MODERN_TLS spec is offered, so OkHttp negotiates connections within that spec
        // alone.
        final ArrayList<ConnectionSpec> array = new ArrayList<>(1);
        array.add(ConnectionSpec.MODERN_TLS);
        clientBuilder.connectionSpecs(array);
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

        // The authenticator is registered only with credentials present, which also keeps
        // authToken non-null inside it.
        if (useAuth) {
            addAuthInterceptor(clientBuilder);
        }
        this.httpClient = clientBuilder.build();
    }

    private void configureTrustManager(OkHttpClient.Builder clientBuilder) throws ApiException2 {
        try {
            TlsSocketFactory tlsSocketFactory = null;
            TrustManagerFactory trustManagerFactory = null;
            // When pinning is on, trust comes only from the supplied certificates, loaded into an
            // empty in-memory BKS store, not from the system store.
            if (this.pinCertificates) {
            	KeyStore transportKeyStore = KeyStore.getInstance("BKS");
				transportKeyStore.load(null);
				if (this.certificates != null) {
					for (Certificate c : this.certificates) {
						try {
							// Each certificate is stored under its subject DN as the alias, so two
							// certificates with the same subject leave only the later one. A
							// certificate that cannot be cast or stored is skipped, and loading
							// goes on with the rest.
							transportKeyStore.setCertificateEntry(((X509Certificate) c).getSubjectDN().getName(), c);
						} catch (Exception e) {
							// intentionally empty
						}
					}
				}
				
				TrustManagerFactory tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tf.init(transportKeyStore);
				
            	// The socket factory and the trust manager passed to OkHttp both come from the
            	// same factory, so they accept the same certificate chains.
            	tlsSocketFactory = new TlsSocketFactory(null, tf.getTrustManagers(), null);
            	trustManagerFactory = tf;
            } else {
            	tlsSocketFactory = new TlsSocketFactory();
            	trustManagerFactory = TrustManagerFactory
            			.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            	// Initialising with a null KeyStore makes the factory use the platform's default
            	// trusted certificates.
            	trustManagerFactory.init((KeyStore) null);
            }
            // The first trust manager is cast to X509TrustManager because OkHttp needs it next to
            // the socket factory.
            clientBuilder.sslSocketFactory(tlsSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
        } catch (Exception e) {
            // Any failure while loading the store or building the context reaches the caller as an
            // ApiException2 with GENERAL_ERROR, the original error kept as the cause.
            throw ApiUtils.wrapError(e);
        }
    }

    /**
     * Returns a copy with the Basic credential header when auth is on, or the same request
     * unchanged when it is off.
     */
    public Request addAuthHeader(Request request) {
        if (this.useAuth) {
            return request.newBuilder().header("Authorization", this.authToken).build();
        } else {
            return request;
        }
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * On an auth challenge, OkHttp calls this authenticator, which resends the failed request with
     * the stored credential. If that request already carried exactly this token, it returns null,
     * so OkHttp gives up instead of looping.
     */
    public void addAuthInterceptor(OkHttpClient.Builder clientBuilder) {
        if (this.useAuth) {
            clientBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    // stop retrying once the request already carried these credentials
                    if (ApiClient.this.authToken.equals(response.request().header("Authorization"))) {
                        return null;
                    }
                    return response.request().newBuilder().header("Authorization", ApiClient.this.authToken).build();
                }
            });
        }
    }

    /**
     * The task reports on the main thread through onPostExecute, and the wrapper then posts the
     * result to the stored Handler, so the caller's callback runs on that Handler's thread.
     */
    public void sendRequest(String operation, JSONObject settings, final JsonCallback callback) {
        new ApiRequestTask(this, new JsonCallback() {
            public void onResult(final Result2<JSONObject> result) {
                ApiClient.this.handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).execute(new Object[]{operation, settings});
    }

    public Request addUserAgent(Request request) {
        // For example, appVersion "2.1" produces the header value "ExampleClient/V2.1"; any
        // existing User-Agent is replaced.
        return request.newBuilder().header("User-Agent", "ExampleClient/V" + this.appVersion).build();
    }

    public OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    public boolean isPinned() {
        return this.pinCertificates;
    }
}
