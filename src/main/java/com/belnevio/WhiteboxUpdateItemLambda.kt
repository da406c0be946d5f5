/*
 * Performs one whitebox item update as a suspend function object, with the same steps as creation:
 * a statistic, a controller call with a policies copy, then the result or a thrown error.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Updates a whitebox item through the MME controller and returns its result,
 * or throws the result's error with code 7013 prepended.
 */

internal class WhiteboxUpdateItemLambda(
    private val itemKey: String,
    private val itemData: ByteArray,
    private val policies: Array<WhiteboxPolicy>
): suspend (CoroutineScope) -> String {

    override suspend operator fun invoke(scope: CoroutineScope): String {
        ApiStats.store(
            "a_apiStatsMMEControllerwhiteBoxUpdateItem",
            "MMEController:whiteBoxUpdateItem:"
        )
        Bio.trace()
        val result = MMECore.getInstance().mmeController.whiteBoxUpdateItem(
            itemKey,
            itemData,
            policies.clone()
        )
        if (!result.isSuccess || result.result == null) {
            Bio.trace()
            val error = result.error
            error?.prependCode("7013")
            // When the failed result carries no error, !! throws NullPointerException and no code
            // is prepended.
            throw error!!
        }
        Bio.trace()
        return result.result!!
    }
}
