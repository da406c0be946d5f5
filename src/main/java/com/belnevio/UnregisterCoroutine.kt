/*
 * Unregisters from a server through the shared core's controller after counting the call in
 * ApiStats, then hands the result map and any error, prefixed with 7001, to the callback.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.unregisterCoroutine(serverUrl: String, callback: InMobileCallback<Map<String, Any>>) {
   ApiStats.store("a_apiStatsMMEControllerUnregister", "MMEController:unregister:")

   val results = MMECore.getInstance().mmeController.unregister(serverUrl)

   try {
      val result = results.result
      val err = results.error

      err?.prependCode("7001")

      callback.onComplete(result, err)

   } catch (ex: Exception) {
      ex.bio()
   }
}
