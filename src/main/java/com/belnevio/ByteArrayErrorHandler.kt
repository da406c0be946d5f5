/*
 * Reports a Throwable to an InMobileCallback<ByteArray> as a failed completion, wrapping a
 * non-null error with code "4013" and a null result; a null error completes nothing.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

private class ByteArrayErrorHandler(
    private val callback: InMobileCallback<ByteArray>
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        Bio.trace()

        // Runs before the null check, so bio receives the error even when it is null.
        error.bio()

        if (error != null) {
            val two = 2
            val one = 1
            val seven = 7
            val zero = 0
            val k = (seven + one) * seven % two

            zero

            try {
                callback.onComplete(
                    result = null,
                    error = error.asInMobileException("4013")
                )
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
