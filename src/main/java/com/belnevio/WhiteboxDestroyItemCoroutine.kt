/*
 * Records an API stat, asks the core controller to destroy the whitebox item, returns its string
 * result on success, and otherwise throws the controller's error with code "7014" prepended.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.whiteboxDestroyItemCoroutine(
    instanceId: String,
    vararg whiteboxPolicies: WhiteboxPolicy
): String {
    ApiStats.store(
        "a_apiStatsMMEControllerwhiteBoxDestroyItem",
        "MMEController:whiteBoxDestroyItem:"
    )
    Bio.trace()
    val result = MMECore.instance.mmeController
        .whiteBoxDestroyItem(instanceId, arrayOf(*whiteboxPolicies))
    // A success flag with a null result still falls through to the error path.
    if (result.isSuccess && result.result != null) {
        Bio.trace()
        return result.result as String
    }
    Bio.trace()
    val error = result.error
    error?.prependCode("7014")
    throw error!!
}
