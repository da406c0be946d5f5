/*
 * Turns a nullable Throwable into a callback failure: a non-null error reaches the callback as a
 * null result plus the exception from asInMobileException("6000").
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

class ErrorCallbackLambda2(
    private val callback: InMobileCallback<String?>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()

        // A null throwable still runs trace and bio(), but the callback is never called.
        if (e != null) {
            // NameNotFoundException from the callback is dropped silently, other Exceptions go to
            // bio(), and non-Exception throwables are rethrown.
            runCatching { callback.onComplete(null, e.asInMobileException("6000")) }
                .onFailure { e ->
                    when (e) {
                        is PackageManager.NameNotFoundException -> Unit

                        is Exception -> e.bio()

                        else -> throw e
                    }
                }
                .getOrNull()
        }
    }
}
