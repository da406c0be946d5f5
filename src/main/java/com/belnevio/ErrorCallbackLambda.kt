package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/**
 * Error callback lambda.
 *
 * Reports the error to the callback as an [InMobileException] with code 6004.
 */
internal class ErrorCallbackLambda(
    private val callback: InMobileCallback<ByteArray?>
) : (Throwable?) -> Unit {

    /**
     * A null error is only logged and never reaches the callback. An exception from the callback
     * is logged, not rethrown.
     */
    override fun invoke(error: Throwable?) {
        Bio.trace()
        error.bio()

        if (error != null) {
            try {
                callback.onComplete(null, error.asInMobileException("6004"))
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
