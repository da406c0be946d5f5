/*
 * Runs one whitebox item creation as a suspend function object: it records an API statistic, hands
 * key, data and policies to the core singleton's controller, then returns the result string or
 * throws.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a whitebox item through the MME controller and returns its result,
 * or throws the result's error with code 7011 prepended.
 */

internal class WhiteboxCreateItemLambda(private val itemKey: String,
                                        private val itemData: ByteArray,
                                        private val policies : Array<WhiteboxPolicy>): suspend (CoroutineScope) -> String {
    override suspend operator fun invoke(scope: CoroutineScope) : String{
        ApiStats.store("a_apiStatsMMEControllerwhiteBoxCreateItem", "MMEController:whiteBoxCreateItem:")
        Bio.trace()
        val result = MMECore.getInstance().mmeController.whiteBoxCreateItem(
            itemKey,
            itemData,
            policies.clone()
        )
        // Success with a null result also fails, so the later !! never throws.
        if(!result.isSuccess || result.result == null) {
            Bio.trace()
            val error = result.error
            error?.prependCode("7011")
            throw error!!
        }
        Bio.trace()
        return result.result!!
    }

}
