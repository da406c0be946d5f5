package com.belnevio.sse.core.payload

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import kotlinx.coroutines.CoroutineScope

internal class MacAddressFetcher(
    private val core: IMMECore
) {

    suspend fun CoroutineScope.fetch(): String {
        val repository = core.ids
        val ids = arrayOf(
            repository.get(IDs.P2PAddressFromOS),
            repository.get(IDs.P2PAddressFromIpCmd),
            repository.get(IDs.P2PAddressFromNetInterface),
            repository.get(IDs.P2PAddressFromFileLoc)
        )

        // Array order sets priority: the first source with a cached value wins, otherwise a fixed
        // placeholder is returned.
        return ids
            .firstOrNull { it.idFromCacheOrNull() != null }
            ?.idFromCacheOrNull()
            ?: "00:00:00:00:00:00"
    }
}
