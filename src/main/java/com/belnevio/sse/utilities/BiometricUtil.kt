/*
 * Derives a hashed identifier from the IDs of the enrolled fingerprints, and keeps a capped log of
 * timestamped authentication results. The IDs are read through reflection on the platform
 * fingerprint service. Each result is added by reading the JSON list stored under "a_fpResult" in
 * the grey ColorBox, appending to it and writing it back, all inside a coroutine.
 */
package com.belnevio.sse.utilities

import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.toSha256Hex
import com.belnevio.sse.models.BiometricResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

object BiometricUtil {

    // Coroutine scope used for storing authentication results in the background
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private fun getIsoDateTime(): String {
        // Gives local time with a 24-hour clock and a numeric zone offset such as +0100 after a
        // space.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH).format(
            Date()
        )
    }

    fun getDeviceAccessStatus(): String {
        var model = ""
        val core = MMECore.instance
        val sdkInt = Build.VERSION.SDK_INT
        // Only API levels 23 through 27 are tried; on any other level the empty string is
        // returned.
        if (sdkInt < 23 || sdkInt >= 28) return model
        try {
            val fingerprintManager =
                core.appContext.getSystemService("fingerprint") as? FingerprintManager
                    ?: return model
            if (!fingerprintManager.isHardwareDetected) return model
            // getEnrolledFingerprints is called by reflection because it is not in the public API,
            // and a non-list result yields the empty string.
            val enrolled = fingerprintManager.javaClass
                .getMethod("getEnrolledFingerprints").invoke(fingerprintManager) as? List<*>
                ?: return model
            val firstDetail = enrolled.firstOrNull() ?: return model
            // The accessor is looked up once on the first entry's class and then reused for every
            // entry.
            val getIds =  firstDetail.javaClass.getMethod("getFingerId")
            val ids = buildList {
                for (item in enrolled) {
                    val value = getIds.invoke(item)
                    // Non-Int values are skipped, so for IDs 5 and 9 the hashed text is "[5, 9]".
                    if (value is Int) add(value)
                }
            }
            // Any exception thrown during the lookup leaves model as the empty string.
            model = ids.toString().toSha256Hex()
        } catch (exception: Exception) {
            // ignored
        }
        return model
    }

    /**
     * Stores the authentication result in secure storage.
     *
     * This function appends the result to a list of previous results in the secure ColorBoxes.COLORBOX_GREY.
     * Nothing is added once the list holds 20 entries.
     */
    fun storeAuthenticationResult(result: String) {
        // The read, append and write run inside the coroutine, so this call returns before
        // anything is stored.
        scope.launch {
            val core = MMECore.instance
            val storedJson = core.storage.getString(ColorBoxes.COLORBOX_GREY, "a_fpResult")
            val existingFpResults: MutableList<BiometricResult> =
                storedJson?.let { core.serializer.deserialize(it, Array<BiometricResult>::class.java).toMutableList() }
                    ?: mutableListOf()
            // Once the list holds 20 entries, new results are dropped and older ones are never
            // replaced.
            if (existingFpResults.size >= 20) return@launch
            existingFpResults.add(BiometricResult(result, getIsoDateTime()))
            core.storage.putString(
                ColorBoxes.COLORBOX_GREY,
                "a_fpResult",
                core.serializer.serialize(existingFpResults, Array<BiometricResult>::class.java)
            )
        }
    }
}
