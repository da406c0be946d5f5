/*
 * Sends a non-null Throwable to a byte-array callback as an InMobileException tagged "6010" with
 * null data, logging any exception the callback throws.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class ByteArrayCallbackReportHandler(
    private val callback: InMobileByteArrayCallback
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()

        if(e != null){
            try {
                callback.onComplete(null, e.asInMobileException("6010"))
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
