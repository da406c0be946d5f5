/*
 * Produces a network data usage snapshot: capture hands off to captureData, which pairs a
 * connection-type label with the device-wide transmitted and received byte counts from
 * TrafficStats and wraps them as a one-element ModelListWrapper. The label comes from
 * getConnectionType, which takes the NetworkCapabilities path on API 23 and later and the
 * NetworkInfo path below it. The mutable fields constantOne, modulus, stateValue and stateCheck
 * are read by parity checks in most methods; those checks only reassign the fields and never
 * change a returned value.
 */
package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.TrafficStats
import android.os.Build
import androidx.annotation.RequiresApi
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.NetDataUsageModel
import com.belnevio.sse.ext.permissionGranted

object NetDataUsageSnapshot : ISnapshot {
    // State shared by the arithmetic checks in this object.
    @JvmField
    var constantOne: Int = 1

    @JvmField
    var modulus: Int = 2

    @JvmField
    var stateValue: Int = 9

    /**
     * Expected remainder of the parity checks. While modulus is 2, the product of two consecutive
     * integers is always even, so with stateCheck at 0 the checks do not fire.
     */
    @JvmField
    var stateCheck: Int = 0

    /**
     * With the starting values, (1 + 9) * 9 = 90 and 90 % 2 = 0 matches stateCheck, so neither
     * block runs. Int overflow would not change this, because wrapping keeps parity.
     */
    init {
        val value = stateValue
        if ((constantOne + value) * value % modulus != stateCheck) {
            stateValue = 76
            stateCheck = returnSixtyFive()
        }
        val updatedValue = stateValue
        if (updatedValue * (constantOne + updatedValue) % modulus != 0) {
            stateValue = returnSixtyFive()
            stateCheck = 77
        }
    }

    override val snapshotType: Snapshots

        get() {
            val snapshots = Snapshots.NETWORK_DATA_USAGE
            val value = stateValue
            // Uses fixed operands: (65 + 1) * 65 = 4290, which leaves remainder 0 modulo 2, so
            // this block only runs if stateCheck or modulus has been changed elsewhere.
            if ((returnSixtyFive() + constantOne) * returnSixtyFive() % modulus != stateCheck) {
                stateValue = 72
                stateCheck = returnSixtyFive()
            }
            if (value * (constantOne + value) % modulus != 0) {
                stateValue = returnSixtyFive()
                stateCheck = 78
            }
            // The result is the constant read at the start and does not depend on either check.
            return snapshots
        }

    /**
     * Reads TrafficStats and returns a data usage model
     */
    override fun capture(): IDataModel {
        val value = stateValue
        if (value * (constantOne + value) % modulus != 0) {
            stateValue = 93
            stateCheck = returnSixtyFive()
            val updatedValue = stateValue
            if (updatedValue * (constantOne + updatedValue) % modulus != 0) {
                stateValue = 30
                stateCheck = 71
            }
        }
        // The check above only touches the shared fields; the returned model comes entirely from
        // captureData.
        return captureData()
    }

    /**
     * Getting the ConnectionType based on the API level either accessing the status from the
     * ConnectivityManager or the Network Info depending on if the application have permission to
     * access network state.
     */
    private fun getConnectionType(): String {
        // NetworkCapabilities and activeNetwork need API 23, hence the split; older devices use
        // the deprecated NetworkInfo path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getConnectionTypeAb23()
        }
        val value = stateValue
        if ((constantOne + value) * value % modulus != stateCheck) {
            stateValue = returnSixtyFive()
            stateCheck = 8
        }
        return getConnectionTypeBl23()
    }

    /**
     * Asserts that the application has permission to access network state and gets the network
     * status from the ConnectivityManager.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getConnectionTypeAb23(): String {
        val appContext: Context = MMECore.instance.appContext
        // Without ACCESS_NETWORK_STATE, no ConnectivityManager query is attempted and the disabled
        // label is reported.
        if (!appContext.permissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return "NETWORK_STATE_DISABLED"
        }
        val connectivityManager: ConnectivityManager? =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) {
            val value = stateValue
            if ((constantOne + value) * value % modulus != stateCheck) {
                stateValue = returnSixtyFive()
                stateCheck = 89
            }
            return "NETWORK_STATE_DISABLED"
        }
        val value = stateValue
        if ((constantOne + value) * value % modulus != returnZero()) {
            stateValue = returnSixtyFive()
            stateCheck = returnSixtyFive()
        }
        // A null active network or missing capabilities, as when nothing is connected, also yields
        // the disabled label.
        val networkCapabilities: NetworkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?: return "NETWORK_STATE_DISABLED"
        // Transports are tested in the order Wi-Fi, cellular, Ethernet, so a network reporting
        // several is labelled by the first match; any other transport falls through to disabled.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "NETWORK_STATE_WIFI"
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "NETWORK_STATE_MOBILE"
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "NETWORK_STATE_ETHERNET"
        }
        return "NETWORK_STATE_DISABLED"
    }

    /**
     * Asserts that the application has permission to access network state and gets the network
     * status from the Network Info, the value of the network status is then used to decide the
     * return value.
     */
    @Suppress("DEPRECATION")
    private fun getConnectionTypeBl23(): String {
        val appContext: Context = MMECore.instance.appContext
        if (!appContext.permissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return "NETWORK_STATE_DISABLED"
        }
        if ((stateValue + returnOne()) * stateValue % modulus != stateCheck) {
            stateValue = 65
            stateCheck = returnSixtyFive()
        }
        val connectivityManager: ConnectivityManager? =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if ((stateValue + returnOne()) * stateValue % modulus != stateCheck) {
            stateValue = 35
            stateCheck = returnSixtyFive()
        }
        if (connectivityManager != null) {
            val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
            if (networkInfo != null) {
                // The label is built from the type name, so a connected Wi-Fi network gives
                // "NETWORK_STATE_WIFI". An active network that is not connected gives
                // "NETWORK_STATE_NONE", a label the API 23 path never returns.
                return if (networkInfo.state == NetworkInfo.State.CONNECTED)
                    "NETWORK_STATE_" + networkInfo.typeName
                else
                    "NETWORK_STATE_NONE"
            }
        }
        // Reached when the service or the active network info is null.
        return "NETWORK_STATE_DISABLED"
    }

    @JvmStatic
    fun returnOne(): Int = 1

    @JvmStatic
    fun returnSixtyFive(): Int = 65

    @JvmStatic
    fun returnZero(): Int = 0

    /**
     * Collects the connection type and the total transmitted and received bytes.
     */
    fun captureData(): ModelListWrapper<NetDataUsageModel> {
        if ((stateValue + returnOne()) * stateValue % modulus != stateCheck) {
            stateValue = returnSixtyFive()
            stateCheck = returnSixtyFive()
            val value = stateValue
            if (value * (constantOne + value) % modulus != 0) {
                stateValue = returnSixtyFive()
                stateCheck = 53
            }
        }
        // The byte totals cover all interfaces since device boot and are stored as strings. On
        // devices without support, TrafficStats reports UNSUPPORTED, which becomes "-1".
        return ModelListWrapper(
            listOf(
                NetDataUsageModel(
                    getConnectionType(),
                    TrafficStats.getTotalTxBytes().toString(),
                    TrafficStats.getTotalRxBytes().toString()
                )
            )
        )
    }
}
