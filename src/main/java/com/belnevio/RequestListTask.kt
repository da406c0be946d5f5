package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

/**
 * Records API stats, requests a list update from the MME controller and hands the
 * result map and error (code prefixed with "7005") to the callback.
 */
internal class RequestListTask(
    private val firstKey: String?,
    private val items: List<String>,
    private val secondKey: String?,
    private val callback: InMobileStringObjectMapCallback
) {
    
    suspend fun execute() {
        // Calls without a first key are counted as the overload
        if (firstKey == null)
            ApiStats.store("a_apiStatsrequestListUpdateOverloads", "MMEController:Overloads:requestListUpdate:")
        else
            ApiStats.store("a_apiStatsMmeControllerRequestListUpdate", "MMEController:requestListUpdate:")
        
        Bio.trace()
        
        // Runs outside the try, so a failure here propagates to the caller and the callback is
        // never invoked.
        val result = MMECore.instance.mmeController.requestListUpdate(items, firstKey, secondKey!!)
        Bio.trace()
        
        try {
            // The error's code gets the "7005" prefix before delivery. A NameNotFoundException
            // from the callback is dropped unlogged, and other exceptions are logged.
            callback.onComplete(result.result as Map<String, Any?>?, result.error?.apply { prependCode("7005") })
            
        } catch (e: PackageManager.NameNotFoundException) {
            
        } catch (e: Exception) {
            e.bio()
        }
    }
}
