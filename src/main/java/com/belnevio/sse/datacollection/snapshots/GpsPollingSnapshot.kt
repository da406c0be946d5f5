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
 * Reports the polled GPS value, and always yields exactly one model, unlike GpsSnapshot which may
 * yield none.
 */
object GpsPollingSnapshot : ISnapshot {

    override fun capture(): IDataModel {
        return captureFromCache()
    }

    override val snapshotType: Snapshots get() {
        return Snapshots.GPS_POLLING
    }

    /**
     * Returns list of GPS data models that can be directly
     * converted to JSON. If GPS data is unavailable a single
     * model with default values is returned.
     */
    fun captureFromCache(): ModelListWrapper<GpsModel> {
        val snapshot: MutableList<GpsModel> = ArrayList()
        // Reads only the value already held by the GPS source; no new fix is requested. A value
        // that is not a Location would throw on the cast.
        val location = MMECore.getInstance().dataSources[DataSources.GPS].getOrNull(GpsValues.GPS_POLLED) as Location?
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
        } else { //If no GPS data fill in defaults
            // Keeps the list at one element so consumers never see an empty GPS section.
            snapshot.add(GpsModel())
        }
        return ModelListWrapper(snapshot)
    }
}
