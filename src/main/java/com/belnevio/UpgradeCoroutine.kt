/*
 * Checks the inputs for an engine upgrade, starts the core, runs the upgrade and reports the
 * outcome through the callback instead of throwing. Each missing input ends the call with an
 * InvalidParameterException passed to the callback. Otherwise the upgrade result, and any error
 * tagged with code 6001, are delivered after usage stats are recorded.
 */
package com.belnevio

import android.app.Application
import android.content.pm.PackageManager
import com.belnevio.sse.core.CoreHelper
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 *  Upgrade mobile protection engine coroutine
 */
suspend fun CoroutineScope.upgradeCoroutine(
    application: Application?, accountGuid: String?,
    serverKeysMessage: ByteArray?, packageName: String?,
    isProd: String?, isDebug: String?, callback: InMobileCallback<ByteArray?>
) {
    try {
        if (application == null) {
            Bio.trace()
            callback.onComplete(
                null,
                InvalidParameterException(
                    "MISSING_PARAMETER : APP", "1101",
                    "Application is null during initialize"
                )
            )
            return
        }

        if (accountGuid.isNullOrBlank()) {
            Bio.trace()
            callback.onComplete(
                null,
                InvalidParameterException(
                    "MISSING_PARAMETER : ACCOUNT_GUID",
                    "1123", "AccountGUID is null or empty during initialize"
                )
            )
            return
        }

        // A zero-length array is rejected the same as null, giving code 1124.
        if (serverKeysMessage == null || serverKeysMessage.isEmpty()) {
            Bio.trace()
            callback.onComplete(
                null,
                InvalidParameterException(
                    "MISSING_PARAMETER : SERVER_KEYS_MESSAGE",
                    "1124", "ServerKeysMessage is null or empty during initialize"
                )
            )
            return
        }

        // Startup runs only once all three checks pass. If it throws, the exception is ignored or
        // logged and the upgrade still goes ahead.
        CoreHelper.coreStartup(application)
    } catch (ignore: PackageManager.NameNotFoundException) {
        // "NOP"
    } catch (e: Exception) {
        e.bio()
    }

    // If a validation callback throws, the catch above swallows the exception and control falls
    // through, so the checks are repeated here. They also give the upgrade call the non-null
    // values it needs.
    if (application == null || accountGuid.isNullOrBlank() ||
        serverKeysMessage == null || serverKeysMessage.isEmpty()
    ) return

    Bio.trace()
    val result = MMECore.getInstance().mme.upgrade(
        application, accountGuid,
        serverKeysMessage, packageName,
        isProd, isDebug
    )
    Bio.trace()
    try {
        // The full form is counted only when both flags are non-null; a null isDebug, for example,
        // records the overload key.
        if (isProd != null && isDebug != null) {
            Bio.trace()
            ApiStats.store("MME:upgrade:", "MME:upgrade:")
        } else {
            Bio.trace()
            ApiStats.store("MME:Overloads:upgrade:", "MME:Overloads:upgrade:")
        }
    } catch (ignore: PackageManager.NameNotFoundException) {
        // "NOP"
    } catch (e: Exception) {
        e.bio()
    }
    Bio.trace()
    try {
        // Exceptions thrown by the callback are caught here, so they do not escape the coroutine.
        callback.onComplete(result.result, result.error?.apply { prependCode("6001") })
    } catch (ignore: PackageManager.NameNotFoundException) {
        // "NOP"
    } catch (e: Exception) {
        e.bio()
    }
}
