package com.belnevio.sse.datacollection.snapshots

import android.os.Build
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.DeviceAccessModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.models.BiometricResult
import com.belnevio.sse.utilities.BiometricUtil
import kotlinx.coroutines.runBlocking

internal object DeviceAccessSnapshot : ISnapshot {
    /**
     * Captures the current state of the device access snapshot by retrieving biometric results from secure storage.
     *
     * This method accesses the secure storage to retrieve stored biometric results and checks if the fingerprint identifiers
     * have changed. It constructs a `ModelListWrapper` containing a list of `DeviceAccessModel` instances, each representing
     * a biometric result along with any associated status and date. If no biometric results are found, an empty list is returned.
     *
     * @return A `ModelListWrapper` containing a list of `DeviceAccessModel` instances representing the captured biometric results.
     */
    override fun capture(): ModelListWrapper<DeviceAccessModel> {
        val core = MMECore.getInstance()
        val models = runBlocking { core.storage.getString(ColorBoxes.COLORBOX_GREY, "a_fpResult") }
            ?.let { core.serializer.deserialize(it, Array<BiometricResult>::class.java) }
            ?.toList()

        // any() never yields null, so the check runs whenever a stored array exists, even an empty
        // one; it is null only when nothing is stored.
        val changed = models?.any()?.let {
            checkFpSetChanged()
        }
        return ModelListWrapper(
            models?.map {
                DeviceAccessModel(
                    fpStatus = it.result,
                    fpCheckedAt = it.date,
                    fpSetChanged = changed?.toString()
                )
            } ?: emptyList()
        )

    }

    /**
     * Checks if the fingerprint list differs from the stored one, storing the current list when it does.
     *
     * @return null on API 28 and above, true if the fingerprint list has changed or none was stored yet,
     * false otherwise.
     */
    private fun checkFpSetChanged(): Boolean? {
        if (Build.VERSION.SDK_INT >= 28) {
            return null
        }
        val core = MMECore.getInstance()
        val lastFingerprintIds = runBlocking {
            core.storage.getString(ColorBoxes.COLORBOX_GREY, "a_fingerprintList")
        }
        var fpIdChanged = false
        // This method only overwrites an existing entry and never creates one, so while nothing is
        // stored it keeps returning true.
        if (lastFingerprintIds != null) {
            val currentFingerprintIds = BiometricUtil.getDeviceAccessStatus()
            // An empty current list is neither stored nor counted as a change.
            if (currentFingerprintIds.isNotEmpty() && currentFingerprintIds != lastFingerprintIds) {
                fpIdChanged = true
                runBlocking {
                    core.storage.putString(ColorBoxes.COLORBOX_GREY, "a_fingerprintList", currentFingerprintIds)
                }
            }
        } else {
            // No stored list yet counts as changed
            fpIdChanged = true
        }
        return fpIdChanged
    }

    override val snapshotType: Snapshots get() {
        return Snapshots.DEVICE_ACCESS
    }
}
