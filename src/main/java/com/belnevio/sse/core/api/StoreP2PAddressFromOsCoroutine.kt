/*
 * Fetches the id mapped to IDs.P2PAddressFromOS from the core and delegates to storeIdIfNeeded,
 * which decides whether the boxes store it.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import kotlinx.coroutines.CoroutineScope

internal class StoreP2PAddressFromOsCoroutine(
    private val impl: ApiCoreImpl,
    private val boxes: ColorBoxes,
    private val core: IMMECore,
) {
    suspend operator fun CoroutineScope.invoke() {
        val id = core.ids[IDs.P2PAddressFromOS]
        // Whatever storeIdIfNeeded suspends on or throws passes straight through to the caller,
        // since nothing here catches or retries.
        impl.storeIdIfNeeded(boxes, id)
    }
}
