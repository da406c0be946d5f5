/*
 * Fetches the hardware id from the core's id registry and passes it, with the given color boxes,
 * to ApiCoreImpl.storeIdIfNeeded.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes

internal class StoreHardwareIdCoroutine(
    private val impl: ApiCoreImpl,
    private val boxes: ColorBoxes,
    private val core: IMMECore,
) {
    suspend fun run() {
        val id = core.ids[IDs.Hardware]
        impl.storeIdIfNeeded(boxes, id)
    }
}
