/*
 * Turns a non-null Throwable into an InMobileException tagged "6002" and delivers it with null
 * data to the callback; a null input is only traced and logged.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class CallbackErrorHandler(
    private val callback: InMobileCallback<ByteArray>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()

        if (e == null) {
            return
        }

        try {
            callback.onComplete(null, e.asInMobileException("6002"))
        } catch (e: Exception) {
            e.bio()
        }
    }
}
