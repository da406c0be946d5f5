/*
 * Declares the suspending, higher-level operations an application calls. These cover initiating
 * with account keys, biometric authentication, list version and list update requests, sending logs
 * and customer responses, fetching pending messages, unregistering, whitebox storage, device token
 * updates, and malware and root state. Compared with IMME, the network-facing calls take a server
 * URL and report a map result, and the whitebox calls require non-null policy arrays. Each member
 * wraps its outcome in InMobileResult.
 */
package com.belnevio.sse.mmecontroller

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

interface IMMEController {

    /**
     * Unlike IMME.init, applicationId and advertisingId must be non-null here. It also takes a
     * custom map, a server URL and an optional device token, and returns a map.
     */
    suspend fun initiate(
        accountGuid: String,
        serverKeysMessage: ByteArray,
        applicationId: String,
        advertisingId: String,
        customMap: Map<String, String>,
        serverUrl: String,
        deviceToken: String?
    ): InMobileResult<Map<String, Any>>

    /**
     * Also takes the Application, which IMME.authenticate does not.
     */
    suspend fun authenticate(
        application: Application,
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ): InMobileResult<Boolean>

    suspend fun requestListVersion(signatureFile: String): InMobileResult<String>

    /**
     * deltaVersion may be null, and the result is a map rather than raw payload bytes.
     */
    suspend fun requestListUpdate(
        requestSelectionList: List<String>,
        deltaVersion: String?,
        serverURL: String
    ): InMobileResult<Map<String, Any>
    >

    suspend fun sendLogs(
        logSelectionList: List<String>,
        customMap: Map<String, String>,
        transactionId: String?,
        serverURL: String,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>
    ): InMobileResult<Map<String, Any>>

    /**
     * Takes only a custom map, whereas sendLogs also takes a log selection list.
     */
    suspend fun sendCustomLog(
        customLogMap: Map<String, String>,
        transactionId: String?,
        serverURL: String,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>
    ): InMobileResult<Map<String, Any>>

    /**
     * Returns a list of InAuthenticateMessage items rather than raw bytes.
     */
    suspend fun getPendingMessagesFromServer(
        serverURL: String
    ): InMobileResult<List<InAuthenticateMessage>>

    suspend fun sendCustomerResponse(
        response: String,
        inAuthenticateMessage: InAuthenticateMessage,
        serverURL: String,
        customMap: Map<String, String>,
        eventId: String?,
        priority: String?
    ): InMobileResult<Map<String, Any>>

    suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Map<String, Any>>

    suspend fun unregister(serverUrl: String): InMobileResult<Map<String, Any>>

    /**
     * Here policies are required and read yields non-null bytes, whereas IMME accepts null
     * policies and may return null bytes.
     */
    suspend fun whiteBoxReadItem(
        filename: String, policies: Array<WhiteboxPolicy>
    ): InMobileResult<ByteArray>

    suspend fun whiteBoxCreateItem(
        filename: String,
        data: ByteArray, policies: Array<WhiteboxPolicy>
    ): InMobileResult<String>

    suspend fun whiteBoxUpdateItem(
        filename: String,
        data: ByteArray, policies: Array<WhiteboxPolicy>
    ): InMobileResult<String>

    suspend fun whiteBoxDestroyItem(
        filename: String,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<String>

    suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog>

    suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog>

    /**
     * Takes a non-null token and a server URL and returns a map result.
     */
    suspend fun updateDeviceToken(
        deviceToken: String,
        serverURL: String
    ): InMobileResult<Map<String, Any>>
}
