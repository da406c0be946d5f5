/*
 * Traces and logs the throwable, then completes the list callback with a null result and the
 * converted error.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

/**
 * Reports a failure to the callback as an InMobileException with code "3008".
 */
internal class AuthMessageListErrorHandler(private val callback: InMobileCallback<List<InAuthenticateMessage>>) : (Throwable?) -> Unit {
    
    override fun invoke(e: Throwable?) {
        Bio.trace()
        e.bio()
        
        // A null throwable never reaches the callback.
        if (e != null) {
            try {
                callback.onComplete(null, e.asInMobileException("3008"))
                
            } catch (e: PackageManager.NameNotFoundException) {
                
            } catch (e: Exception) {
                // Exceptions thrown by the callback are logged, not rethrown.
                e.bio()
            }
        }
    }
}
