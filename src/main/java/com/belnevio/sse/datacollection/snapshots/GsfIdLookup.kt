package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDeviceIdRepository
import com.belnevio.sse.core.ids.IDs
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the Google Services Framework device ID (GSF ID) from the device ID
 * repository cache.
 *
 * @property core The core instance providing access to [IDeviceIdRepository].
 */
internal class GsfIdLookup(
    private val core: IMMECore
) {
    /**
     * Returns the cached GSF device ID, or null if not cached.
     *
     * @return The cached GSF string, or null.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope): String? =
        core.ids.get(IDs.Gsf).idFromCacheOrNull()
}
