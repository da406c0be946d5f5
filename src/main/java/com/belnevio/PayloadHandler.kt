/*
 * Processes an opaque payload through the mme from MMECore and reports the outcome to a map
 * callback. An absent or empty payload fails fast with an InvalidParameterException. Otherwise
 * ApiStats.store is called and handlePayload's result is forwarded, with its error prefixed by
 * "6009".
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class PayloadHandler(
    private val payload: ByteArray?,
    private val callback: InMobileCallback<Map<String, Any>?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A failure while reporting the missing payload is logged and processing stops
        try {
            // Null and zero-length arrays are both rejected, so handlePayload only ever receives
            // at least one byte.
            if (payload == null || payload.isEmpty()) {
                Bio.trace()

                callback.onComplete(
                    result = null,
                    error = InvalidParameterException(
                        message = "MISSING_PARAMETER : OPAQUE_OBJECT",
                        methodID = "1253",
                        localDescription = "OpaqueObject is null or empty"
                    )
                )
                return
            }
        } catch (e: PackageManager.NameNotFoundException) {
            return
        } catch (e: Exception) {
            e.bio()
            return
        }

        Bio.trace()

        val mme = MMECore.getInstance().mme
        // The non-null assertion holds because every path where payload is null or empty has
        // returned above.
        val result = mme.handlePayload(payload!!)

        Bio.trace()

        ApiStats.store("MME:handlePayload:", "MME:handlePayload:")

        Bio.trace()

        try {
            // apply calls prependCode on the error and passes that same object on; a null error
            // stays null and skips it.
            callback.onComplete(result = result.result, error = result.error?.apply {
                this.prependCode("6009")
            })
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.bio()
        }
    }
}
