package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/**
 * [MMEErrorHandler] logs a throwable, converts it into an InMobileException with the error code
 * "7000" and passes it to the callback.
 *
 * @param callback the InMobileCallback to pass the errors to.
 */
internal class MMEErrorHandler(
    private val callback: InMobileCallback<Map<String, Any>>
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        Bio.trace()
        throwable.bio()
        // A null throwable is only logged and never reaches the callback.
        if (throwable != null) {
            // Exceptions thrown by the callback are not propagated: NameNotFoundException is
            // dropped silently, others are logged.
            try {
                callback.onComplete(
                    null,
                    throwable.asInMobileException("7000")
                )
            } catch (nnf: PackageManager.NameNotFoundException) {
                // do nothing
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
