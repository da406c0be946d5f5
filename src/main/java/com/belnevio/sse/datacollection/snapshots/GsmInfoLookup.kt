package com.belnevio.sse.datacollection.snapshots

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches GSM information from [SpoofHistorySnapshot].
 */
internal class GsmInfoLookup {
    /**
     * Returns the GSM info pair provided by [SpoofHistorySnapshot].
     *
     * @return The GSM info pair.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope): Pair<String?, String?> =
        SpoofHistorySnapshot.gsmInfo
}
