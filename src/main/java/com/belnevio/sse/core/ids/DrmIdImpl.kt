/*
 * Supplies an identifier read from the MediaDrm deviceUniqueId property as hex text, opening a new
 * DRM object on every id() call and keeping the last result for the cache accessors.
 */
package com.belnevio.sse.core.ids

import android.media.MediaDrm
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.toHex
import java.util.UUID

object DrmIdImpl: IDeviceId
{
    private const val storageKeyName = "a_drmID"
    override val storageKey get() = storageKeyName

    private var cachedId: String? = null
    // Never returns null, because a failed read comes back from id() as an empty string.
    override fun idOrNull(): String? = id()

    override fun id(): String
    {
        val readDrmResult = readDrmDeviceId()
        cachedId = readDrmResult
        return readDrmResult
    }

    // An empty result is cached like any other non-null value, so a failed read is not retried
    // through this accessor.
    override fun idFromCache() = cachedId ?: id()

    override fun idFromCacheOrNull(): String? = idFromCache()

    // Reads the Widevine device unique id as hex; empty string when unavailable.
    private fun readDrmDeviceId(): String {
        var result = ""
        try {
            val drm = MediaDrm(UUID.fromString("EDEF8BA9-79D6-4ACE-A3C8-27DCD51D21ED"))
            try {
                result = drm
                    .getPropertyByteArray("deviceUniqueId")
                    .toHex()
            } finally {
                // Released in finally so the DRM object is freed even when the property read
                // throws.
                drm.release()
            }
        } catch (e: Exception) {
            e.bio()
        }
        return result
    }
}
