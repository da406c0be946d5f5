/*
 * Checks the request URL, the message and its confirmation ID, and the server URL in turn. The
 * first one missing is reported to the callback as an InvalidParameterException with its own code,
 * and the method stops there. Otherwise it records a stat and forwards the request to the core
 * controller. It then hands the result data and the error to the callback, after calling
 * prependCode("3001") on that error.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

@Suppress("TooGenericExceptionCaught")
internal class MMEControllerSendResponseLambda(
    private val url: String?,
    private val callback: InMobileCallback<Map<String, Any>>,
    private val message: InAuthenticateMessage?,
    private val serverUrl: String?,
    private val params: Map<String, String>?,
    private val extra: String?,
    private val priority: String?
) {
    suspend operator fun invoke() {
        if (url.isNullOrEmpty()) {
            callback.onComplete(null, InvalidParameterException("MISSING PARAMETER: SERVER URL", "3180", "Server url is null or empty"))
            return
        }
        // A null message and an empty confirmation ID both report code 3114.
        if (null == message || message.confirmationID.isNullOrEmpty()) {
            callback.onComplete(null, InvalidParameterException("INVALID INAUTHENTICATE MESSAGE", "3114", "InAuthenticateMessage is null or empty"))
            return
        }
        if (serverUrl.isNullOrEmpty()) {
            callback.onComplete(null, InvalidParameterException("MISSING PARAMETER: SERVER URL", "3115", "Server url is null or empty"))
            return
        }
        ApiStats.store(
            "MMEController:sendCustomerResponse:",
            "MMEController:sendCustomerResponse:"
        )
        Bio.trace()
        // The !! assertions cannot fail here because the checks above return on null. A null
        // params becomes an empty map, and a null priority falls back to the message's own
        // priority.
        val result = MMECore.getInstance().mmeController.sendCustomerResponse(url!!, message!!, serverUrl!!, params.orEmpty(), extra, priority ?: message.priority)
        Bio.trace()
        // An exception thrown while tagging the error or inside onComplete is passed to bio() and
        // does not propagate to the caller.
        try {
            val data = result.result
            val error = result.error
            error?.prependCode("3001")
            callback.onComplete(data, error)
        } catch (e: Exception) {
            e.bio()
        }
    }
}
