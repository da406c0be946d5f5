/*
 * Asks the MME core whether biometrics are enrolled and returns true only when its response says
 * so, then records an API stat for the call.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class BiometricsEnrolledCoroutine  {

    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        var returnValue = false

        Bio.trace()
        val response = MMECore.getInstance().mme.isBiometricsEnrolled()
        // Comparing with true treats a null result like false, so the method returns false unless
        // the core positively reports enrollment.
        if (response.result == true) {
            returnValue = true
        }
        // A failure to record the stats does not change the result
        try {
            ApiStats.store(
                "MME:isBiometricsEnrolled:",
                "MME:isBiometricsEnrolled:"
            )
        } catch (ex: Exception) {
            ex.bio()
        }
        return returnValue
    }

}
