/*
 * Logs the throwable and, only when one is given, reports an unsuccessful completion with no
 * result and the throwable converted under code 9000.
 */
package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/**
 * Reports a failure to the completion callback as an [InMobileException].
 */
internal class InitCallbackCoroutine(private val callback: MMEWrapperCallback) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        Bio.trace()
        throwable.bio()
        if (throwable != null) {
            callback.onComplete(
                false,
                null,
                throwable.asInMobileException("9000"),
            )
        }
    }
}
