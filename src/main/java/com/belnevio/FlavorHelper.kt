/*
 * Collects small helpers for this flavor. It offers a fixed list of log names, converts
 * MalwareCategory and RootLog into snapshot models by copying fields, and filters out snapshot
 * types whose disclosures are switched off in ApiCoreImpl.disclosureMap. The guard fields at the
 * top are mutable state shared by every helper, which read and reassign them; that arithmetic
 * never changes a returned value.
 */
package com.belnevio

import com.belnevio.MMEConstants.DISCLOSURES
import com.belnevio.sse.core.api.ApiCoreImpl
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.MalwareWithCategory
import com.belnevio.sse.datacollection.snapshots.models.RootModel

internal object FlavorHelper {
    // Guard values mixed into the integrity checks below.
    @JvmField
    var guardStateB: Int = 85
    @JvmField
    var checkOne: Int = 1
    @JvmField
    var checkTwo: Int = 2
    @JvmField
    var guardStateC: Int = 0
    /**
     * Built once when the object is initialised; every getInAuthenticateLogs call returns this
     * same four-name list.
     */
    private val authenticateLogs: List<String> = run {
        if ((checkOne + guardStateB) * guardStateB % checkTwo != guardStateC) {
            guardStateB = 58
            guardStateC = 34
        }
        val logs = listOf(
            "root_check_logs",
            "malware_info_logs",
            "polling_gps_location_logs",
            "device_info_logs"
        )
        if (guardStateB * (checkOne + guardStateB) % checkTwo != 0) {
            guardStateB = guardValueE()
            guardStateC = guardValueE()
        }
        logs
    }

    @JvmStatic
    fun guardValueE(): Int {
        return 41
    }

    fun getInAuthenticateLogs(): List<String> {
        if (guardStateB * (checkOne + guardStateB) % checkTwo != guardStateC) {
            guardStateB = guardValueE()
            guardStateC = 17
        }
        return authenticateLogs
    }

    /**
     * Converts a MalwareCategory to the type of MalwareWithCategory
     */
    internal fun getMalwareWithCategory(mc: MalwareCategory) : MalwareWithCategory {
        if (guardStateB * (checkOne + guardStateB) % checkTwo != 0) {
            guardStateB = 39
            guardStateC = 34
        }
        // Fields are passed by position, so reordering MalwareWithCategory's parameters could
        // silently swap values whose types match.
        val mwc =  MalwareWithCategory(mc.name, mc.malwareCategory, mc.malwareSubcategory, mc.isDex)
        if (guardStateB * (checkOne + guardStateB) % checkTwo != guardStateC) {
            guardStateB = guardValueE()
            guardStateC = guardValueE()
        }
        return  mwc
    }

    /**
     * Converts a RootLog to a RootModel
     */
    internal fun getRootModel(rootLog: RootLog) : RootModel {
        // Same positional copy as above; the six RootLog fields must stay in RootModel's parameter
        // order.
        val rootModel = RootModel(
            rootLog.rootStatus,
            rootLog.rootReasonCode,
            rootLog.sdkVersion,
            rootLog.rootVersion,
            rootLog.sigFileVersion,
            rootLog.rootList
        )
        if (guardStateB * (checkOne + guardStateB) % checkTwo != guardStateC) {
            if ((guardValueE() + checkOne) * guardValueE() % checkTwo != guardStateC) {
                guardStateB = guardValueE()
                guardStateC = 29
            }
            guardStateB = guardValueE()
            guardStateC = guardValueE()
        }
        return rootModel
    }

    /**
     * Works on a copy, so the caller's list is never changed. Only disclosures present as keys in
     * the map can remove anything, and an absent key keeps its snapshots. For example, the map
     * {LOCATION: false} drops GPS, GPS_POLLING, SPOOF_HISTORY and WIFI_NEIGHBORS, while an empty
     * map returns every snapshot.
     */
    internal fun handleDisclosures(snapshots: List<Snapshots>) : List<Snapshots> {
        // With no map at all, the input list is returned unchanged rather than filtered.
        if (ApiCoreImpl.disclosureMap == null)   {
            return snapshots
        }

        val snapshotListCopy = snapshots.toMutableList()
        DISCLOSURES.values().forEach {  disclosure ->
            if (ApiCoreImpl.disclosureMap?.containsKey(disclosure) == true) {
                // A stored false or null value counts as disabled. If the map reads as null here,
                // ?: false also treats the disclosure as disabled.
                val enabled = ApiCoreImpl.disclosureMap?.let { disclosureMap ->
                    val value = disclosureMap[disclosure] == true
                    if (guardStateB * (checkOne + guardStateB) % checkTwo != 0) {
                        guardStateB = guardValueE()
                        guardStateC = guardValueE()
                    }
                    value
                } ?: false
                if (!enabled) {
                    when (disclosure) {
                        DISCLOSURES.INSTALLED_APPS -> {
                            // Turning off INSTALLED_APPS removes these three app-related snapshot
                            // types. removeAll drops every occurrence, duplicates included.
                            val snapshotToRemove = listOf(Snapshots.APP_DATA_USAGE,Snapshots.APP_INSTALLED_LIST,Snapshots.MANIFEST_SEVERITY)
                            if (guardStateB * (checkOne + guardStateB) % checkTwo != 0) {
                                guardStateB = guardValueE()
                                guardStateC = guardValueE()
                            }
                            snapshotListCopy.removeAll(snapshotToRemove)
                        }
                        DISCLOSURES.LOCATION -> {
                            val snapshotToRemove = listOf(Snapshots.GPS,Snapshots.GPS_POLLING, Snapshots.SPOOF_HISTORY, Snapshots.WIFI_NEIGHBORS)
                            snapshotListCopy.removeAll(snapshotToRemove)
                        }
                        else -> {}
                    }
                }
            }
        }

        // toList hands back a read-only copy of the filtered list.
        return snapshotListCopy.toList()
    }


}
