package com.belnevio.sse.core.api

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.DeviceAccessBiometricsCallback
import com.belnevio.InAuthenticateMessage
import com.belnevio.MMEConstants
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.datacollection.snapshots.Snapshots

/**
 * Public API for the ApiCore module.
 */
public interface IApiCore {

    /**
     * Initializes the SDK.
     *
     * @param accountGuid The account ID.
     * @param serverKeysMessage The server keys message.
     * @param applicationId An optional application ID.
     * @param advertisingId An optional advertising ID.
     * @param checkInitParams Whether the initialization parameters should be validated.
     * @return [InMobileResult] with the result of the initialization.
     */
    public suspend fun initialize(
        accountGuid: String?,
        serverKeysMessage: ByteArray?,
        applicationId: String? = null,
        advertisingId: String? = null,
        checkInitParams: Boolean = false
    ): InMobileResult<String>

    /**
     * Performs the upgrade sequence of the SDK.
     *
     * @param accountGuid The account ID.
     * @param serverKeysMessage The server keys message.
     * @param applicationId An optional application ID.
     * @param advertisingId An optional advertising ID.
     * @param deviceToken An optional device token.
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun upgrade(
        accountGuid: String?,
        serverKeysMessage: ByteArray?,
        applicationId: String? = null,
        advertisingId: String? = null,
        deviceToken: String? = null
    ): InMobileResult<ByteArray?>

    /**
     * Triggers the biometric prompt on the device.
     *
     * @param activity FragmentActivity that shows the prompt
     * @param promptInfo PromptInfo that you'd like to use for the biometric prompt
     * @param callback will receive the biometric result callbacks
     * @return [InMobileResult] with the result of the biometric attempt.
     */
    public suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ): InMobileResult<Boolean>

    /**
     * Retrieves whether biometrics are enrolled on the device.
     *
     * @return [InMobileResult] with the biometric value from the device.
     */
    public suspend fun isBiometricsEnrolled(): InMobileResult<Boolean>

    /**
     * Retrieves the version of a list.
     *
     * @param listType the list type that you would like to receive the version for
     * @return [InMobileResult] with the version of the list.
     */
    public suspend fun getListVersion(
        listType: String
    ): InMobileResult<String>

    /**
     * Generates the registration message.
     *
     * @param customLog Custom log map providing additional insight into account registration
     * @param deviceToken The device token to send.
     * @param includeDeviceToken To include the device token or not.
     * @return [InMobileResult] with the registration message.
     */
    public suspend fun generateRegistration(
        customLog: Map<String, String>? = null,
        deviceToken: String? = null,
        includeDeviceToken: Boolean = false
    ): InMobileResult<ByteArray>

    /**
     * Handles a payload response message.
     *
     * @param opaqueObject the data to handle
     * @return [InMobileResult] with the parsed payload.
     */
    public suspend fun handlePayload(
        opaqueObject: ByteArray
    ): InMobileResult<Map<String, Any>>

    /**
     * Generates the update device token payload.
     *
     * @param deviceToken the device token to send.
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateUpdateDeviceTokenPayload(
        deviceToken: String? = null
    ): InMobileResult<ByteArray>

    /**
     * Checks whether the device token has been updated.
     *
     * @param deviceToken device token to check against.
     * @return [InMobileResult] telling whether the token was updated.
     */
    public suspend fun isDeviceTokenUpdated(
        deviceToken: String?
    ): InMobileResult<Boolean>

    /**
     * Generates the pending messages payload.
     *
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generatePendingMessagesRequest(): InMobileResult<ByteArray>

    /**
     * Generates the un-registration message.
     *
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateUnRegistration(): InMobileResult<ByteArray>

    /**
     * Checks if the device is registered.
     *
     * @return [InMobileResult] telling whether the device is registered.
     */
    public suspend fun isRegistered(): InMobileResult<Boolean>

    /**
     * Determines if the application has an entitlement.
     *
     * @param entitlement Entitlement to determine if present
     * @param defaultToTrue The default value of the entitlement check
     * @return true if the entitlement exists, false otherwise
     */
    public suspend fun hasEntitlement(
        entitlement: Entitlements,
        defaultToTrue: Boolean = true
    ): Boolean

    /**
     * Generates the log payload.
     *
     * @param clientLogConfig client ordered set of snapshot descriptions
     * @param includeAndroidMessageDigest flag for if android message digest should be included in log
     * @param customLog optional client data that is added to the log.
     * @param transactionId optional client provided transaction identifier.
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateLogPayload(
        clientLogConfig: List<Snapshots>,
        includeAndroidMessageDigest: Boolean,
        customLog: Map<String, String>? = null,
        transactionId: String? = null,
        /**
         * Optional map of data privacy disclosures.
         */
        disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>? = null
    ): InMobileResult<ByteArray>

    /**
     * Generates the list request message.
     *
     * @param requestList list of requested entries.
     * @param version requested list version
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateListRequestPayload(
        requestList: List<String>?,
        version: String?
    ): InMobileResult<ByteArray>

    /**
     * Generates the delta request message for lists.
     *
     * @param requestList list of requested entries.
     * @param version requested list version
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateDeltaRequestPayload(
        requestList: List<String>?,
        version: String?
    ): InMobileResult<ByteArray>

    /**
     * Runs a check to determine if the device is currently rooted.
     *
     * @param detectHiddenBinaries Flag for if hidden binaries should be detected
     * @return [InMobileResult] with the current root status of the device.
     */
    public suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog>

    /**
     * Retrieves the malware detection state.
     *
     * @return [InMobileResult] with the current malware status of the device.
     */
    public suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog>

    /**
     * Generates the customer response message.
     *
     * @param inAuthenticateMessage Challenge that was received
     * @param response The response to the challenge
     * @param eventId The event identifier
     * @param priority The priority
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateCustomerResponsePayload(
        inAuthenticateMessage: InAuthenticateMessage,
        response: String,
        eventId: String?,
        priority: String?
    ): InMobileResult<ByteArray>

    /**
     * Generates the UBA payload.
     *
     * @param payload UBA data to be sent
     * @return [InMobileResult] with the generated payload.
     */
    public suspend fun generateUbaPayload(
        payload: String
    ): InMobileResult<ByteArray?>

    /**
     * Creates a whitebox item under the given name. The name is the key that the read, update and
     * destroy calls take, so the same string must be passed to reach this item later. The data may
     * be null, and the policies have no default, so every caller states them. Being a suspend
     * function, it must be called from a coroutine. Returns an [InMobileResult] carrying a String.
     */
    public suspend fun whiteBoxCreateItem(
        name: String,
        data: ByteArray?,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<String>

    /**
     * Reads the whitebox item stored under the given name, using the given policies. The byte
     * array inside the result is nullable, so callers must handle a null payload as well as the
     * result's own outcome.
     */
    public suspend fun whiteBoxReadItem(
        name: String,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<ByteArray?>

    /**
     * Updates the whitebox item under the given name. It takes the same name, nullable data and
     * policies as the create call, and returns a String result in the same shape.
     */
    public suspend fun whiteBoxUpdateItem(
        name: String,
        data: ByteArray?,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<String>

    /**
     * Destroys the whitebox item under the given name. Like the other whitebox calls, it takes no
     * data, only the name and the policies, and returns an [InMobileResult] with a String.
     */
    public suspend fun whiteBoxDestroyItem(
        name: String,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<String>
}
