package com.belnevio.sse.core.api

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.toSha256Hex

internal class StoreDrmHashCoroutine(
    private val core: IMMECore,
    private val boxes: ColorBoxes,
) {
    // Stores the SHA-256 hex of the DRM id under the id's storage key
    suspend fun run() {
        val id = core.ids[IDs.Drm]
        // Writes through putString on every run, bypassing storeIdIfNeeded; only the hash reaches
        // storage, never the raw id.
        core.storage.putString(boxes, id.storageKey, id.id().toSha256Hex())
    }
}
