/*
 * On invocation, looks up the id registered under IDs.P2PAddressFromIpCmd in the core's id table
 * and hands it to storeIdIfNeeded along with the color boxes.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import kotlinx.coroutines.CoroutineScope

internal class StoreP2PAddressFromIpCmdCoroutine(
    private val impl: ApiCoreImpl,
    private val boxes: ColorBoxes,
    private val core: IMMECore,
) {
    /**
     * A member extension operator, so it runs only from suspending code with both this object and
     * a CoroutineScope as receivers.
     */
    suspend operator fun CoroutineScope.invoke() {
        val id = core.ids[IDs.P2PAddressFromIpCmd]
        impl.storeIdIfNeeded(boxes, id)
    }
}
