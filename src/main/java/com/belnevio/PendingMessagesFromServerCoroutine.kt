/*
 * Fetches pending authentication messages from a server through the shared core's controller and
 * hands them to the callback, tracing both sides of the request. A null URL completes the callback
 * at once with an InvalidParameterException instead.
 */
package com.belnevio

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.pendingMessagesFromServerCoroutine(serverUrl: String?, callback: InMobileCallback<List<InAuthenticateMessage>>) {
   if (serverUrl == null) {
      callback.onComplete(null, InvalidParameterException("MISSING PARAMETER: SERVER URL", "3180", "Server url is null or empty"))
      return
   }

   ApiStats.store("MMEController:getPendingMessagesFromServer:", "MMEController:getPendingMessagesFromServer:")
   Bio.trace()

   val result: InMobileResult<List<InAuthenticateMessage>?> = MMECore.getInstance().mmeController.getPendingMessagesFromServer(serverUrl!!)

   Bio.trace()

   try {
      val list : List<InAuthenticateMessage>? = result.result
      val error = result.error
      // A returned error gets 3008 prepended to its code, and the list and error then reach the
      // callback together.
      error?.prependCode("3008")


      callback.onComplete(list, error)
   } catch (e: Exception) {
      e.bio()
   }
}
