/*
 * Reports a non-null failure given to this (Throwable?) -> Unit function to a string-object map
 * callback as a null result plus an exception built with code 7002.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class StringMapFailureHandler7002(
    private val mCallback: InMobileStringObjectMapCallback
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        Bio.trace()
        t.bio()
        if (t != null) {
            val callback = mCallback
            try {
                callback.onComplete(null, t.asInMobileException("7002"))
            } catch (e : PackageManager.NameNotFoundException){
                // ignored
            } catch (e : Exception){
                // Other exceptions thrown by the callback are passed to bio instead of escaping
                // invoke.
                e.bio()
            }
        }
    }
}
