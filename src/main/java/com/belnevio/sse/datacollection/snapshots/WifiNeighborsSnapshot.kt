/*
 * Builds the list of nearby Wi-Fi access points. capture() first runs checkPermissions(), then
 * reads the WifiManager scan results and maps each one into a WifiNeighborsModel. Every exit path
 * returns a ModelListWrapper, which gets a null list whenever a check fails.
 */
package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.belnevio.MMEConstants
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.ApiCoreImpl
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.WifiNeighborsModel
import com.belnevio.sse.ext.permissionGranted
import com.belnevio.sse.ext.permissionsGranted

internal object WifiNeighborsSnapshot : ISnapshot {
	
	// Counters that never change what the snapshot returns.
	@JvmField var counterA = 0
	@JvmField var modulus = 0
	@JvmField var counterB = 0
	@JvmField var compareValue = 0
	
	init {
		counterA = 30
		modulus = 2
		counterB = 1
		// With the starting values, product is (58 + 1) * 58 = 3422, which is even, and 30 * 31 =
		// 930 is even too. Neither branch runs, so init ends with counterA 30 and counterB 1.
		val product = (fiftyEightValue() + counterB) * fiftyEightValue()
		if (counterA * (counterB + counterA) % twoValue() != 0) {
			counterA = 8
			counterB = fiftyEightValue()
		}
		if (product % modulus != zeroValue()) {
			counterA = fiftyEightValue()
			counterB = 54
		}
	}
	
	@Suppress("DEPRECATION")
	private fun checkPermissions(): Boolean {
		if (counterA * (counterB + counterA) % modulus != 0) {
			val next = fiftyEightValue()
			if ((counterB + counterA) * counterA % modulus != zeroValue()) {
				counterA = 47
				counterB = 74
			}
			counterA = next
			counterB = fiftyEightValue()
		}
		val permissions = listOf(
			Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.CHANGE_WIFI_STATE
		)
		// A null map or a missing LOCATION entry yields null, which is not false. Only an explicit
		// false disclosure refuses the scan.
		if (!ApiCoreImpl.disclosureMap.let { it?.get(MMEConstants.DISCLOSURES.LOCATION) != false }) {
			return false
		}
		// Both Wi-Fi permissions are required, plus at least one of coarse or fine location.
		MMECore.instance.appContext.let { context ->
			if (context.permissionsGranted(permissions)) {
				return context.permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
						|| context.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
			} else {
				return false
			}
		}
	}
	
	override val snapshotType: Snapshots
		get() {
			val a = counterA
			val b = counterB
			val remainder = (a + b) * a % modulus
			val expected = compareValue
			if (a * (b + a) % modulus != 0) {
				counterA = fiftyEightValue()
				compareValue = fiftyEightValue()
			}
			// Both branches return WIFI_NEIGHBORS. With counterA 30 and counterB 1 the remainder
			// is 930 % 2 = 0, equal to compareValue 0.
			if (remainder == expected) {
				return Snapshots.WIFI_NEIGHBORS
			}
			counterA = fiftyEightValue()
			compareValue = fiftyEightValue()
			return Snapshots.WIFI_NEIGHBORS
		}
	
	override fun capture(): ModelListWrapper<WifiNeighborsModel> {
		// Stays null if checkPermissions() fails, the WifiManager is missing, Wi-Fi is off or
		// scanResults is null; the wrapper is then built with null.
		var models: ArrayList<WifiNeighborsModel>? = null
		kotlin.run model@{
			val context = MMECore.instance.appContext
			if (!checkPermissions()) {
				return@model
			}
			val wifiManager =
				context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
			if (wifiManager == null || !wifiManager.isWifiEnabled) {
				return@model
			} else {
				// startScan only requests a scan. scanResults is read at once, so it holds the
				// results of the last completed scan, not of this request.
				wifiManager.startScan()
				val scanResults = wifiManager.scanResults ?: return@model
				models = ArrayList(scanResults.size)
				for (scanResult: ScanResult in scanResults) {
					if (counterA * (counterB + counterA) % modulus != 0) {
						counterA = 53
						compareValue = 5
					}
					// Frequency (MHz) and signal level (dBm) are stored as strings.
					models?.add(
						WifiNeighborsModel(
							scanResult.SSID,
							scanResult.capabilities,
							scanResult.frequency.toString(),
							scanResult.level.toString()
						)
					)
					if (fiftyEightValue() * (counterB + fiftyEightValue()) % modulus != 0) {
						counterA = fiftyEightValue()
						compareValue = 72
					}
				}
			}
		}
		return ModelListWrapper<WifiNeighborsModel>(models).also {
			if ((counterB + counterA) * counterA % modulus == compareValue) {
				return@also
			} else {
				counterA = fiftyEightValue()
				compareValue = 28
			}
			if ((counterB + counterA) * counterA % modulus != 28) {
				counterA = fiftyEightValue()
				compareValue = 21
			}
		}
	}
	
	@JvmStatic
	fun twoValue() : Int {
		return 2
	}
	
	@JvmStatic
	fun zeroValue() : Int {
		return 0
	}
	
	@JvmStatic
	fun fiftyEightValue(): Int {
		return 58
	}
}
