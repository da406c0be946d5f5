/*
 * Gates access to a named resource behind device checks and keeps a stored log of each outcome.
 * handlePolicies derives a filename from the name plus a SHA-256 hex of the joined policy names,
 * runs validatePolicy for every policy at once, then records the caller's access status through
 * updateWhiteBoxPolicyLog. A failing check logs "disallowed" for that filename and throws
 * InMobileException. The log is one serialized list under the "WHITE_BOX_POLICY" key in the grey
 * color box, read and rewritten whole on every update.
 */
package com.belnevio.sse.utilities

import com.google.gson.reflect.TypeToken
import com.belnevio.InMobileException
import com.belnevio.MMEUtilities
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.toSha256Hex
import com.belnevio.sse.models.WhiteBoxPolicyLog
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object WhiteBoxUtil {

    /**
     * Status values for callers; of these, only ACCESS_STATUS_REMOVED is read here, and the
     * failure path writes "disallowed", which is not among them.
     */
    const val ACCESS_STATUS_UNREAD = "unread"
    const val ACCESS_STATUS_ALLOWED = "allowed"
    const val ACCESS_STATUS_REMOVED = "removed"

    /**
     * An entry matches only when both the filename and the exact policy list, in order, are equal.
     * A match already marked removed is dropped instead of updated. Any other match gets the new
     * status. With no match, a new entry is appended.
     */
    private suspend fun updateWhiteBoxPolicyLog(filename: String, accessStatus: String, policies: MutableList<String>) {
        val core = MMECore.getInstance()

        val type = object : TypeToken<MutableList<WhiteBoxPolicyLog>>() {}.type
        val storage = core.storage

        // The first write stores a single-entry list, so the merge below always works on a list
        // that already exists.
        if(!storage.exists(ColorBoxes.COLORBOX_GREY, "WHITE_BOX_POLICY")) {
            val whiteBoxPolicyLogNew = mutableListOf(
                    WhiteBoxPolicyLog(filename, accessStatus, policies)
            )
            storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "WHITE_BOX_POLICY",
                    core.serializer.serialize(whiteBoxPolicyLogNew, type)
            )
            return
        }

        val persistedWhiteBoxPolicyLog = storage.getString(ColorBoxes.COLORBOX_GREY, "WHITE_BOX_POLICY")!!

        val whiteBoxPolicyLogList = core.serializer.deserialize(persistedWhiteBoxPolicyLog, type) as MutableList<WhiteBoxPolicyLog>
        val whiteBoxPolicyLogListNew = whiteBoxPolicyLogList.toMutableList()

        var filenameExists = false

        for (policyLog in whiteBoxPolicyLogList) {
            if (policyLog.filename == filename
                    && policyLog.policies == policies
                ) {
                // Example: an entry for "docX" with status "removed" is deleted here. Because
                // filenameExists still becomes true, no fresh entry replaces it, and the call
                // leaves no entry for that filename.
                if (ACCESS_STATUS_REMOVED == policyLog.accessStatus) {
                    whiteBoxPolicyLogListNew.remove(policyLog)
                } else {
                    policyLog.accessStatus = accessStatus
                }
                filenameExists = true
            }
        }

        if (!filenameExists) {
            whiteBoxPolicyLogListNew.add(WhiteBoxPolicyLog(filename, accessStatus, policies))
        }

        storage.putString(
                ColorBoxes.COLORBOX_GREY,
                "WHITE_BOX_POLICY",
                core.serializer.serialize(whiteBoxPolicyLogListNew, type)
        )
    }


    /**
     * A null policy, or any policy not listed, passes through else. A detection error is rethrown
     * without a log entry. A root check with no result returns and passes.
     */
    internal suspend fun validatePolicy(policy: WhiteboxPolicy?, filename: String, policies: MutableList<String>) {
        when (policy) {
            // A missing fine-location permission and GPS being off both fail with the same code
            // and message.
            WhiteboxPolicy.GPS -> if (!MMEUtilities.isPermissionEnabled(MMECore.getInstance().appContext, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                throw InMobileException("GPS_DISABLED", "25264", "GPS permission is disabled")
            } else if (!MMEUtilities.isGPSEnabled(MMECore.getInstance().appContext)) {
                updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                throw InMobileException("GPS_DISABLED", "25264", "GPS permission is disabled")
            }
            WhiteboxPolicy.WIFI -> if (!MMEUtilities.isWifiEnabled(MMECore.getInstance().appContext)) {
                updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                throw InMobileException("WIFI_DISABLED", "25265", "Wifi permission is disabled")
            }
            WhiteboxPolicy.ROOT -> {
                val rootResult = MMECore.getInstance().api.getRootDetectionState(false)
                rootResult.error?.let { throw it }
                val rootLog = rootResult.result ?: return
                if (rootLog.rootStatus == "DEVICE_ROOTED" || rootLog.rootStatus == "DEVICE_ROOTED_WITH_CLOAK") {
                    updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                    throw InMobileException("DEVICE_ROOTED", "25261", "Device is rooted")
                }
            }
            // This branch is the same as ROOT, except that it passes true instead of false to
            // getRootDetectionState.
            WhiteboxPolicy.ROOT_HIDDEN -> {
                val rootResult = MMECore.getInstance().api.getRootDetectionState(true)
                rootResult.error?.let { throw it }
                val rootLog = rootResult.result ?: return
                if (rootLog.rootStatus == "DEVICE_ROOTED" || rootLog.rootStatus == "DEVICE_ROOTED_WITH_CLOAK") {
                    updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                    throw InMobileException("DEVICE_ROOTED", "25261", "Device is rooted")
                }
            }
            WhiteboxPolicy.ROOTCLOAK -> {
                val rootResult = MMECore.getInstance().api.getRootDetectionState(false)
                rootResult.error?.let { throw it }
                val rootLog = rootResult.result ?: return
                // This check fails on a cloaker alone or on root with cloak, but not on plain
                // DEVICE_ROOTED.
                if (rootLog.rootStatus == "ROOT_CLOAKER_DETECTED" || rootLog.rootStatus == "DEVICE_ROOTED_WITH_CLOAK") {
                    updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                    throw InMobileException("ROOT_CLOAKER_DETECTED", "25262", "Device root is cloaked")
                }
            }
            WhiteboxPolicy.MALWARE -> {
                val malwareResult = MMECore.getInstance().api.getMalwareDetectionState()
                malwareResult.error?.let { throw it }
                val malwareLog = malwareResult.result
                if (malwareLog != null && malwareLog.malwareStatus == "MALWARE_FOUND") {
                    updateWhiteBoxPolicyLog(filename, "disallowed", policies)
                    throw InMobileException("MALWARE_FOUND", "25263", "Malware found on the device")
                }
            }
            else -> {}
        }
    }

    /**
     * With no policies, the name comes back unchanged and nothing is logged. For example, name
     * "doc" with GPS and WIFI gives "doc" + sha256hex("GPSWIFI"). Order matters, and a null entry
     * adds "" to both the hash input and the list.
     */
    suspend fun handlePolicies(
            name: String,
            accessStatus: String,
            vararg policies: WhiteboxPolicy?
    ): String {

        if (policies == null || policies.isEmpty()) {
            return name
        }

        var policy = ""
        val policyStringList: MutableList<String> = ArrayList()

        for (i in policies.indices) {
            val currentPolicy = policies[i]
            val policyValue = currentPolicy?.name ?: ""

            policy += policyValue
            policyStringList.add(policyValue)
        }
        val transformedFilename = name + policy.toSha256Hex()

        // Validate each policy concurrently
        coroutineScope {
            // coroutineScope waits for every check. The first exception cancels the other checks
            // and is rethrown from here, so the status update below is skipped.
            val validators = policies.map { policy ->
                async {
                    validatePolicy(policy, transformedFilename, policyStringList)
                }
            }
            validators.awaitAll()
        }

        if (!policyStringList.isEmpty()) {
            // This call runs only after every policy has passed, so the caller's status is
            // recorded only for access that was allowed.
            updateWhiteBoxPolicyLog(transformedFilename, accessStatus, policyStringList)
        }

        return transformedFilename
    }
}
