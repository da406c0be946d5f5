/*
 * Runs the controller's initiate step with values held on MMEWrapperImpl and reports the outcome
 * to the callback.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal suspend fun initiateCoroutine(callback: MMEWrapperCallback) {
    Bio.trace()

    val result = MMECore.getInstance().mmeController.initiate(
        MMEWrapperImpl.accountGuid!!,
        MMEWrapperImpl.serverKeysMessage!!,
        MMEWrapperImpl.applicationId ?: "",
        "",
        emptyMap(),
        MMEWrapperImpl.registerUrl!!,
        null
    )
    Bio.trace()
    try {
        // Completion needs both no error and a non-null result; any error has code 9000 prepended
        // before reporting.
        val complete = result.error == null && result.result != null
        result.error?.prependCode("9000")
        callback.onComplete(complete, result.result, result.error)

    } catch (e: Exception) {
        e.bio()
    }
}
