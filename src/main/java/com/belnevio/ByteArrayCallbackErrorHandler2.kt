/*
 * Turns a nullable Throwable into a failure callback: a null input is only traced and logged,
 * while a non-null error reaches the callback as an InMobileException tagged "6007" with null
 * data.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class ByteArrayCallbackErrorHandler2(
    private val callback: InMobileByteArrayCallback
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()

        if (e == null) {
            return
        }

        // Exceptions thrown by the callback itself are logged, not propagated.
        try {
            callback.onComplete(
                null,
                e.asInMobileException("6007")
            )
        } catch (e: Exception) {
            e.bio()
        }
    }
}
