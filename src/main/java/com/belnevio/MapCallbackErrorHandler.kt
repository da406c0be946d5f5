/*
 * Logs the throwable without a trace step, then completes the map callback with a null result and
 * the converted error.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.ext.bio

/**
 * Reports a failure to the callback as an InMobileException with code "7001".
 */
internal class MapCallbackErrorHandler(private val callback: InMobileCallback<Map<String, Any>>) : (Throwable?) -> Unit {
    
    override fun invoke(e: Throwable?) {
        e.bio()
        
        // Null input leaves the callback uncalled.
        if (e != null) {
            try {
                callback.onComplete(null, e.asInMobileException("7001"))
                
            } catch (e: PackageManager.NameNotFoundException) {
                
            } catch (e: Exception) {
                // Callback exceptions are logged, while NameNotFoundException is silently dropped.
                e.bio()
            }
        }
    }
}
