/*
 * Hashes the P2P address cached under IDs.P2PAddressFromIpCmd into a SHA-256 hex string.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.ext.toSha256Hex

internal class P2pAddress2Check(private val core: IMMECore) {

    suspend fun hash(): String? {
        // When the cache holds nothing, this returns null rather than hashing a placeholder.
        val mac = core.ids[IDs.P2PAddressFromIpCmd].idFromCacheOrNull() ?: return null
        return mac.toSha256Hex()
    }
}
