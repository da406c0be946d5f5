package lorvotor.bridge

import androidx.test.core.app.ApplicationProvider
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.SeamlessOpeningTrigger
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.assaabloy.mobilekeys.api.ble.TwistAndGoOpeningTrigger
import host.FlutterHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Seos plugin's jobs from the host. LorvoTorApi finds its own parts by hidden names, which
 * stay undecoded: initialize stops at the first such lookup, getLorvoTor in its own string
 * decoder, so the key and endpoint jobs end there and the scanner jobs at "not initialized".
 */
@RunWith(RobolectricTestRunner::class)
class SeosMobileSdkPluginTest {
    private val channel = "com.MGMResorts.MGMResorts/seos_mobile_sdk"
    private val host = FlutterHost().start()
    private val malformed = "error seosMobileSdkError Malformed arguments passed to method call null"

    private fun androidOptions(vararg openings: String) = mapOf(
        "openingTypes" to openings.toList(), "notificationChannel" to "keys",
        "notificationChannelDescription" to "Mobile keys", "notificationIcon" to "icon",
        "notificationTitle" to "Keys", "notificationText" to "Scanning"
    )

    @Test
    fun initWithOptionsChecksItsArgumentsThenStopsAtTheHiddenLookup() {
        assertEquals(malformed, host.call(channel, "initWithOptions", mapOf("applicationId" to "app")))
        val options = mapOf("applicationId" to "app", "version" to "1.0", "androidOptions" to androidOptions("seamless"))
        assertEquals("not implemented", host.call(channel, "initWithOptions", options))
    }

    @Test
    fun keyAndEndpointJobsEndInGetLorvoTorsDecoder() {
        assertEquals(malformed, host.call(channel, "setupEndpoint", 42))
        for ((method, arguments) in listOf(
            "isEndpointSetup" to null, "setupEndpoint" to "CODE", "start" to null, "updateEndpoint" to null,
            "listKeys" to null, "activateMobileKey" to "key-1", "deactivateMobileKey" to "key-1",
            "unregisterEndpoint" to null
        )) {
            val reply = host.call(channel, method, arguments)
            assertTrue(reply, reply.startsWith("error error Index 0 out of bounds") && reply.contains("LorvoTorApi.getLorvoTor"))
        }
    }

    @Test
    fun scannerJobsNeedAnInitialisedApi() {
        assertEquals(malformed, host.call(channel, "startReaderScan", mapOf("scanMode" to "fastest", "lockServiceCodes" to listOf(1))))
        val scan = mapOf("scanMode" to "ScanMode.optimizePerformance", "lockServiceCodes" to listOf(1, 2))
        for ((method, arguments) in listOf("startReaderScan" to scan, "isScanning" to null, "stopReaderScan" to null)) {
            assertTrue(host.call(channel, method, arguments).startsWith("error error LorvoTorApi is not initialized "))
        }
        assertEquals("not implemented", host.call(channel, "lockDoor", null))
    }

    @Test
    fun openingNamesAndScanModesMatchOnTheTextAfterTheLastDot() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val triggers = parseInitOptions(androidOptions("OpeningType.proximity", "motion", "seamless", "OpeningType.wave"), context)
            .openingTriggers.map { it.javaClass }
        assertEquals(listOf(TapOpeningTrigger::class.java, TwistAndGoOpeningTrigger::class.java, SeamlessOpeningTrigger::class.java), triggers)
        assertEquals(ScanMode.OPTIMIZE_POWER_CONSUMPTION, scanModeFromName("ScanMode.optimizePowerConsumption"))
        assertEquals(null, scanModeFromName("optimize"))
    }
}
