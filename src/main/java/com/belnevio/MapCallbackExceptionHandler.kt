/*
 * Traces and logs the throwable, then completes the map callback with a null result and the
 * converted error, as the other map handler does but with its own code.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/**
 * Reports a failure to the callback as an InMobileException with code "3001".
 */
internal class MapCallbackExceptionHandler(private val callback: InMobileCallback<Map<String, Any>>) : (Throwable?) -> Unit {
    
    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()
        
        // Nothing is reported for a null throwable.
        if (e != null) {
            try {
                callback.onComplete(null, e.asInMobileException("3001"))
                
            } catch (e: PackageManager.NameNotFoundException) {
                
            } catch (e: Exception) {
                e.bio()
            }
        }
    }
}
