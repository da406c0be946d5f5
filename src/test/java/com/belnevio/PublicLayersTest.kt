package com.belnevio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belnevio.sse.core.CoreHelper
import host.KeyStoreDevice
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SDK's other public layers over the plugin's engine. The shipped server keys are not signed
 * by the licence key, so initialisation ends at 1512 and what needs it at the engine's
 * not-initialised or not-registered errors, each under the layer's own code.
 */
@RunWith(RobolectricTestRunner::class)
class PublicLayersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun startCore() {
        KeyStoreDevice.install()
        CoreHelper.coreStartup(app)
    }

    private fun <T> answer(call: (CompletableFuture<Pair<T?, InMobileException?>>) -> Unit): Pair<T?, InMobileException?> =
        CompletableFuture<Pair<T?, InMobileException?>>().also(call).get(10, TimeUnit.SECONDS)

    @Test
    fun wrapperReadsItsPropertiesAndRegistersThroughTheEngineUpToTheLicence() {
        for (call in listOf<(MMEWrapperCallback) -> Unit>(
            { MMEWrapper.start(app, it) }, { MMEWrapper.sendDeviceData(app, it) }
        )) {
            val (success, error) = answer<Boolean> { done -> call { ok, _, e -> done.complete(ok to e) } }
            assertFalse(success!!)
            assertTrue(error!!.errorCode, error.errorCode.startsWith("9000 ") && error.errorCode.endsWith(" 1512"))
        }
    }

    @Test
    fun mmeFacadeAsksTheEngineForARegistrationPayloadAndTheRootState() {
        val (payload, error) = answer<ByteArray> { done ->
            MMEImpl.instance.generateRegistrationPayload(callback = { p, e -> done.complete(p to e) })
        }
        assertEquals(null, payload)
        assertEquals("6002 1136", error!!.errorCode)
        val (_, rootError) = answer<RootLog> { done ->
            MMEImpl.instance.getRootDetectionState(callback = { log, e -> done.complete(log to e) })
        }
        assertTrue(rootError!!.errorCode, rootError.errorCode.startsWith("6013 "))
    }

    @Test
    fun ubaIsRefusedWhileTheDeviceIsNotRegistered() {
        val refused = runCatching { MMEControllerImpl.instance.getUbaInstance() }.exceptionOrNull()
        assertEquals("60001", (refused as SdkNotRegisteredException).errorCode)
    }
}
