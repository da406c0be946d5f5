/*
 * Suspend wrapper that returns SpoofHistorySnapshot's screen size.
 */
package com.belnevio.sse.datacollection.snapshots

import android.graphics.Point
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.screenSize(): Point {
    return SpoofHistorySnapshot.getScreenSize()
}
