/*
 * Serves as a (Throwable?) -> Unit failure function that completes the map callback with a null
 * result and an exception built with code 3008, but only for a non-null throwable.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

internal class MapCallbackFailureHandler3008(
    private val mCallback: InMobileCallback<Map<String, Any?>>
) : (Throwable?) -> Unit {
    override fun invoke(input: Throwable?) {
        Bio.trace()
        // The input is passed to bio even when it is null, before the null check below.
        input.bio()
        if (input != null) {
            val self = mCallback
            try {
                self.onComplete(null, input.asInMobileException("3008"))
            } catch (e : PackageManager.NameNotFoundException){
                // ignored
            } catch (e : Exception){
                e.bio()
            }
        }
    }
}
