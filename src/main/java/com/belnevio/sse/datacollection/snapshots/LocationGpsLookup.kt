package com.belnevio.sse.datacollection.snapshots

import android.location.Location
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.sources.values.GpsValues
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the last known GPS [Location] from the given [IDataSource].
 *
 * @property gpsSource The data source to read from when building a snapshot.
 */
internal class LocationGpsLookup(private val gpsSource: IDataSource) {
    /**
     * Returns the last known GPS location, or null if the data source holds none.
     *
     * @return The last known GPS [Location], or null when not available.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope): Location? =
        gpsSource.getOrNull(GpsValues.LAST_KNOWN_GPS)
}
