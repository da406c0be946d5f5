package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.TelephonyManager
import com.belnevio.MMEConstants.DISCLOSURES
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.ApiCoreImpl
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.TelephonyInfoModel
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionsGranted

@Suppress("DEPRECATION")
object TelephonyInfoSnapshotFull : ISnapshot {

    private val locationPermissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Capture telephony information snapshot
     *
     * @return ModelListWrapper object containing a snapshot of Telephony information
     */
    override fun capture(): ModelListWrapper<TelephonyInfoModel> {
        val tisWrapped = TelephonyInfoSnapshot.capture()
        val tis = tisWrapped.firstOrNull()

        val context = MMECore.instance.appContext

        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            var tisM: TelephonyInfoModel? = null
            telephonyManager?.let {
                getCellAndAreaCode(it).let { pair ->
                    getLatLon().let { latLon ->
                        val sd = if (ApiCoreImpl.disclosureMap?.get(DISCLOSURES.PHONE_STATE) != false)
                        {
                            // Reading the subscriber ID can throw, for example without phone-state
                            // permission, so failure yields a null IMSI and the rest of the
                            // snapshot is kept.
                            try {
                                telephonyManager.subscriberId
                            } catch (e: Exception){
                                null
                            }
                        } else {
                            null
                        }
                        // latLon is (latitude, longitude) and pair is (cell ID, area code), so the
                        // pair components are mapped by position here.
                        tisM = tis?.copy(cellTowerLongitude = latLon.second, cellTowerLatitude = latLon.first, cellTowerId = pair.first, localAreaCode = pair.second, subscriberId = sd)
                    }
                }
            }
            // When the base snapshot is empty or no TelephonyManager exists, tisM stays null and
            // the wrapper is empty.
            ModelListWrapper(listOfNotNull(tisM))
        } catch (e: Exception) {
            // Any other failure is logged and returns an empty wrapper, never a partial model.
            e.bio()
            ModelListWrapper(emptyList())
        }
    }

    override val snapshotType: Snapshots
        get() = Snapshots.TELEPHONY_INFO

    // Keeps the last GSM cell found
    private fun getGsmInfo(): Pair<String?, String?> {
        val telephonyManager =
            MMECore.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        var pair = Pair<String?, String?>(null, null)
        telephonyManager?.let {
            if (it.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                // Every GSM cell overwrites the pair, so the last one listed wins.
                it.allCellInfo.forEach { and ->
                    if (and is CellInfoGsm) {
                        pair = Pair(and.cellIdentity.cid.toString(), and.cellIdentity.lac.toString())
                    }
                }
            }
        }
        return pair
    }

    // Keeps the last CDMA cell found
    private fun getCdmaInfo(): Pair<String?, String?> {
        val telephonyManager =
            MMECore.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        var pair = Pair<String?, String?>(null, null)
        telephonyManager?.let {
            if (it.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                it.allCellInfo.forEach { and ->
                    if (and is CellInfoCdma) {
                        // For CDMA, the base station ID fills the cell slot and the system ID
                        // fills the area-code slot.
                        pair = Pair(and.cellIdentity.basestationId.toString(), and.cellIdentity.systemId.toString())
                    }
                }
            }
        }
        return pair
    }

    private fun getCellAndAreaCode(it: TelephonyManager): Pair<String?, String?> {
        return if (MMECore.instance.appContext.permissionsGranted(locationPermissions) && ApiCoreImpl.disclosureMap?.get(DISCLOSURES.LOCATION) != false) {
            when (it.phoneType) {
                TelephonyManager.PHONE_TYPE_GSM -> {
                    return getGsmInfo()
                }
                TelephonyManager.PHONE_TYPE_CDMA -> {
                    return getCdmaInfo()
                }
                else -> Pair(null, null)
            }
        } else {
            Pair(null, null)
        }
    }

    private fun getLatLon(): Pair<String?, String?> {
        return if (MMECore.instance.appContext.permissionsGranted(locationPermissions) && ApiCoreImpl.disclosureMap?.get(DISCLOSURES.LOCATION) != false) {
            // Coordinates come only from CDMA cells, so GSM devices always get null latitude and
            // longitude.
            getCdmaLocation()
        } else {
            return Pair(null, null)
        }
    }

    // Keeps the location of the last CDMA cell found
    @SuppressLint("MissingPermission")
    private fun getCdmaLocation(): Pair<String?, String?> {
        val telephonyManager =
            MMECore.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        var pair = Pair<String?, String?>(null, null)
        telephonyManager?.let {
            if (it.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                it.allCellInfo.forEach { and ->
                    if (and is CellInfoCdma) {
                        // Values are stored as raw integers, with no unit conversion.
                        pair = Pair(and.cellIdentity.latitude.toString(), and.cellIdentity.longitude.toString())
                    }
                }
            }
        }
        return pair
    }
}
