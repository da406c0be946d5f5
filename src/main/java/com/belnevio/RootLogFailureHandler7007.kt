/*
 * Turns a non-null failure given to this (Throwable?) -> Unit function into a root log callback
 * completion with a null result and code 7007.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class RootLogFailureHandler7007(
    private val mCallback: InMobileRootLogCallback
) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        Bio.trace()
        t.bio()
        t ?: return
        // A NameNotFoundException from the callback is ignored, and any other exception goes to
        // bio instead of escaping invoke.
        try {
        mCallback.onComplete(null, t.asInMobileException("7007"))
        }catch (e : PackageManager.NameNotFoundException){
            // ignored
        }catch (e : Exception){
            e.bio()
        }
    }
}
