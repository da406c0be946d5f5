/*
 * Same flow as the other store coroutines: reads the IDs.P2PAddressFromNetInterface entry from
 * core.ids and passes it with the boxes to storeIdIfNeeded.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import kotlinx.coroutines.CoroutineScope

internal class StoreP2PAddressFromNetInterfaceCoroutine(
    private val impl: ApiCoreImpl,
    private val boxes: ColorBoxes,
    private val core: IMMECore
) {
    suspend operator fun CoroutineScope.invoke() {
        // Only the key read here differs from the sibling classes; each call reads core.ids afresh
        // rather than caching the id.
        val id = core.ids[IDs.P2PAddressFromNetInterface]
        impl.storeIdIfNeeded(boxes, id)
    }
}
