package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.ids.IDs
import kotlinx.coroutines.CoroutineScope

/** Reads the cached DRM id. Returns `null` if no value is cached. */
internal suspend fun CoroutineScope.readDrmId(core: IMMECore): String? =
    core.ids[IDs.Drm].idFromCacheOrNull()
