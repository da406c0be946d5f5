/*
 * A function object that forwards a non-null Throwable to the log callback, converted with code
 * 6013.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class ExceptionCallbackLambda(
    private val callback: InMobileRootLogCallback
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()
        // A null Throwable is logged and then dropped, so the callback never runs.
        if (e == null) {
            return
        }
        try {
            callback.onComplete(null, e.asInMobileException("6013"))
        } catch (e: Exception) {
            e.bio()
        }
    }

}
