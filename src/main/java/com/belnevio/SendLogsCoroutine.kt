/*
 * Tries a UBA upload when a provider instance exists, then sends logs through the core controller
 * and hands the outcome to the callback. A failed UBA upload never stops the log send, and
 * exceptions thrown while reporting are caught.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.uba.UbaProvider
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the upload-and-send-logs flow and reports the outcome to the callback.
 */
internal class SendLogsCoroutine(
    private val logTag: String?,
    private val disclosures: Map<MMEConstants.DISCLOSURES, Boolean>,
    private val callback: MMEWrapperCallback,
) {
    suspend fun run(scope: CoroutineScope) {
        if (UbaProvider.instance != null) {
            try {
                UbaProvider.instance?.upload()
            } catch (_: Exception) {
                // Non-fatal: proceed with log upload even if UBA upload fails.
            }
        }
        Bio.trace()
        // logUrl is force-unwrapped, so it must be set before run is called or a
        // NullPointerException is thrown here.
        val outcome = MMECore.getInstance().mmeController.sendLogs(
            emptyList(),
            emptyMap(),
            logTag,
            MMEWrapperImpl.logUrl!!,
            disclosures,
        )
        Bio.trace()
        try {
            // Success needs both no error and a non-null result, so a result that comes with an
            // error still reports false.
            val succeeded = outcome.error == null && outcome.result != null
            outcome.error?.prependCode("9000")
            @Suppress("UNCHECKED_CAST")
            callback.onComplete(
                succeeded,
                outcome.result as Map<String, String>?,
                outcome.error,
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignored.
        } catch (e: Exception) {
            e.bio()
        }
    }
}
