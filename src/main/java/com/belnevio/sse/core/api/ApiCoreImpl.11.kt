package com.belnevio.sse.core.api

import android.content.pm.PackageManager
import com.google.gson.reflect.TypeToken
import com.belnevio.FlavorHelper
import com.belnevio.MMEConstants
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.Payload

internal class ApiCoreImpl : IApiCore {

    override suspend fun generateLogPayload(
        clientLogConfig:List<Snapshots>,
        includeAndroidMessageDigest: Boolean,
        customLog: Map<String, String>?,
        transactionId: String,
        disclosureMap : Map<MMEConstants.DISCLOSURES, Boolean>
    ): InMobileResult<ByteArray> {

        if (!MMECore.getInstance().isInitialized()) {
            // core is not initialized
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1161", "Device is not initialized")
        }

        if (!MMECore.getInstance().isRegistered()) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1162",
                "Device is not registered"
            )
        }

        // Either entitlement is enough to build a payload.
        if (!hasEntitlement(Entitlements.INMOBILE) && !hasEntitlement(Entitlements.INAUTHENTICATE)) {
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1164",
                "InMobile is not provisioned for the SDK"
            )
        }

        // Stored in the companion, so it is shared by all instances and overwritten on every call
        // that gets past the checks, even if payload generation later fails.
        disclosureCache = disclosureMap


        val storage = MMECore.getInstance().getStorage()
        val requestedList = storage.getSigfile("logConfigList")
            ?.split(",")
            ?.map { it.trim()}
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        // A missing or unparseable disabled list becomes empty, so every requested log is then
        // collected.
        var disabledLogsFromServerInstructionSet = storage.getString(ColorBoxes.COLORBOX_GREY, "disabledLogs")
            ?.let {
                val typeToken = object : TypeToken<MutableList<String>>() {}.type
                try{
                    MMECore.getInstance().getSerializer().deserialize<MutableList<String>?>(it, typeToken)
                }catch (e: PackageManager.NameNotFoundException)
                {
                    null
                }catch (e:Exception)
                {
                    e.bio()
                    null
                }
            } ?: emptyList()

        // with a client log config only the requested logs it names are kept
        val requestedLogs: Collection<String> = if (clientLogConfig.isNotEmpty()) {
            // intersect also drops duplicate names, which the other branch keeps.
            clientLogConfig.map { it.clientLogName }.intersect(requestedList)
        } else {
            requestedList
        }
        val notProvidedList = requestedLogs
            .toMutableList()
        // without the InMobile entitlement only InAuthenticate logs are collected
        if (!hasEntitlement(Entitlements.INMOBILE)) {
            notProvidedList.retainAll(FlavorHelper.getInAuthenticateLogs())
        }

        // When both root checks are requested only the deep check is kept, so the plain root check
        // is never collected alongside it.
        if(notProvidedList.contains("root_check_logs") && notProvidedList.contains(
                "root_deep_check_logs")){
            notProvidedList.remove("root_check_logs")

        }

        // Requested logs that the server's disabled list names are reported through DisabledLogs
        // instead of being collected.
        val requestedAndProvided = notProvidedList.intersect(disabledLogsFromServerInstructionSet).toList()
        // The remaining requested logs are collected; names with no matching snapshot are silently
        // dropped by mapNotNull.
        val requestedAndNotProvided: List<Snapshots> = notProvidedList.filterNot(disabledLogsFromServerInstructionSet::contains)
            .mapNotNull {
                MMECore.getInstance().getSnapshots().snapshotFromClientName(it)
            }


        val logPayload = opaqueObjectCore.generateLogPayload(
            requestedAndNotProvided,
            includeAndroidMessageDigest || notProvidedList.contains("android_message_digest"),
            customLog,
            transactionId,
            DisabledLogs(requestedAndProvided)
        )

        if(!logPayload.isSuccess){
            return InMobileResult(false, exception = logPayload.error)
        }

        return InMobileResult(true, MMECore.getInstance().getSerializer().serialize(logPayload.result, Payload::class.java).toByteArray())
    }

    companion object {
        private var disclosureCache: Map<MMEConstants.DISCLOSURES, Boolean>? = null
    }

}
