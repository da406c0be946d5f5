/*
 * Requests a list update for three fixed entries from the shared core's controller and hands the
 * outcome to the callback. It sends the wrapper's log URL, which must already be set because it is
 * force-unwrapped. Any exception from the callback step is logged, except NameNotFoundException,
 * which is dropped silently.
 */
package com.belnevio

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio

class MMEWrapperListUpdateLambda(
    val callback: MMEWrapperCallback
) {

    suspend operator fun invoke() {

        Bio.trace()
        val core = MMECore.instance
        val res = core.mmeController.requestListUpdate(
            listOf("MW_SIG", "ROOT_SIG", "LOG_CONFIG", ),
            null,
            MMEWrapperImpl.logUrl!!
        )
        Bio.trace()
        try {
            // Success needs both no error and a non-null result, so a null result without an error
            // is still reported as failure.
            val isSuccessResult = res.error == null && res.result != null
            res.error?.prependCode("9000")
            callback.onComplete(isSuccessResult, res.result, res.error)
        } catch (ex: PackageManager.NameNotFoundException) {
            // ignored without logging
        } catch (ex: Exception) {
            ex.bio()
        }
    }

    companion object {
        @JvmStatic fun returnOne(): Int = 1
        @JvmStatic fun returnTwo(): Int = 2
        @JvmStatic fun returnZero(): Int = 0
        @JvmStatic fun returnDouble(): Int = 2
    }

}
