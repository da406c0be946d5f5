package com.belnevio

import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the API stats for sending device data.
 */
internal class StoreDeviceDataCoroutine {
    suspend fun run(scope: CoroutineScope) {
        // The same TAG value is passed as both ApiStats.store arguments.
        ApiStats.store(TAG, TAG)
    }
    private companion object {
        const val TAG: String = "MMEWrapper:sendDeviceData:"
    }
}
