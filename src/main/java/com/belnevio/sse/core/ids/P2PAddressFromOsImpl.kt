/*
 * Reads this device's Wi-Fi P2P address by registering a temporary receiver for the
 * this-device-changed broadcast and blocking up to one second for it, then caches any non-null
 * address in the object. id and idOrNull always run a fresh lookup, while the cache variants look
 * up only when nothing is cached yet. The receiver runs on a new HandlerThread, and the caller
 * waits on a latch that the receiver releases.
 */
package com.belnevio.sse.core.ids

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionsGranted
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reads the device's Wi-Fi Direct / P2P MAC (`WifiP2pDevice.deviceAddress`).
 *
 * On Android 10+ (API 29) no lookup is made and null is returned.
 * Requires `ACCESS_WIFI_STATE`, `CHANGE_WIFI_STATE`, and `ACCESS_FINE_LOCATION`; returns
 * null if any is missing or the lookup throws.
 *
 * Returns `null` whenever the MAC cannot be read (Android 10+, missing perms, no P2P
 * interface, etc.).
 */
object P2PAddressFromOsImpl : IDeviceId {

    /**
     * Set only when a lookup returns non-null, so a failed later lookup never clears an earlier
     * address.
     */
    private var cachedAddress: String? = null
    override val storageKey = "a_p2pOS"

    /**
     * Maps a null lookup to an empty string: on API 29+ id() returns "" where idOrNull() returns
     * null.
     */
    override fun id(): String {
        return getManagerP2PAddress(MMECore.instance.appContext)
            .also { if (it != null) cachedAddress = it }
            ?: ""
    }

    /**
     * Falls back to a fresh lookup only while nothing is cached, so failed lookups are retried on
     * every call.
     */
    override fun idFromCache(): String = cachedAddress ?: id()
    override fun idFromCacheOrNull(): String? = cachedAddress ?: idOrNull()
    override fun idOrNull(): String? =
        getManagerP2PAddress(MMECore.instance.appContext).also { if (it != null) cachedAddress = it }

    private fun getManagerP2PAddress(context: Context): String? {
        // No P2P address lookup on Android 10+
        if (Build.VERSION.SDK_INT >= 29) return null

        // No perms, no address
        if (!context.permissionsGranted(listOf(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION))) return null

        // Get MAC
        val handlerThread = HandlerThread(UUID.randomUUID().toString())
        handlerThread.start()
        // Broadcasts are delivered on this thread's looper rather than on the thread blocked in
        // await below.
        val handler = Handler(handlerThread.looper)
        var result: String? = null
        try {
            // One count, released in the receiver's finally block whether reading the extra
            // succeeds or throws.
            val countDownLatch = CountDownLatch(1)
            val wifiP2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE)
                as? WifiP2pManager ?: return null
            @Suppress("DEPRECATION")
            val channel = wifiP2pManager.initialize(context, context.mainLooper, null)
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            intentFilter.addAction(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
            val tempReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent?) {
                    // Any other action leaves the latch untouched, so the wait runs until its
                    // timeout.
                    if (intent?.action == WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION) {
                        try {
                            @Suppress("DEPRECATION")
                            val wifiP2pDevice = intent?.getParcelableExtra<WifiP2pDevice>(
                                WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                            result = wifiP2pDevice?.deviceAddress
                            // Channel.close exists only from API 27, so on API 26 and below the
                            // channel is left open here.
                            if (Build.VERSION.SDK_INT >= 27) channel.close()
                        } catch (e: Exception) { e.bio() }
                        finally { countDownLatch.countDown() }
                    }
                }
            }
            context.registerReceiver(tempReceiver, intentFilter, null, handler)
            // Waits at most one second, and await's boolean is ignored, so on timeout result
            // simply stays null.
            try { countDownLatch.await(1, TimeUnit.SECONDS) } catch (e: Exception) { e.bio() }
            context.unregisterReceiver(tempReceiver)
        } catch (e: Exception) {
            e.bio()
        } finally {
            // Runs on every path, including the early return when the P2P service is unavailable,
            // so the thread is always stopped.
            try { handlerThread.quit() } catch (e: Exception) { e.bio() }
        }
        // Null when the wait timed out, the broadcast carried no device, or any step threw.
        return result
    }
}
