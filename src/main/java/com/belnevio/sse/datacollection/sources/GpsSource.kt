package com.belnevio.sse.datacollection.sources

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import androidx.annotation.RequiresApi
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceValues
import com.belnevio.sse.datacollection.sources.values.GpsValues
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionGranted
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A [IDataSource] responsible for collecting GPS information.
 */
object GpsSource : IDataSource {

    /**
     * Lookup [dataSourceValue] in the GPS sources.
     *
     * @param dataSourceValue The key to lookup.
     */
    override fun <T> get(dataSourceValue: IDataSourceValues): T {
        // Throws when getOrNull yields null: an unhandled value, missing permission, no stored
        // fix, a failed lookup or a poll that timed out.
        return getOrNull<T>(dataSourceValue)!!
    }

    /**
     * Lookup [dataSourceValue] in the GPS sources.
     *
     * @param dataSourceValue The key to lookup.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
        var location: Location? = null
        try {
            location = when (dataSourceValue) {
                GpsValues.LAST_KNOWN -> getLastKnownLocation()
                GpsValues.LAST_KNOWN_GPS -> getLastKnownLocationGps()
                GpsValues.LAST_KNOWN_NETWORK -> getLastKnownLocationNetwork()
                // Polling asks only the network provider.
                GpsValues.GPS_POLLED -> getLocationViaPolling()
                else -> null
            }
        } catch (e: Exception) {
            e.bio()
        }

        // Unchecked: the result is always a Location or null, so callers must ask for T as
        // Location.
        return location as T?
    }

    private fun getLastKnownLocation(): Location? {
        val context = MMECore.instance.appContext

        // Fine location is required here even though the network provider may answer.
        if (!context.permissionGranted(ACCESS_FINE_LOCATION)) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        var location: Location?
        try {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: PackageManager.NameNotFoundException) {
            location = null
        } catch (e: Exception) {
            e.bio()
            location = null
        }

        try {
            // The network provider is consulted only when GPS returned no fix or failed.
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.bio()
        }

        return location
    }

    private fun getLastKnownLocationGps(): Location? {
        val context = MMECore.instance.appContext

        if (!context.permissionGranted(ACCESS_FINE_LOCATION)) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        var location: Location?
        try {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: PackageManager.NameNotFoundException) {
            location = null
        } catch (e: Exception) {
            e.bio()
            location = null
        }
        return location
    }

    private fun getLastKnownLocationNetwork(): Location? {
        val context = MMECore.instance.appContext

        if (!context.permissionGranted(ACCESS_FINE_LOCATION)) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        var location: Location?
        try {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: PackageManager.NameNotFoundException) {
            location = null
        } catch (e: Exception) {
            e.bio()
            location = null
        }
        return location
    }

    private fun getLocationViaPolling(): Location? {
        val context = MMECore.instance.appContext

        if (!context.permissionGranted(ACCESS_FINE_LOCATION)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        // Blocks the calling thread for up to 5 s. Fixes are delivered on the main thread, so call
        // this off the main thread or it waits out the timeout and returns null.
        return runBlocking {
            // getCurrentLocation exists from API 30 (R); older devices subscribe to updates
            // instead.
            if (Build.VERSION.SDK_INT >= 30) {
                getLocationAndroidR(lm, LocationManager.NETWORK_PROVIDER)
            } else {
                getLocationFromProvider(lm, LocationManager.NETWORK_PROVIDER)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private suspend fun getLocationAndroidR(locationManager: LocationManager, provider: String): Location? {
        val context = MMECore.instance.appContext

        // Permission is checked again because this can be called on its own.
        if (!context.permissionGranted(ACCESS_FINE_LOCATION)) return null

        // Gives up after 5000 ms and returns null instead of waiting for a fix.
        return withTimeoutOrNull(5000) {
            suspendCancellableCoroutine { cont ->
                val signal = CancellationSignal()

                try {
                    locationManager.getCurrentLocation(
                        provider,
                        signal,
                        MMECore.instance.appContext.mainExecutor,
                        Consumer {
                            cont.resume(it)
                            // Stops the request once the first result has been taken.
                            signal.cancel()
                        }
                    )
                } catch (e: Exception) {
                    e.bio()
                    // Resumes at once with null so a failed request does not wait out the full
                    // timeout.
                    cont.resume(null)
                    signal.cancel()
                }
            }
        }
    }

    private suspend fun getLocationFromProvider(locationManager: LocationManager, provider: String): Location? {
        return withTimeoutOrNull(5000) {
            suspendCancellableCoroutine { cont ->
                var listener: LocationListener? = null

                try {
                    listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // Further updates may arrive before removal; a second resume must not escape.
                            try {
                                cont.resume(location)
                            } catch (e: PackageManager.NameNotFoundException) {
                            } catch (e: Exception) {
                                e.bio()
                            }
                            // Removes the listener after the first fix so no further updates are
                            // requested.
                            listener?.let { locationManager.removeUpdates(it) }
                        }

                        override fun onProviderDisabled(provider: String) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    }
                    // Zero minimum time and distance so the first available fix is delivered
                    // without delay.
                    locationManager.requestLocationUpdates(provider,
                        0,
                        0f,
                        listener,
                        Looper.getMainLooper())
                    cont.invokeOnCancellation { listener?.let { locationManager.removeUpdates(it) } }
                } catch (e: Exception) {
                    e.bio()
                    cont.resume(null)
                    // The listener is still null if creating it failed, so there is nothing to
                    // remove.
                    listener?.let { locationManager.removeUpdates(it) }
                }
            }
        }
    }
}
