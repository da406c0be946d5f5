package com.belnevio.sse.ext

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.InetAddress

/** The device's IPv4 address on its active network; null when it has none. */
fun Context.getINetAddress(): InetAddress? {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        ?: return null
    val network = connectivity.activeNetwork ?: return null
    return connectivity.getLinkProperties(network)?.linkAddresses
        ?.map { it.address }
        ?.firstOrNull { it is Inet4Address }
}
