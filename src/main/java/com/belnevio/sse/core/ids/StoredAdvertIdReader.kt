/*
 * Looks up the advertising id saved under AdvertisingIdImpl.storageKey in the grey color box, for
 * AdvertisingIdImpl to run blocking; any failure yields null.
 */
package com.belnevio.sse.core.ids

import android.content.pm.PackageManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.bio
import kotlinx.coroutines.CoroutineScope

internal class StoredAdvertIdReader : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? = try {
        MMECore.getInstance().storage.getString(
                ColorBoxes.COLORBOX_GREY,
                AdvertisingIdImpl.storageKey,
                null,
        )
    } catch (nt: PackageManager.NameNotFoundException) {
        null
    } catch (e: Exception) {
        // Unlike NameNotFoundException, other errors go to bio before returning null.
        e.bio()
        null
    }

}
