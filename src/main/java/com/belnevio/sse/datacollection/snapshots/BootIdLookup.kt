package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.ext.stripIsoControlChars
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the boot id with ISO control characters stripped.
 */
private suspend fun CoroutineScope.readBootId(): String? =
    SpoofHistorySnapshot.bootId.stripIsoControlChars()
