/*
 * Declares the suspending operations of an engine: setup and upgrade, biometric authentication and
 * enrollment checks, building list, delta, log, registration, token, pending-message and customer
 * response payloads as byte arrays, and handling incoming payloads. It also covers whitebox item
 * storage, unregistering, and malware, root and list version queries. Each abstract member wraps
 * its outcome in InMobileResult, so callers read success and failure through that one type. The
 * payload builders yield nullable ByteArray values, which callers must handle.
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

interface IMME {
    /**
     * These values live on the companion, so every caller shares the same mutable state regardless
     * of implementation. getBatchLimit returns a fixed 35 and does not read batchSize.
     */
    companion object {
        var pendingFlag: Int = 0
        var minValue = 1
        var retryLimit = 4
        var batchSize: Int = 2
        fun getBatchLimit(): Int {
            return 35
        }

    }

    /**
     * Server keys arrive as raw bytes, applicationId and advertisingId may be null, and the
     * success value is a String.
     */
    suspend fun init(
        application: Application,
        accountGuid: String,
        serverKeysMessage: ByteArray,
        applicationId: String?,
        advertisingId: String?
    ): InMobileResult<String>

    /**
     * Takes the same inputs as init plus an optional deviceToken, but the result carries optional
     * bytes instead of a String.
     */
    suspend fun upgrade(
        application: Application,
        accountGUID: String,
        serverKeysMessage: ByteArray,
        applicationID: String?,
        advertisingID: String?,
        deviceToken: String?
    ): InMobileResult<ByteArray?>

    suspend fun isRegistered(): InMobileResult<Boolean>

    /**
     * Takes an androidx.biometric prompt configuration, the hosting FragmentActivity and a
     * callback, and yields a Boolean result.
     */
    suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ): InMobileResult<Boolean>

    suspend fun isBiometricsEnrolled(): InMobileResult<Boolean>

    suspend fun generateListRequestPayload(
        requestList: List<String>,
        version: String
    ): InMobileResult<ByteArray?>

    suspend fun generateDeltaRequestPayload(
        requestList: List<String>,
        version: String
    ): InMobileResult<ByteArray?>

    /**
     * transactionId has a default of null but comes before the required disclosureMap, so omitting
     * it means passing disclosureMap as a named argument.
     */
    suspend fun generateLogPayload(
        logSelectionList: List<String>,
        customLog: Map<String, String>?,
        transactionId: String? = null,
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>
    ): InMobileResult<ByteArray?>

    suspend fun generateRegistrationPayload(
        customLog: Map<String, String>?,
        deviceToken: String?
    ): InMobileResult<ByteArray?>

    suspend fun generateUpdateDeviceTokenPayload(deviceToken: String): InMobileResult<ByteArray?>

    suspend fun generatePendingMessagesRequest(): InMobileResult<ByteArray?>

    suspend fun generateCustomerResponsePayload(
        inAuthenticateMessage: InAuthenticateMessage,
        response: String,
        eventId: String?,
        priority: String?
    ): InMobileResult<ByteArray?>

    /**
     * Takes an opaque byte array and returns its content as a map from String keys to values of
     * any type.
     */
    suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Map<String, Any>>

    /**
     * Each whitebox call takes an item name and an optional WhiteboxPolicy array. Create and
     * update also take the item bytes, and read may yield null bytes.
     */
    suspend fun whiteBoxDestroyItem(
        name: String,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<String>

    suspend fun whiteBoxCreateItem(
        name: String,
        data: ByteArray,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<String>

    suspend fun whiteBoxReadItem(
        name: String,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<ByteArray?>

    suspend fun whiteBoxUpdateItem(
        name: String,
        data: ByteArray,
        policies: Array<WhiteboxPolicy>?
    ): InMobileResult<String>

    suspend fun isDeviceTokenUpdated(deviceToken: String?): InMobileResult<Boolean>

    suspend fun unRegister(): InMobileResult<ByteArray?>

    suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog>

    suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog>

    suspend fun getListVersion(listType: String): InMobileResult<String?>
}
