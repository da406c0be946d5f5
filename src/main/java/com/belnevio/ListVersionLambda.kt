/*
 * Returns the version of a named list from the shared MMECore instance's mme, or throws. A list
 * type that is null, empty or whitespace-only is rejected with code 1235 before the core is
 * reached. Any other outcome than a successful result with a value throws the result's error with
 * 6008 prepended, and usage stats are stored only on success.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Internal logic for getListVersion.
 *
 * Handles validation, error prepending, and result construction.
 */
internal class ListVersionLambda(private val listType: String?) {

    suspend operator fun invoke(scope: CoroutineScope): String {
        // Validate listType parameter
        if (listType.isNullOrBlank()) {
            Bio.trace()
            throw InvalidParameterException(
                "MISSING_PARAMETER : LIST_TYPE",
                "1235",
                "ListType is null or empty"
            )
        }

        Bio.trace()

        val core = MMECore.getInstance()
        val mme = core.mme

        val result = mme.getListVersion(listType)

        // A success flag with a null result still takes the error path below.
        if (result.isSuccess && result.result != null) {
            Bio.trace()
            val listVersion = result.result as String
            // A failure to record the stats does not fail the call
            try {
                ApiStats.store("MME:getListVersion:", "MME:getListVersion:")
            } catch (e: Exception) {
                e.bio()
            }
            return listVersion
        }

        Bio.trace()
        val error: InMobileException? = result.error
        // The prefix is added to the error object in place before it is thrown.
        error?.prependCode("6008")
        throw error!!
    }
}
