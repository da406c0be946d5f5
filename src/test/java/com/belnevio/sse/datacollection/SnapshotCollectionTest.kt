package com.belnevio.sse.datacollection

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.belnevio.MalwareCategory
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.MalwareResultFetcher
import com.belnevio.sse.core.payload.CollectionPayloadGenerator
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.MalwareWithCategory
import com.belnevio.sse.datacollection.snapshots.models.RootModel
import com.belnevio.sse.models.MalwareSigFile
import host.KeyStoreDevice
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnapshotCollectionTest {
    private val spyware = MalwareCategory("Spyware", "spy", "sms", mutableListOf("com.spy.sms"), mutableListOf())
    private val adware = MalwareCategory("Adware", "ads", "popup", mutableListOf("com.ads.pop"), mutableListOf())

    @Before
    fun startEngine() {
        KeyStoreDevice.install()
        MMECore.initializeCore(ApplicationProvider.getApplicationContext<Application>())
    }

    private suspend fun storeMalwareList() {
        val core = MMECore.instance
        val list = MalwareSigFile("7", mutableMapOf("Spyware" to mutableListOf(spyware), "Adware" to mutableListOf(adware)))
        core.storage.putSigfile("mwSigList", core.serializer.serialize(list, MalwareSigFile::class.java))
    }

    private fun install(packageName: String) {
        val pm = MMECore.instance.appContext.packageManager
        shadowOf(pm).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
    }

    @Test
    fun theEngineCollectsItsSnapshotsFromTheDevice() = runBlocking {
        storeMalwareList()
        install("com.spy.sms")

        val logs = coroutineScope {
            CollectionPayloadGenerator(listOf(Snapshots.MALWARE, Snapshots.ROOT))(this)
        }.getResultOrThrow()

        assertEquals(listOf(MalwareWithCategory("Spyware", "spy", "sms", false)), logs["malware_info_logs"]!!.toList())
        // No root signature list has come from the server: the device counts as compromised.
        val root = logs["root_check_logs"]!!.single() as RootModel
        assertEquals("COMPROMISED" to "MISSING_SIGFILE", root.rootStatus to root.rootReasonCode)
    }

    @Test
    fun malwareIsFoundOnlyWhenAListedPackageIsInstalled() = runBlocking {
        MMECore.instance.storage.removeSigfile("mwSigList")
        assertEquals("25258", MalwareResultFetcher().fetch().error?.errorCode)

        storeMalwareList()
        install("com.clean.app")
        assertEquals("NO_MALWARE_FOUND", MalwareResultFetcher().fetch().getResultOrThrow().malwareStatus)

        install("com.ads.pop")
        assertEquals("MALWARE_FOUND", MalwareResultFetcher().fetch().getResultOrThrow().malwareStatus)
    }
}
