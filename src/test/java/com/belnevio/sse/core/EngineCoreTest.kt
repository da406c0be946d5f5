package com.belnevio.sse.core

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.belnevio.sse.core.api.ApiCoreImpl
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.core.storage.SecurePreferencesImpl
import com.belnevio.sse.ext.base64Encode
import host.KeyStoreDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineCoreTest {
    private lateinit var app: Application

    @Before
    fun startEngine() {
        KeyStoreDevice.install()
        app = ApplicationProvider.getApplicationContext()
        MMECore.initializeCore(app)
    }

    @Test
    fun deviceIdsComeFromTheDeviceAndStayInTheEngineStorageForANewInstance() = runBlocking {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a0d1e2b4c6a")
        val core = MMECore.instance
        val api = core.api as ApiCoreImpl
        val android = core.ids[IDs.Android]
        val resilient = core.ids[IDs.Resilient]
        api.storeIdIfNeeded(ColorBoxes.COLORBOX_BLACK, android)
        api.storeIdIfNeeded(ColorBoxes.COLORBOX_BLACK, resilient)

        // A new storage instance, as a restarted app makes, reads both back.
        val restarted = SecurePreferencesImpl().apply { initialize() }
        assertEquals(android.id(), restarted.getString(ColorBoxes.COLORBOX_BLACK, android.storageKey))
        assertEquals(resilient.idFromCache(), restarted.getString(ColorBoxes.COLORBOX_BLACK, resilient.storageKey))
        // The resilient id is the stored one from then on.
        assertEquals(resilient.idFromCache(), resilient.id())
    }

    @Test
    fun cryptoEncryptsAPayloadForAGeneratedKeyPairAndDecryptsItBack() {
        val crypto = MMECore.instance.crypto
        val pair = crypto.generateRsaKeyPair("payload-test")
        val payload = """{"objs":[{"type":"unregister"}]}""".toByteArray()

        val aes = crypto.encryptAes(payload)
        val wrappedKey = crypto.encryptRsa(pair.publicKey.encoded, aes.aesKey.encoded)
        assertFalse(payload.contentEquals(aes.encryptedData))

        val key = javax.crypto.spec.SecretKeySpec(crypto.decryptRsa(pair.privateKey, wrappedKey), "AES")
        assertArrayEquals(payload, crypto.decryptAes(key, aes.iv, aes.encryptedData))
    }

    @Test
    fun serverKeysNotSignedByTheLicenceKeyAreRefusedAndLeaveTheEngineUninitialised() = runBlocking {
        val crypto = MMECore.instance.crypto
        val ours = crypto.generateRsaKeyPair("not-the-licence-key").publicKey.encoded.base64Encode()
        val keys = """{"signingPubKey":"$ours","encryptionPubKey":"$ours","signature":"$ours"}"""

        val result = MMECore.instance.api.initialize("account-guid", keys.toByteArray())

        assertFalse(result.isSuccess)
        assertEquals("1512", result.error?.errorCode)
        assertFalse(MMECore.instance.isInitialized)
    }
}
