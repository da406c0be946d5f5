/*
 * Sends a byte array to a server as a single-part multipart form upload over a shared OkHttp
 * client and wraps the outcome in an InMobileResult. sendBytes builds the request, suspends on the
 * call, copies the status code and body bytes into a NetworkResponse, and closes the response. A
 * non-2xx or failed call then triggers a connectivity check that can replace the result with an
 * error. The client is built once per instance with long timeouts, a pass-through interceptor,
 * whatever NetworkInterceptors adds, and a TLS 1.2-only socket setup below API 22.
 */
package com.belnevio.sse.networking

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.awaitBytes
import com.belnevio.sse.ext.awaitSuspend
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionGranted
import com.belnevio.sse.models.Payload
import com.belnevio.tools.TLSSSLSocketFactory
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.TlsVersion

internal class MultipartRequestNetworkImpl : INetwork {

    /**
     * Every upload reuses this one part header, so the server always sees a form field named
     * payload with filename file.txt, whatever the bytes are.
     */
    private val multipartHeaders = Headers.Builder()
        .add("Content-Disposition", "form-data; filename=\"file.txt\"; name=\"payload\"")
        .build()

    /**
     * Built once per instance. callTimeout caps the whole call at 300 seconds, covering the
     * 60-second connect limit plus reads and writes. The forwarding interceptor is added before
     * NetworkInterceptors.inject receives the builder, and the TLS setup is applied last, just
     * before build.
     */
    private val httpClient = OkHttpClient.Builder()
        .callTimeout(300, TimeUnit.SECONDS)
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            forwardRequest(chain)
        }
        .apply { NetworkInterceptors.inject(this) }
        .let { enableTls12OnPreLollipop(it) }
        .build()

    /**
     * Changes the builder only below API 22. It makes a TLSv1.2 context with default keys and
     * randomness, wraps its socket factory in TLSSSLSocketFactory, and pairs it with the platform
     * default trust manager. If that factory does not yield exactly one X509TrustManager, the
     * builder is returned untouched.
     */
    private fun enableTls12OnPreLollipop(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < 22) {
            val sc = SSLContext.getInstance("TLSv1.2")
            sc.init(null,null, null)
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            if (trustManagers.size == 1 && trustManagers[0] is X509TrustManager) {
                val trustManager = trustManagers[0] as X509TrustManager
                builder.sslSocketFactory(TLSSSLSocketFactory(sc.socketFactory), trustManager)

                // With this single MODERN_TLS variant as the only spec, OkHttp offers only TLS 1.2
                // on these devices and has no cleartext spec to use.
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()

                val specs: MutableList<ConnectionSpec> = ArrayList()
                specs.add(cs)
                builder.connectionSpecs(specs)
            }
        }
        return builder
    }

    override fun preload() {

    }

    override suspend fun sendBytes(
        serverUrl: String,
        data: ByteArray
    ): InMobileResult<NetworkResponse> {
        var networkResponse: NetworkResponse? = null

        val request = Request.Builder()
            .url(serverUrl)
            .post(
                MultipartBody.Builder()
                    .addPart(
                        multipartHeaders,
                        RequestBody.create(MediaType.parse("application/octet-stream"), data)
                    )
                    .setType(MultipartBody.FORM)
                    .build()
            )
            .build()

        // Declared outside the try so the finally block can close it even when reading the body
        // throws.
        var response: Response? = null
        try {
            val call = httpClient.newCall(request)
            response = call.awaitSuspend()
            // A missing body becomes an empty array, so a NetworkResponse always carries bytes
            // once a response arrives.
            networkResponse = NetworkResponse(
                response.code(),
                response.body()?.awaitBytes() ?: byteArrayOf()
            )
        } catch (e: Exception) {
            // Any exception, such as a timeout or I/O error, goes to bio and is not rethrown;
            // networkResponse stays null and the call counts as unsuccessful below.
            e.bio()
        } finally {
            response?.close()
        }

        // Only 2xx counts as success: a 404 still leaves a non-null networkResponse but gives
        // false here.
        val isSuccessful = networkResponse != null && networkResponse.code in 200..299

        val context = MMECore.getInstance().appContext
        // The connectivity check runs only for failures and only when ACCESS_NETWORK_STATE is
        // granted; without the permission a failure comes back as plain unsuccessful with no
        // exception.
        if (context.permissionGranted(Manifest.permission.ACCESS_NETWORK_STATE) && !isSuccessful) {
            try {
                if (!isNetworkAvailable()) {
                    return InMobileResult(
                        false, null,
                        InMobileException(
                            "UNREACHABLE_HOST",
                            "5121",
                            "Host cannot be reached due to a network error"
                        )
                    )
                }
            } catch (e: Exception) {
                e.bio()
                // If querying connectivity itself throws, its message is embedded in an internal
                // error result instead of propagating.
                return InMobileResult(
                    false, null,
                    InMobileException(
                        "INTERNAL_ERROR_1",
                        "5119",
                        "Internal error making multipart request: ${e.message}"
                    )
                )
            }
        }

        // Reached on success, or on failure with the network up or unchecked; for example a 404
        // with the network up yields (false, the 404 response, null), while a thrown call yields a
        // null response.
        return InMobileResult(isSuccessful, networkResponse, null)
    }

    override suspend fun sendPayload(payload: Payload): InMobileResult<NetworkResponse> {
        TODO("Not yet implemented")
    }

    private fun isNetworkAvailable(): Boolean {
        val context = MMECore.getInstance().appContext
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23, null capabilities (no active network) or a network with none of the Wi-Fi,
        // cellular or Ethernet transports counts as unavailable. Older versions use the
        // activeNetworkInfo connected flag.
        return if (Build.VERSION.SDK_INT >= 23) {
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            val networkInfo = cm.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        }
    }

    /**
     * Rebuilds the request around a copy of its own URL and passes it down the chain, so the
     * request sent on carries the same URL.
     */
    private fun forwardRequest(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url()
            .newBuilder()
            .build()

        val finalRequest = chain.request().newBuilder()
            .url(url)
            .build()
        return chain.proceed(finalRequest)
    }

    companion object

}
