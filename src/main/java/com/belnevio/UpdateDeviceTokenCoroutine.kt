/*
 * Forwards a device id and token to the controller held by MMECore, then reports the outcome
 * through the callback, passing along any error with code 3008 prepended.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

class UpdateDeviceTokenCoroutine(
    private val deviceId: String?,
    private val token: String?,
    private val callback: InMobileCallback<Map<String, Any?>>,
) {
    suspend fun run(): Unit? {
        ApiStats.store("MMEController:updateDeviceToken:", "MMEController:updateDeviceToken:")
        Bio.trace()
        // Null ids fail the non-null assertions here, before the controller is called.
        val result = MMECore.getInstance().mmeController.updateDeviceToken(deviceId!!, token!!)
        Bio.trace()
        // Failures while notifying the callback are logged, not rethrown
        return try {
            val error = result.error?.also { it.prependCode("3008") }
            callback.onComplete(result.result, error)
            Unit
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } catch (e: Exception) {
            e.bio()
            null
        }
    }
}
