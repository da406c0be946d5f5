/*
 * Looks up the cached P2P address identifier and returns its SHA-256 hex digest.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.ext.toSha256Hex
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.p2pAddress4(core: IMMECore): String? {
    val idKey = IDs.P2PAddressFromFileLoc
    // If nothing is cached, the safe call yields null.
    return core.ids[idKey].idFromCacheOrNull()?.toSha256Hex()
}
