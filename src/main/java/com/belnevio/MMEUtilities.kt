package com.belnevio

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager

/** Device checks and the server keys file the host app ships in its assets. */
object MMEUtilities {

    @JvmStatic
    fun isPermissionEnabled(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** True when the GPS location provider is on. */
    @JvmStatic
    fun isGPSEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)
            ?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true

    @JvmStatic
    fun isWifiEnabled(context: Context): Boolean =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
            ?.isWifiEnabled == true

    /** The bytes of the asset [fileName]; throws when it can't be read. */
    @JvmStatic
    fun readServerKeysMessage(context: Context, fileName: String): ByteArray =
        context.assets.open(fileName).use { it.readBytes() }
}
