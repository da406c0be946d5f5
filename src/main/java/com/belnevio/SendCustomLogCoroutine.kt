/*
 * Validates a custom log request and sends the log map, optional name, server URL and disclosure
 * flags to the core controller. It then hands the returned string map and any error to the
 * callback. Missing input is reported through the callback, and Unit is returned before any
 * statistic or controller call.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class SendCustomLogCoroutine(
    private val serverUrl: String?,
    private val callback: InMobileStringObjectMapCallback,
    private val customLogMap: Map<String, String>?,
    private val logName: String?,
    private val disclosures: Map<MMEConstants.DISCLOSURES, Boolean>,
) {
    companion object {
        @JvmStatic
        fun twelve() = 12

        @JvmStatic
        fun one() = 1

        @JvmStatic
        fun two() = 2

        @JvmStatic
        fun zero() = 0
    }

    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        // Missing parameters are reported through the callback and end the request
        if (serverUrl.isNullOrEmpty()) {
            callback.onComplete(null, InMobileException("MISSING PARAMETER : SERVER_URL", "2137", "ServerURL is null or empty"))
            return Unit
        }
        // Both a null map and an empty map are rejected with code 2139.
        if (customLogMap == null || customLogMap.isEmpty()) {
            callback.onComplete(null, InMobileException("MISSING_PARAMETER : CUSTOM_LOG", "2139", "CustomLogMap is null"))
            return Unit
        }
        // The statistic key depends only on whether a log name was given.
        when(logName) {
            null -> ApiStats.store(
                "a_apiStatsSendLogsCustomOverloads",
                "MMEController:sendLogsCustom:"
            )
            else -> ApiStats.store(
                "a_apiStatsMmeControllerSendCustomLogs",
                "MMEController:sendCustomLog:"
            )
        }
        Bio.trace()
        // An exception thrown here is outside the try below and reaches the caller.
        val correlation = MMECore.getInstance().mmeController.sendCustomLog(customLogMap!!, logName, serverUrl!!, disclosures)
        Bio.trace()
        return try {
            // The cast checks only that the result is a Map, not its key or value types.
            @Suppress("UNCHECKED_CAST")
            val result = correlation.result as Map<String, String>?
            val error = correlation.error
            // The error gets code 7003 before the callback sees it.
            error?.prependCode("7003")
            callback.onComplete(
                result,
                error
            )
            Unit
        } catch (e: Exception) {
            // Failures while delivering the result are logged, not rethrown
            e.bio()
            null
        }
    }
}
