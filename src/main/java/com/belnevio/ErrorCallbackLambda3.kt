package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/** Logs a throwable and reports it to the callback as an [InMobileException] with code 6009. */
internal class ErrorCallbackLambda3(
    private val callback: InMobileCallback<Map<String, Any>>
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        Bio.trace()
        throwable.bio()
        // A null throwable is only logged; the callback is not invoked.
        if (throwable == null) return
        try {
            // Errors reach the callback under code 6009.
            callback.onComplete(null, throwable.asInMobileException("6009"))
        } catch (e: Exception) {
            e.bio()
        }
    }
}
