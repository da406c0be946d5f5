/*
 * Supplies an identifier taken from the android_id value of the Google Services content provider,
 * converted from decimal to hex, passed through xorWithPattern and then base64-encoded. Both id()
 * and idOrNull() query the provider on every call and store a successful result in cachedId. The
 * cache accessors return that stored value first and query only when nothing has been stored yet.
 * id() turns a missing value into an empty string, and that empty string is not cached.
 */
package com.belnevio.sse.core.ids

import android.net.Uri
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionGranted
import com.belnevio.sse.ext.xorWithPattern

object GsfIdImpl: IDeviceId
{
    private const val storageKeyName = "a_googleServicesFrameworkId"
    override val storageKey get() = storageKeyName

    private var cachedId: String? = null
    override fun id(): String
    {
        val res = queryGservicesAndroidId()
        if (res == null) {
            return ""
        }
        cachedId = res
        return res
    }

    // apply stores the result only when it is non-null, then returns it unchanged.
    override fun idOrNull(): String? = queryGservicesAndroidId()?.apply { cachedId = this }

    override fun idFromCache() = cachedId ?: id()
    override fun idFromCacheOrNull(): String? = cachedId ?: idOrNull()

    // Reads the Google Services Framework android_id and returns it obfuscated and base64-encoded.
    private fun queryGservicesAndroidId(): String? {
        val result: String? = try {
            MMECore.getInstance().appContext.let { ctx ->
                if (ctx.permissionGranted("com.google.android.providers.gsf.permission.READ_GSERVICES")) {
                    ctx.contentResolver.query(
                        Uri.parse("content://com.google.android.gsf.gservices"),
                        null, null, arrayOf("android_id"), null
                    ).use {
                            // The value is read from the second column, so a null cursor, an empty
                            // result or a single-column cursor all yield null.
                            c -> if (c != null && c.moveToFirst() && c.columnCount > 1) {
                                // parseLong throws on a null or non-numeric string, and the catch
                                // below turns that into a null result.
                                java.lang.Long.toHexString(java.lang.Long.parseLong(c.getString(1)))
                            } else { null }
                        }
                } else null
            }
        } catch (e: Exception) { e.bio(); null }

        if (result != null) {
            // XOR pattern placeholder
            result.xorWithPattern(intArrayOf(0, 0, 0, 0))?.let { xored ->
                return xored.base64Encode()
            }
        }
        // Also reached when xorWithPattern returns null, so callers see the same null as for a
        // failed query.
        return null
    }
}
