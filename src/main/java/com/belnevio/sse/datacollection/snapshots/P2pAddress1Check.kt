/*
 * Hashes the P2P address cached under IDs.P2PAddressFromOS into a SHA-256 hex string.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.ext.toSha256Hex

internal class P2pAddress1Check(private val core: IMMECore) {

    suspend fun hash(): String {
        // Only the cache is read; when it holds nothing, a fixed placeholder address is hashed, so
        // a string is always returned.
        val mac = (core.ids[IDs.P2PAddressFromOS].idFromCacheOrNull())
            ?: "00:00:00:00:00:00"
        return mac.toSha256Hex()
    }
}
