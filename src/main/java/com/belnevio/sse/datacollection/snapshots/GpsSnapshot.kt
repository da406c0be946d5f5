package com.belnevio.sse.datacollection.snapshots

import android.location.Location
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.GpsModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.GpsValues

/**
 * Reports the last known location rather than the polled one; no location means an empty list, not
 * a default model.
 */
object GpsSnapshot : ISnapshot {

    override fun capture(): IDataModel {
        return captureFromCache()
    }

    override val snapshotType: Snapshots get() {
        return Snapshots.GPS
    }

    /**
     * Returns list of GPS data models that can be directly
     * converted to JSON. If GPS data is unavailable than an empty
     * list is returned.
     */
    fun captureFromCache(): ModelListWrapper<GpsModel> {
        val snapshot = ArrayList<GpsModel>()
        // Only the cached value is read; a null here leaves the list empty.
        val location = MMECore.getInstance().dataSources[DataSources.GPS].getOrNull(GpsValues.LAST_KNOWN) as Location?
        if (location != null) {
            snapshot.add(
                GpsModel(
                    location.latitude.toString(),
                    location.longitude.toString(),
                    location.provider,
                    location.accuracy.toString(),
                    location.altitude.toString(),
                    location.speed.toString()
                )
            )
        }
        // The wrapper holds zero or one model, so callers must handle the empty case.
        return ModelListWrapper(snapshot)
    }
}
