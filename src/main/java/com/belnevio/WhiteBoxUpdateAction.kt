package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Checks the item name and data, then stores the item in the whitebox.
 * Returns the stored result or throws the error reported by the MME.
 */
internal class WhiteBoxUpdateAction(
    private val name: String?,
    private val data: ByteArray?,
    private val policies: Array<WhiteboxPolicy>,
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        // Name is checked before data, so a call missing both reports code 1360.
        if (name.isNullOrBlank()) {
            Bio.trace()
            throw InvalidParameterException("MISSING_PARAMETER : NAME", "1360", "Name is null or empty")
        }
        if (data == null || data.isEmpty()) {
            Bio.trace()
            throw InvalidParameterException("MISSING_PARAMETER : DATA", "1361", "Data is null or empty")
        }
        Bio.trace()
        // The checks above make name and data non-null here.
        val result = MMECore.getInstance().mme.whiteBoxUpdateItem(name, data, arrayOf(*policies))
        // A success that carries no result is handled as a failure and throws the MME error.
        if (result.isSuccess && result.result != null) {
            Bio.trace()
            val value = result.result as String
            // Failing to record the stats must not fail the update itself.
            try {
                ApiStats.store("MME:whiteBoxUpdateItem:", "MME:whiteBoxUpdateItem:")
            } catch (e: Exception) {
                e.bio()
            }
            return value
        } else {
            Bio.trace()
            val inMobileException = result.error
            // Prepends 6016 to the reported error code before it is rethrown.
            inMobileException?.prependCode("6016")
            throw inMobileException!!
        }
    }
}
