/*
 * Runs the unregister call on the MME instance from MMECore and passes its byte-array result and
 * error to the callback given at construction. Usage stats are stored first. A failure while
 * storing stats, or thrown by the callback, is logged or ignored and never propagated.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class MMEUnRegisterCoroutine(
    private val callback: InMobileByteArrayCallback
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        Bio.trace()

        @Suppress("ControlFlowWithEmptyBody")
        try {
            ApiStats.store("MME:unRegister:", "MME:unRegister:")
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.bio()
        }

        val result: InMobileResult<ByteArray?> = MMECore.getInstance().mme.unRegister()

        Bio.trace()

        @Suppress("ControlFlowWithEmptyBody")
        try {
            // A null error stays null. A present error gets the prefix code 6010 before delivery.
            callback.onComplete(result.result as ByteArray?, result.error?.apply { prependCode("6010") })
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.bio()
        }
    }
}
