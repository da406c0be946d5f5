package com.belnevio.sse.datacollection.snapshots

import android.location.Location
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.sources.values.GpsValues
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the last known network-derived [Location] from the given [IDataSource].
 *
 * This is a companion to [LocationGpsLookup]: both read from the same
 * [IDataSource], this one from the network location value.
 *
 * @property gpsSource The data source to read from when building a snapshot.
 */
internal class LocationWifiLookup(private val gpsSource: IDataSource) {
    /**
     * Returns the last known network location, or null if the data source holds none.
     *
     * @return The last known network [Location], or null when not available.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope): Location? =
        gpsSource.getOrNull(GpsValues.LAST_KNOWN_NETWORK)
}
