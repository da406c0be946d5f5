package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes

/**
 * Reads the `a_registeredState` flag from the grey ColorBox,
 * falling back to "false" when it has not been written.
 */
internal class RegisteredStateReader {
    suspend operator fun invoke(): InMobileResult<Boolean> {
        val storage = MMECore.getInstance().storage
        val raw = storage.getString(
            ColorBoxes.COLORBOX_GREY,
            "a_registeredState",
            "false"
        )
        // Only case-insensitive "true" parses as true; any other stored text reads false.
        val parsed = raw.toBoolean()
        // Always reports success, even when nothing was stored.
        return InMobileResult(true, parsed)
    }
}
