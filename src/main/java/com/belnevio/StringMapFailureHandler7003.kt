/*
 * Completes a string-object map callback with a null result and an exception built with code 7003
 * whenever this (Throwable?) -> Unit function receives a non-null failure.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class StringMapFailureHandler7003(
    private val mCallback: InMobileStringObjectMapCallback
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        Bio.trace()
        // This call also runs for a null input, which is then never reported.
        t.bio()
        if (t != null) {
            try {
            mCallback.onComplete(null, t.asInMobileException("7003"))
            } catch (e : PackageManager.NameNotFoundException){
                // ignored
            } catch (e : Exception){
                e.bio()
            }
        }
    }
}
