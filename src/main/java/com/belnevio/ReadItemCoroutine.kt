/*
 * Reads a named white-box item through MMECore, using the given policies, and returns its bytes.
 * It throws instead when the name is missing or the read fails.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class ReadItemCoroutine(
    private val name: String?,
    private val policies: Array<out WhiteboxPolicy>
) {

    suspend operator fun invoke(scope: CoroutineScope): ByteArray {
        val result: InMobileResult<ByteArray?>
        // Null, empty or whitespace-only names are rejected before any read is attempted.
        if (!name.isNullOrBlank()) {
            Bio.trace()
            result = MMECore.getInstance().mme.whiteBoxReadItem(name, arrayOf(*policies))
        } else {
            Bio.trace()
            throw InvalidParameterException("MISSING_PARAMETER : NAME", "1378", "Name is null or empty")
        }

        return if (result.isSuccess && result.result != null) {
            Bio.trace()
            val byteArray = result.result as ByteArray
            @Suppress("ControlFlowWithEmptyBody")
            try {
                // Stats are stored only after a successful read, and a failure here does not stop
                // the bytes being returned.
                ApiStats.store("MEManager:whiteBoxReadItem:", "MME:whiteBoxReadItem:")
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: Exception) {
                e.bio()
            }
            byteArray
        } else {
            Bio.trace()
            // The error gets the prefix code 6017 and is thrown. If the error is null, the !!
            // throws a NullPointerException instead.
            throw result.error?.apply { prependCode("6017") }!!
        }
    }

}
