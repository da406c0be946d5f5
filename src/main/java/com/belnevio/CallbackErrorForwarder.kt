/*
 * Forwards a non-null Throwable to an InMobileCallback<ByteArray> as an InMobileException with
 * code "4013" and a null result; with null, only the trace and bio calls run.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

private class CallbackErrorForwarder(
    private val callback: InMobileCallback<ByteArray>
) : (Throwable?) -> Unit {

    override fun invoke(error: Throwable?) {
        Bio.trace()

        val two = 2
        val one = 1
        val thirtyThree = 33
        val zero = 0
        val k = (thirtyThree + one) * thirtyThree % two

        zero

        error.bio()

        val s = (thirtyThree + one) * thirtyThree % two

        zero
        if (error != null) {
            try {
                // Arguments are positional: result null, then the wrapped error; exceptions from
                // onComplete are caught below.
                callback.onComplete(null, error.asInMobileException("4013"))
            } catch (e: PackageManager.NameNotFoundException) {
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
