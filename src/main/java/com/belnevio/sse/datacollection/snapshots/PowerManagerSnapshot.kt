/*
 * Reads the device's power state from the platform PowerManager and returns it as a one-element
 * model list for the snapshot framework. capture delegates to captureModels. captureModels gets
 * the service from the core's application context and starts five fields at defaults: null for the
 * strings and false for the flags. It overwrites each field only when the service exists and the
 * OS level supports the query. Two helpers turn the thermal and location-mode codes into
 * constant-name strings, and each returns null below its API level.
 */
package com.belnevio.sse.datacollection.snapshots

import android.content.Context
import android.os.PowerManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.PowerManagerModel

object PowerManagerSnapshot : ISnapshot {
    
    override fun capture(): IDataModel {
        return captureModels()
    }

    override val snapshotType: Snapshots get() = Snapshots.POWER_MANAGER

    fun captureModels(): ModelListWrapper<PowerManagerModel> {
        val context = MMECore.getInstance().appContext
        // The safe cast yields null if the service is missing or of another type; then every field
        // keeps its default.
        val powerManager = (context.getSystemService(Context.POWER_SERVICE)) as? PowerManager
        
        var thermalStatus: String? = null
        var locationMode: String?= null
        var isDeviceIdleMode = false
        var isPowerSaveMode = false
        var isInteractive = false
        
        if (powerManager != null) {
            thermalStatus = getThermalStatus(powerManager)
            locationMode = getLocationPowerSaveMode(powerManager)
            // isDeviceIdleMode needs API 23, so on older devices the model reports false instead
            // of leaving the flag out.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                isDeviceIdleMode = powerManager.isDeviceIdleMode
            }
            // Both properties need API 21; below it both stay false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                isPowerSaveMode = powerManager.isPowerSaveMode
                isInteractive = powerManager.isInteractive
            }
        }
        
        // The wrapper always holds exactly one model, even when the service was unavailable.
        return ModelListWrapper(listOf(PowerManagerModel(thermalStatus, locationMode, isDeviceIdleMode, isPowerSaveMode, isInteractive)))
    }
    
    private fun getThermalStatus(powerManager: PowerManager): String? {
        // currentThermalStatus exists from API 29; returning null keeps "unsupported" distinct
        // from a real THERMAL_STATUS_NONE reading.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            return null
        }

        // Codes not listed, such as ones added by a newer OS, fall to "THERMAL_STATUS_NONE", so
        // they read the same as no throttling.
        return when (powerManager.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_LIGHT -> "THERMAL_STATUS_LIGHT"
            PowerManager.THERMAL_STATUS_MODERATE -> "THERMAL_STATUS_MODERATE"
            PowerManager.THERMAL_STATUS_SEVERE -> "THERMAL_STATUS_SEVERE"
            PowerManager.THERMAL_STATUS_CRITICAL -> "THERMAL_STATUS_CRITICAL"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "THERMAL_STATUS_EMERGENCY"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "THERMAL_STATUS_SHUTDOWN"
            PowerManager.THERMAL_STATUS_NONE -> "THERMAL_STATUS_NONE"
            else -> "THERMAL_STATUS_NONE"
        }
    }
    
    private fun getLocationPowerSaveMode(powerManager: PowerManager): String? {
        // locationPowerSaveMode exists from API 28; older devices report null.
        if (android.os.Build.VERSION.SDK_INT < 28) {
            return null
        }

        // Any unlisted mode code is reported as "LOCATION_MODE_NO_CHANGE".
        return when (powerManager.locationPowerSaveMode) {
            PowerManager.LOCATION_MODE_NO_CHANGE -> "LOCATION_MODE_NO_CHANGE"
            PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF -> "LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF"
            PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF -> "LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF"
            PowerManager.LOCATION_MODE_FOREGROUND_ONLY -> "LOCATION_MODE_FOREGROUND_ONLY"
            PowerManager.LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF -> "LOCATION_MODE_THROTTLE_REQUESTS_WHEN_SCREEN_OFF"
            else -> "LOCATION_MODE_NO_CHANGE"
        }
    }
}
