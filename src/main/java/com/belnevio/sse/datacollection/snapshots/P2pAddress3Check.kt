/*
 * Hashes the P2P address cached under IDs.P2PAddressFromNetInterface into a SHA-256 hex string.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.ext.toSha256Hex

internal class P2pAddress3Check(private val core: IMMECore) {

    suspend fun hash(): String? {
        // Unlike P2pAddress1Check, a missing cache entry gives null, so callers can tell it apart
        // from a real address.
        val mac = core.ids[IDs.P2PAddressFromNetInterface].idFromCacheOrNull()
            ?: return null
        return mac.toSha256Hex()
    }
}
