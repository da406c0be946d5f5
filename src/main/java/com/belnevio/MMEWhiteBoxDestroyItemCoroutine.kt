/*
 * Removes a named white-box item through the core engine under the given policies and returns the
 * engine's string result. A blank name is rejected before the engine is called. On success a usage
 * stat is recorded and the value returned; otherwise the engine's error is thrown with code 6018
 * prepended.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Whitebox destroy requested item coroutine
 */
suspend fun CoroutineScope.whiteBoxDestroyItemCoroutine(
    name: String?,
    policies: Array<WhiteboxPolicy>
): String {
    if (name.isNullOrBlank()) {
        Bio.trace()
        // MISSING_PARAMETER 1394
        throw InvalidParameterException("MISSING_PARAMETER : NAME", "1394", "Name is null or empty")
    }
    Bio.trace()
    val result = MMECore.getInstance().mme.whiteBoxDestroyItem(name, policies)
    // Handle result
    if (result.isSuccess && result.result != null) {
        Bio.trace()
        val value = result.result as String
        // Stat failures never block the return: a missing package is ignored and any other
        // exception is only logged.
        try {
            ApiStats.store("MME:whiteBoxDestroyItem:", "MME:whiteBoxDestroyItem:")
        } catch (ignore: PackageManager.NameNotFoundException) {
            // "NOP"
        } catch (e: Exception) {
            e.bio()
        }
        return value
    }
    Bio.trace()
    throw result.error?.apply { prependCode("6018") }!!
}
