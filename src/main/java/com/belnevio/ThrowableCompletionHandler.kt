package com.belnevio

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/**
 * Converts any thrown [Throwable] into an [InMobileException] and delivers it
 * via [MMEWrapperCallback.onComplete].
 */
internal class ThrowableCompletionHandler(
    private val callback: MMEWrapperCallback,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        Bio.trace()
        throwable.bio()
        // A null throwable means normal completion, so nothing is reported; any failure reaches
        // the callback tagged with code 9000.
        if (throwable != null) {
            callback.onComplete(
                false,
                null,
                throwable.asInMobileException(
                    "9000",
                ),
            )
        }
    }
}
