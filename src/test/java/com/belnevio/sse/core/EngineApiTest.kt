package com.belnevio.sse.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belnevio.sse.ext.base64Encode
import host.KeyStoreDevice
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineApiTest {
    private val server = MockWebServer()

    @Before
    fun startEngine() {
        KeyStoreDevice.install()
        MMECore.initializeCore(ApplicationProvider.getApplicationContext<Application>())
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun registrationStopsAtTheLicenceBeforeAnyRequestReachesTheServer() = runBlocking {
        val ours = MMECore.instance.crypto.generateRsaKeyPair("not-the-licence-key").publicKey.encoded.base64Encode()
        val keys = """{"signingPubKey":"$ours","encryptionPubKey":"$ours","signature":"$ours"}"""

        val result = MMECore.instance.mmeController.initiate(
            "account-guid", keys.toByteArray(), "app", "", emptyMap(), server.url("/register").toString(), null
        )

        // Initialise (1512, the keys fail the licence key), reached through the upgrade that a
        // changed application id asks for (25209) inside the controller's initiate (2000).
        assertEquals("2000 25209 1512", result.error?.errorCode)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun checksAndPayloadsAreRefusedBeforeInitialisation() = runBlocking {
        val api = MMECore.instance.api
        assertEquals("1328", api.getMalwareDetectionState().error?.errorCode)
        assertEquals("1136", api.generateRegistration().error?.errorCode)
        assertEquals("1198", api.generateListRequestPayload(listOf("ROOT_SIG"), null).error?.errorCode)
    }
}
