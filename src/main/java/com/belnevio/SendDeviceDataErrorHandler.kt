/*
 * Logs a throwable and, if it is non-null, reports failure to the callback as an exception tagged
 * with code 9000.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class SendDeviceDataErrorHandler(private val callback: MMEWrapperCallback) : (Throwable?) -> Unit  {
    override fun invoke(p1: Throwable?) {
        Bio.trace()
        p1.bio()
        if(p1 != null) {
            callback.onComplete(false,null, p1.asInMobileException("9000"))
        }
    }
}
