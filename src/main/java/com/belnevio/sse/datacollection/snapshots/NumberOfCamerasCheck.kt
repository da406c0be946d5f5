/*
 * Exposes the camera count from SpoofHistorySnapshot as a standalone check.
 */
package com.belnevio.sse.datacollection.snapshots

internal class NumberOfCamerasCheck {
    fun count(): Int = SpoofHistorySnapshot.getNumberOfCameras()
}
