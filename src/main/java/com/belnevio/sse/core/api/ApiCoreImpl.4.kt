package com.belnevio.sse.core.api

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.ids.IDeviceId
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.BiometricUtil

private const val STORAGE_KEY_FINGERPRINT_LIST = "a_fingerprintList"

class ApiCoreImpl : IApiCore {
    private suspend fun storeIdIfNeeded(colorBox: ColorBoxes, id: IDeviceId) {
        val core = MMECore.instance
        val storage = core.storage

        val key = id.getStorageKey()
        // An id already stored is never overwritten.
        if (storage.exists(colorBox, key)) {
            return
        }

        // A null id stores nothing, so the key stays absent and a later call can try again.
        val deviceId = id.idOrNull() ?: return

        core.storage.putString(colorBox, id.getStorageKey(), deviceId)
    }

    private suspend fun handleDeviceAccess() {
        Bio.trace()

        val storage = MMECore.instance.storage

        // Save the device access status if not present in storage
        if (storage.exists(ColorBoxes.COLORBOX_GREY, STORAGE_KEY_FINGERPRINT_LIST)) {
            return
        }

        Bio.trace()
        
        // Only save a non-empty device access status
        val fingerprintList = BiometricUtil.getDeviceAccessStatus()
        val size = fingerprintList.length
        // An empty status is not written, so the exists check above stays false and a later call
        // can still store a non-empty one.
        if (size > 0) {
            Bio.trace()
            
            MMECore.instance.storage.putString(ColorBoxes.COLORBOX_GREY, STORAGE_KEY_FINGERPRINT_LIST, fingerprintList)
        }
    }
}
