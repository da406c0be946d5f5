/*
 * Fetches the P2PAddressFromFileLoc id from the core and passes it, with the color boxes, to
 * ApiCoreImpl.storeIdIfNeeded on each run.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes

internal class StoreP2pIdCoroutine(
    private val impl: ApiCoreImpl,
    private val boxes: ColorBoxes,
    private val core: IMMECore,
) {
    suspend fun run() {
        val id = core.ids[IDs.P2PAddressFromFileLoc]

        impl.storeIdIfNeeded(boxes, id)
    }
}
