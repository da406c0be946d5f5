/*
 * Implements IMME by passing each suspend call to the API object of the MMECore singleton and
 * returning its InMobileResult unchanged. The methods keep no state of their own; all shared state
 * lives in that core. Most arguments are passed through as given. The whitebox methods turn a null
 * policy array into an empty one. generateLogPayload is the one method with its own logic: it
 * turns client log names into Snapshots through the core's snapshot controller and returns an
 * error when nothing selected can be sent.
 */
package com.belnevio.sse.mme

import android.app.Application
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.DeviceAccessBiometricsCallback
import com.belnevio.InAuthenticateMessage
import com.belnevio.MMEConstants
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.IApiCore
import com.belnevio.sse.datacollection.snapshots.Snapshots

/**
 * The class has no fields. Each method reads MMECore.instance on every call, so all instances use
 * the same core and the same registration state.
 */
internal class MMEImpl : IMME {

    override suspend fun init(
        application: Application,
        accountGuid: String,
        serverKeysMessage: ByteArray,
        applicationId: String?,
        advertisingId: String?
    ): InMobileResult<String> {
        val core = MMECore.instance
        // Only the account, key and ID arguments reach initialize. The result from the core comes
        // back to the caller without changes.
        return core.api.initialize(accountGuid, serverKeysMessage, applicationId, advertisingId)
    }

    override suspend fun isRegistered(): InMobileResult<Boolean> {
        return MMECore.instance.api.isRegistered()
    }

    override suspend fun isDeviceTokenUpdated(deviceToken: String?): InMobileResult<Boolean> {
        return MMECore.instance.api.isDeviceTokenUpdated(deviceToken)
    }

    override suspend fun generateCustomerResponsePayload(
        inAuthenticateMessage: InAuthenticateMessage,
        response: String,
        eventId: String?,
        priority: String?
    ): InMobileResult<ByteArray> {
        return MMECore.instance.api.generateCustomerResponsePayload(
            inAuthenticateMessage,
            response,
            eventId,
            priority
        )
    }

    override suspend fun generateListRequestPayload(
        requestList: List<String>,
        version: String
    ): InMobileResult<ByteArray> {
        return MMECore.instance.api.generateListRequestPayload(requestList, version)
    }

    override suspend fun generateDeltaRequestPayload(
        requestList: List<String>,
        version: String
    ): InMobileResult<ByteArray> {
        return MMECore.instance.api.generateDeltaRequestPayload(requestList, version)
    }

    override suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Map<String, Any>> {
        return MMECore.instance.api.handlePayload(opaqueObject)
    }

    override suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog> {
        return MMECore.instance.api.getRootDetectionState(detectHiddenBinaries)
    }

    override suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog> {
        return MMECore.instance.api.getMalwareDetectionState()
    }

    override suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ): InMobileResult<Boolean> {
        return MMECore.instance.api.authenticate(activity, promptInfo, callback)
    }

    override suspend fun generatePendingMessagesRequest(): InMobileResult<ByteArray> {
        val core = MMECore.instance
        return core.api.generatePendingMessagesRequest()
    }
    override suspend fun getListVersion(listType: String): InMobileResult<String?> {
        return MMECore.instance.api.getListVersion(listType)
    }
    override suspend fun unRegister(): InMobileResult<ByteArray> {
        // Calls the core's generateUnRegistration and returns its ByteArray result without
        // changes.
        return MMECore.instance.api.generateUnRegistration()
    }

    override suspend fun whiteBoxCreateItem(
        name: String,
        data: ByteArray,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<String> {
        // The core always gets a non-null array. For example, whiteBoxCreateItem("k", data, null)
        // reaches the core with zero policies.
        return MMECore.instance.api.whiteBoxCreateItem(name, data, policies ?: emptyArray())
    }

    override suspend fun whiteBoxReadItem(
        name: String,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<ByteArray?> {
        // Uses the same rule as creation: a null policies argument becomes an empty array.
        return MMECore.instance.api.whiteBoxReadItem(name, policies ?: emptyArray())
    }

    override suspend fun whiteBoxUpdateItem(
        name: String,
        data: ByteArray,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<String> {
        return MMECore.instance.api.whiteBoxUpdateItem(name, data, policies ?: emptyArray())
    }

    override suspend fun whiteBoxDestroyItem(
        name: String,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<String> {
        return MMECore.instance.api.whiteBoxDestroyItem(name, policies ?: emptyArray())
    }

    override suspend fun generateLogPayload(
        logSelectionList: List<String>,
        customLog: Map<String, String>?,
        transactionId: String?,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>
    ): InMobileResult<ByteArray?> {
        // The snapshot controller comes from the same singleton as the API called at the end, so
        // both work on one core.
        val snapshotsController = MMECore.instance.snapshots
        val userProvidedLogs = mutableListOf<Snapshots>()
        // Each name is looked up on its own. Names the controller has no snapshot for are dropped
        // without a message. Matched snapshots keep their request order, and a repeated name adds
        // its snapshot again.
        for (logName in logSelectionList) {
            val snapshot = snapshotsController.snapshotFromClientName(logName)
            if (snapshot != null) {
                userProvidedLogs.add(snapshot)
            }
        }
        // "android_message_digest" is handled as a flag, not as a snapshot. It is checked in the
        // raw list, so it counts whether or not the lookup matched it.
        val sendMessageDigest = logSelectionList.contains("android_message_digest")
        // An error comes back only when all three conditions hold. For example, ["foo"] with no
        // snapshot for foo returns error 1166. An empty list goes on with no snapshots and no
        // digest. ["android_message_digest"] goes on with the digest flag alone. ["foo", "bar"]
        // with only bar matched sends bar and gives no error.
        if (!sendMessageDigest && userProvidedLogs.isEmpty() && logSelectionList.isNotEmpty()) {
            return InMobileResult.errorResult(
                "THE SELECTED LOGS ARE NOT IN THE SERVER LOG CONFIGURATION",
                "1166",
                "Selected logs are not in the server log config: $logSelectionList"
            )
        }

        // The core receives the filtered snapshots, not the original names. The custom log,
        // transaction ID and disclosure map are passed on unchanged.
        return MMECore.instance.api.generateLogPayload(
            userProvidedLogs,
            sendMessageDigest,
            customLog,
            transactionId,
            disclosureMap
        )
    }

    override suspend fun isBiometricsEnrolled(): InMobileResult<Boolean> {
        val core = MMECore.instance
        return core.api.isBiometricsEnrolled()
    }

    override suspend fun upgrade(
        application: Application,
        accountGUID: String,
        serverKeysMessage: ByteArray,
        applicationID: String?,
        advertisingID: String?,
        deviceToken: String?
        ): InMobileResult<ByteArray?> {
        val core = MMECore.instance
        val api = core.api
        // Unlike init, upgrade also passes the device token. The core's result is returned as-is.
        return api.upgrade(accountGUID, serverKeysMessage, applicationID, advertisingID, deviceToken)
    }

    override suspend fun generateUpdateDeviceTokenPayload(deviceToken: String): InMobileResult<ByteArray?> {
        val core = MMECore.instance
        val api = core.api
        return api.generateUpdateDeviceTokenPayload(deviceToken)
    }



    override suspend fun generateRegistrationPayload(customLog: Map<String, String>?,
        deviceToken: String?
        ): InMobileResult<ByteArray> {
        val core = MMECore.instance
        val api: IApiCore = core.api
        // Calls the core's generateRegistration with the custom log and device token, each of
        // which may be null.
        return api.generateRegistration(customLog,deviceToken)
    }

}
