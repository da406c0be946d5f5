/*
 * Runs one list-version request: it records an API stat, calls the controller held by MMECore, and
 * returns the result as a String when the call succeeded with a value.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

class RequestListVersionCoroutine(
    private val version: String,
) {
    suspend fun run(): String {
        ApiStats.store("a_apiStatsMmeControllerRequestListVersion", "MMEController:requestListVersion:")
        Bio.trace()
        val result = MMECore.getInstance().mmeController.requestListVersion(version)
        if (result.isSuccess && result.result != null) {
            Bio.trace()
            return result.result as String
        } else {
            Bio.trace()
            // Any other outcome rethrows the result's error after prepending code 7004.
            val error = result.error?.also { it.prependCode("7004") }
            throw error!!
        }
    }
}
