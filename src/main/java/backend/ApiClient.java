package backend;

import android.os.Handler;

import callback.JsonCallback;

import errors.ApiException2;

import app.media.a0_2;
import app.media.b_2;
import app.media.e_2;
import app.media.f_2;
import app.media.g_2;
import app.media.p_2;
import app.media.s_2;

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
    private a0_2 httpClient;
    private boolean useAuth = false;
    private String authToken;
    private Certificate[] certificates;

    /**
     * The certificate array is cloned, so later changes to the caller's array have no effect; null
     * becomes an empty array.
     */
    public ApiClient(Handler handler, String baseUrl, String username, String password,
                     boolean pinCertificates, Certificate[] certificates, String appVersion) throws ApiException2 {
        this.handler = handler;
        this.baseUrl = baseUrl;
        this.appVersion = appVersion;
        this.pinCertificates = pinCertificates;
        if (certificates != null) {
            this.certificates = certificates.clone();
        } else {
            this.certificates = new Certificate[0];
        }
        // Auth is used only when both username and password are non-null and non-empty; otherwise
        // no Authorization header is ever sent.
        if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
            useAuth = true;
            authToken = s_2.a(username, password);
        }
        a0_2.b_2 clientBuilder = new a0_2.b_2();
        // Any failure while setting up trust is rethrown as ApiException2 from this constructor.
        configureTrustManager(clientBuilder);
        final ArrayList<p_2> array = new ArrayList<>(1);
        array.add(p_2.e);
        clientBuilder.d(array);
        clientBuilder.b(60, TimeUnit.SECONDS);
        clientBuilder.g(60, TimeUnit.SECONDS);
        clientBuilder.h(60, TimeUnit.SECONDS);

        // The auth token must be set before this point, because the interceptor reads it on every
        // call.
        if (useAuth) {
            addAuthInterceptor(clientBuilder);
        }
        this.httpClient = clientBuilder.f();
    }

    private void configureTrustManager(a0_2.b_2 clientBuilder) throws ApiException2 {
        try {
            TlsSocketFactory tlsSocketFactory = null;
            TrustManagerFactory trustManagerFactory = null;
            // Pinned mode trusts only the given certificates; with none, the store stays empty and
            // nothing is trusted.
            if (this.pinCertificates) {
            	KeyStore transportKeyStore = KeyStore.getInstance("BKS");
				// Loading with null creates an empty key store.
				transportKeyStore.load(null);
				if (this.certificates != null) {
					for (Certificate c : this.certificates) {
						try {
							// Entries are keyed by subject name, so a later certificate with the
							// same subject replaces the earlier one; a certificate that fails here
							// is skipped.
							transportKeyStore.setCertificateEntry(((X509Certificate) c).getSubjectDN().getName(), c);
						} catch (Exception e) {
							// intentionally empty
						}
					}
				}
				
				TrustManagerFactory tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tf.init(transportKeyStore);
				
            	tlsSocketFactory = new TlsSocketFactory(null, tf.getTrustManagers(), null);
            	trustManagerFactory = tf;
            } else {
            	tlsSocketFactory = new TlsSocketFactory();
            	trustManagerFactory = TrustManagerFactory
            			.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            	// A null key store makes the factory use the platform's default trust anchors.
            	trustManagerFactory.init((KeyStore) null);
            }
            // The first trust manager is cast to X509TrustManager; if it is another type, the cast
            // fails and the exception is wrapped below.
            clientBuilder.e(tlsSocketFactory, (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
        } catch (Exception e) {
            throw ApiUtils.wrapError(e);
        }
    }

    public b_2 addAuthHeader(b_2 request) {
        if (this.useAuth) {
            return request.g().f("Authorization", this.authToken).g();
        } else {
            return request;
        }
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void addAuthInterceptor(a0_2.b_2 clientBuilder) {
        // The constructor already checks useAuth; this check covers direct calls.
        if (this.useAuth) {
            clientBuilder.c(new e_2() {
                @Override
                public b_2 a(g_2 route, f_2 response) throws IOException {
                    // stop retrying once the request already carried these credentials
                    if (ApiClient.this.authToken.equals(response.W().b("Authorization"))) {
                        return null;
                    }
                    return response.W().g().f("Authorization", ApiClient.this.authToken).g();
                }
            });
        }
    }

    /**
     * The operation and settings order must match the casts in ApiRequestTask.doInBackground. The
     * result is posted to the handler, so the callback runs on that handler's thread.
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

    /**
     * With appVersion "2.1" the header is "ExampleClient/V2.1"; a null version gives
     * "ExampleClient/Vnull".
     */
    public b_2 addUserAgent(b_2 request) {
        return request.g().f("User-Agent", "ExampleClient/V" + this.appVersion).g();
    }

    public a0_2 getHttpClient() {
        return this.httpClient;
    }

    public boolean isPinned() {
        return this.pinCertificates;
    }
}
