package com.belnevio.sse.datacollection.snapshots

import kotlinx.coroutines.CoroutineScope

/** Reads the CDMA info held by [SpoofHistorySnapshot]. */
private suspend fun CoroutineScope.readCdmaInfo(): Pair<String?, String?> =
    SpoofHistorySnapshot.cdmaInfo
