package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.storage.ColorBoxes
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the advertising id (`a_advertId`) from the grey color box of the secure storage.
 */
internal suspend fun CoroutineScope.readAdvertisingId(core: IMMECore): String? =
    core.storage.getString(ColorBoxes.COLORBOX_GREY, "a_advertId")
