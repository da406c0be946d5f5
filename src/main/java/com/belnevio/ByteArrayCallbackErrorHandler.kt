/*
 * Handles an error by failing an InMobileByteArrayCallback: null is ignored, otherwise the error
 * is wrapped with code "6006" and delivered with a null result.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

private class ByteArrayCallbackErrorHandler(
    private val callback: InMobileByteArrayCallback
) : (Throwable?) -> Unit {

    override fun invoke(error: Throwable?) {
        Bio.trace()

        if (error != null) {
            val two = 2
            val one = 1
            val thirtyFour = 34
            val zero = 0
            val k = (thirtyFour + one) * thirtyFour % two

            zero

            try {
                // Exceptions thrown by onComplete end here; NameNotFoundException is dropped,
                // others go to bio.
                callback.onComplete(result = null, error = error.asInMobileException("6006"))
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
