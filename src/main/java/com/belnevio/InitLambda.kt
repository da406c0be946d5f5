package com.belnevio

import com.belnevio.sse.core.CoreHelper
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import android.app.Application
import kotlinx.coroutines.CoroutineScope

/**
 * Internal logic for init: validates the parameters, starts the core services
 * and reports the result to the callback.
 *
 * @param application The application context (required).
 * @param accountGuid The account GUID credential (required).
 * @param serverKeysMessage The server keys message credential (required).
 * @param userId The user ID, may be null.
 * @param overloadId The overload ID, may be null.
 * @param callback The callback to receive result or error.
 */
internal class InitLambda(
    private val application: Application?,
    private val accountGuid: String?,
    private val serverKeysMessage: ByteArray?,
    private val userId: String?,
    private val overloadId: String?,
    private val callback: InMobileCallback<String?>
) {

    /**
     * Each missing required parameter is reported once to the callback with its own code (1101,
     * 1102, 1103), and the method returns before core startup.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Validate required parameters
            if (application == null) {
                Bio.trace()
                callback.onComplete(
                    null,
                    InvalidParameterException(
                        "MISSING_PARAMETER : APP",
                        "1101",
                        "Application is null during initialize"
                    ),
                )
                return
            }

            if (accountGuid.isNullOrBlank()) {
                Bio.trace()
                callback.onComplete(
                    null,
                    InvalidParameterException(
                        "MISSING_PARAMETER : ACCOUNT_GUID",
                        "1102",
                        "AccountGUID is null or empty during initialize",
                    ),
                )
                return
            }

            // An empty key message is rejected just like a null one.
            if (serverKeysMessage == null || serverKeysMessage.isEmpty()) {
                Bio.trace()
                callback.onComplete(
                    null,
                    InvalidParameterException(
                        "MISSING_PARAMETER : SERVER_KEYS_MESSAGE",
                        "1103",
                        "ServerKeysMessage is null or empty during initialize",
                    ),
                )
                return
            }

            // Initialize core services
            CoreHelper.coreStartup(application)
        } catch (e: Exception) {
            // A startup exception is only logged, and execution still goes on to mme.init below.
            e.bio()
        }

        Bio.trace()
        val core = MMECore.getInstance()
        val mme = core.mme

        val result = mme.init(
            application!!,
            accountGuid!!,
            serverKeysMessage!!,
            userId,
            overloadId,
        )

        Bio.trace()

        // Stats are stored only on success, and the key chosen depends on whether overloadId is
        // null.
        if (result.isSuccess) {
            if (overloadId == null) {
                ApiStats.store("MME:Overloads:init:", "MME:Overloads:init:")
            } else {
                ApiStats.store("MME:init:", "MME:init:")
            }
        }

        Bio.trace()

        // Success and failure share one onComplete call, with the error carrying 6000 prepended
        // when present. A throwing callback is logged and not propagated.
        try {
            val error = result.error
            error?.prependCode("6000")
            callback.onComplete(
                result.result,
                error,
            )
        } catch (e: Exception) {
            e.bio()
        }
    }

}
