/*
 * Exposes the SDK's operations through one lazily created singleton that hands each request to
 * helper coroutines or to MMECore. Callback-style methods start a job on a shared background scope
 * and return at once. Most public variants only forward to an internal overload with the main
 * dispatcher filled in. Blocking methods wrap their work in runBlocking and return the value on
 * the calling thread. Every launched job gets a completion handler that passes an
 * InMobileException to the caller's callback with a null result, while any other uncaught failure
 * only reaches the scope's exception handler.
 */
package com.belnevio

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.CoreHelper
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The private constructor means the only instance is the one held by the companion's lazy instance
 * property.
 */
class MMEImpl private constructor() {
    /**
     * Blocks the calling thread with runBlocking until MMECore's authenticate call returns;
     * results reach the caller through the supplied biometrics callback.
     */
    fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ) {
        // Below API 23 (Marshmallow) the call throws an InMobileException with code "1510"
        // straight to the caller, and MMECore is not touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runBlocking {
                MMECore.getInstance().mme.authenticate(activity, promptInfo, callback)
            }
        } else {
            throw InMobileException("UNSUPPORTED_OS_VERSION", "1510", "Device API is not supported")
        }
    }

    /**
     * Builds a custom-log payload through the internal log overload, with no log selection, no
     * transaction id and the custom-log flag set to true.
     */
    fun generateCustomLogPayload(
        customLog: MutableMap<String, String>? = null,
        disclosureMap: MutableMap<MMEConstants.DISCLOSURES, Boolean>? = null,
        callback: InMobileByteArrayCallback
    ) {
        // callback is passed by name because the positional arguments stop before
        // callbackDispatcher, so that parameter takes its default.
        generateLogPayload(null, null, customLog, true, disclosureMap, callback = callback)
    }

    /**
     * A null nonce or null customValues is replaced with an empty string before the coroutine sees
     * it; for example, nonce = null arrives as "".
     */
    internal fun generateCustomerResponsePayload(
        message: InAuthenticateMessage?,
        response: String,
        nonce: String?,
        customValues: String?,
        callback: InMobileCallback<ByteArray>
    ) {
        scope.launch {
            CustomerResponseCoroutine(message, callback, response, nonce ?: "", customValues ?: "")(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    /**
     * Public entry point that forwards to the internal overload with the main dispatcher.
     */
    fun generateDeltaRequestPayload(
        requestList: MutableList<String>,
        version: String? = null,
        callback: InMobileByteArrayCallback
    ) {
        generateDeltaRequestPayload(requestList, version, mainDispatcher, callback)
    }

    internal fun generateDeltaRequestPayload(
        requestList: MutableList<String>?,
        version: String? = null,
        callbackDispatcher: CoroutineDispatcher = mainDispatcher,
        callback: InMobileByteArrayCallback
    ) {
        // Unlike the other launches, DeltaPayloadCoroutine is invoked without the coroutine scope
        // argument; a null version becomes "".
        scope.launch {
            DeltaPayloadCoroutine(requestList, version ?: "", callback)()
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    fun generateListRequestPayload(
        requestList: MutableList<String>,
        version: String? = null,
        callback: InMobileByteArrayCallback
    ) {
        generateListRequestPayload(requestList, version, mainDispatcher, callback)
    }

    internal fun generateListRequestPayload(
        requestList: MutableList<String>?,
        version: String? = null,
        callbackDispatcher: CoroutineDispatcher = mainDispatcher,
        callback: InMobileByteArrayCallback
    ) {
        // ListRequestPayloadLambda receives the launching scope, and a null version arrives as "".
        scope.launch {
            ListRequestPayloadLambda(requestList, version ?: "", callback)(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    /**
     * Public log request with no custom log, the custom-log flag false and the main dispatcher.
     */
    fun generateLogPayload(
        logSelectionList: MutableList<String>? = null,
        transactionId: String? = null,
        disclosureMap: MutableMap<MMEConstants.DISCLOSURES, Boolean>? = null,
        callback: InMobileCallback<ByteArray>
    ) {
        generateLogPayload(logSelectionList, transactionId, null, false, disclosureMap, mainDispatcher, callback)
    }

    internal fun generateLogPayload(
        logSelectionList: MutableList<String>? = null,
        transactionId: String? = null,
        customLog: MutableMap<String, String>? = null,
        customLogDataCollection: Boolean = false,
        disclosureMap: MutableMap<MMEConstants.DISCLOSURES, Boolean>?,
        callbackDispatcher: CoroutineDispatcher = mainDispatcher,
        callback: InMobileCallback<ByteArray>
    ) {
        // A null transactionId becomes "" and a null disclosureMap becomes an empty map, so the
        // coroutine always receives non-null values for both; logSelectionList and customLog stay
        // nullable.
        scope.launch {
            GenerateLogPayloadCoroutine(
                logSelectionList,
                customLog,
                transactionId ?: "",
                disclosureMap ?: emptyMap(),
                customLogDataCollection,
                callback
            )(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    /**
     * Launches the pending-messages coroutine with only the callback, using the same error
     * forwarding as the other launches.
     */
    internal fun generatePendingMessagesRequest(callback: InMobileCallback<ByteArray>) {
        scope.launch {
            PendingMessagesCoroutine(callback)(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    internal fun generateRegistrationPayload(customLog: Map<String, String>? = null, deviceToken: String? = null, callbackDispatcher: CoroutineDispatcher = mainDispatcher, callback: InMobileCallback<ByteArray>) {
        scope.launch {
            // registrationPayloadCoroutine is awaited directly inside the job, and customLog and
            // deviceToken are passed unchanged, nulls included.
            registrationPayloadCoroutine(customLog, deviceToken, callback)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    fun generateRegistrationPayload(customLog: Map<String, String>? = null, deviceToken: String? = null, callback: InMobileCallback<ByteArray>) {
        generateRegistrationPayload(customLog, deviceToken, mainDispatcher, callback)
    }

    /**
     * Here callback comes before callbackDispatcher in the parameter list; a null deviceToken
     * becomes "" before UpdateDeviceTokenPayloadLambda runs.
     */
    internal fun generateUpdateDeviceTokenPayload(deviceToken: String? = null, callback: InMobileCallback<ByteArray>, callbackDispatcher: CoroutineDispatcher = mainDispatcher) {
        scope.launch {
            UpdateDeviceTokenPayloadLambda(deviceToken ?: "", callback)(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    fun getListVersion(listType: String?): String {
        // Blocks the caller until ListVersionLambda returns the version string; listType is passed
        // through even when null.
        return runBlocking { ListVersionLambda(listType)(this) }
    }

    fun getMalwareDetectionState(callback: InMobileMalwareLogCallback) {
        getMalwareDetectionState(mainDispatcher, callback)
    }

    internal fun getMalwareDetectionState(callbackDispatcher: CoroutineDispatcher = mainDispatcher, callback: InMobileMalwareLogCallback) {
        scope.launch {
            // Calls MMECore's getMalwareDetectionState inside the job and hands its result and
            // error fields to onComplete unchanged.
            MMECore.getInstance().mme.getMalwareDetectionState().let { callback.onComplete(it.result, it.error) }
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    /**
     * detectHiddenBinaries defaults to false and is passed unchanged to MMERootDetectionCoroutine.
     */
    fun getRootDetectionState(detectHiddenBinaries: Boolean = false, callback: InMobileRootLogCallback) {
        getRootDetectionState(detectHiddenBinaries, mainDispatcher, callback)
    }

    internal fun getRootDetectionState(detectHiddenBinaries: Boolean = false, callbackDispatcher: CoroutineDispatcher = mainDispatcher, callback: InMobileRootLogCallback) {
        scope.launch {
            MMERootDetectionCoroutine(detectHiddenBinaries, callback)(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    fun handlePayload(byteArray: ByteArray?, callback: InMobileCallback<MutableMap<String, Any>>) {
        handlePayload(byteArray, mainDispatcher, callback)
    }

    internal fun handlePayload(byteArray: ByteArray?, callbackDispatcher: CoroutineDispatcher = mainDispatcher, callback: InMobileCallback<MutableMap<String, Any>>) {
        scope.launch {
            // The unchecked cast changes only the static type; because of JVM generic erasure the
            // same callback object is used, typed so that PayloadHandler can pass a null map.
            @Suppress("UNCHECKED_CAST") PayloadHandler(byteArray, callback as InMobileCallback<Map<String, Any>?>)(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    /**
     * Public init; applicationId and advertisingId default to null, and every argument goes
     * unchanged to the internal overload with the main dispatcher.
     */
    fun init(
        application: Application?,
        accountGuid: String?,
        serverKeysMessage: ByteArray?,
        applicationId: String? = null,
        advertisingId: String? = null,
        callback: InMobileCallback<String>
    ) {
        init(
            application,
            accountGuid,
            serverKeysMessage,
            applicationId,
            advertisingId,
            mainDispatcher,
            callback
        )
    }

    internal fun init(
        application: Application?,
        accountGuid: String?,
        serverKeysMessage: ByteArray?,
        applicationId: String? = null,
        advertisingId: String? = null,
        callbackDispatcher: CoroutineDispatcher = mainDispatcher,
        callback: InMobileCallback<String>
    ) {
        scope.launch {
            // Arguments, including null application, accountGuid or serverKeysMessage, reach
            // InitLambda as they are; the cast to InMobileCallback<String?> lets it deliver a null
            // string.
            InitLambda(
                application,
                accountGuid,
                serverKeysMessage,
                applicationId,
                advertisingId,
                @Suppress("UNCHECKED_CAST") (callback as InMobileCallback<String?>)
            )(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    fun isBiometricsEnrolled(): Boolean {
        // Blocks the calling thread until BiometricsEnrolledCoroutine returns.
        return runBlocking { BiometricsEnrolledCoroutine()(this) }
    }

    fun isDeviceTokenUpdated(deviceToken: String?): Boolean {
        // Comparing with == true turns a null result into false, so a missing result reads the
        // same as "not updated".
        return runBlocking { MMECore.getInstance().mme.isDeviceTokenUpdated(deviceToken).result == true }
    }

    fun isRegistered(): Boolean {
        // The same null-to-false rule applies to the registration check.
        return runBlocking { MMECore.getInstance().mme.isRegistered().result == true }
    }

    fun unRegister(context: Context?, callback: InMobileByteArrayCallback) {
        // A null context is reported at once on the calling thread with an
        // InvalidParameterException (code "1101"), and nothing is launched.
        if (context == null) {
            Bio.trace()
            callback.onComplete(
                null,
                InvalidParameterException("MISSING_PARAMETER : APP", "1101", "Application is null during initialize")
            )
        } else {
            // coreStartup runs on the caller's thread before the job is launched, so it always
            // precedes MMEUnRegisterCoroutine on this path.
            CoreHelper.coreStartup(context)
            unRegister(mainDispatcher, callback)
        }
    }

    /**
     * This overload takes no context, so calling it directly skips the coreStartup step.
     */
    internal fun unRegister(callbackDispatcher: CoroutineDispatcher = mainDispatcher, callback: InMobileByteArrayCallback) {
        scope.launch {
            MMEUnRegisterCoroutine(callback)(this)
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    fun upgrade(
        application: Application?,
        accountGUID: String?,
        serverKeysMessage: ByteArray?,
        applicationID: String? = null,
        advertisingID: String? = null,
        deviceToken: String? = null,
        callback: InMobileCallback<ByteArray>
    ) {
        // Forwards all arguments with the main dispatcher; deviceToken defaults to null.
        upgrade(application, accountGUID, serverKeysMessage, applicationID, advertisingID, deviceToken, mainDispatcher, callback)
    }

    internal fun upgrade(
        application: Application?,
        accountGUID: String?,
        serverKeysMessage: ByteArray?,
        applicationID: String? = null,
        advertisingID: String? = null,
        deviceToken: String? = null,
        callbackDispatcher: CoroutineDispatcher = mainDispatcher,
        callback: InMobileCallback<ByteArray>
    ) {
        scope.launch {
            // upgradeCoroutine is awaited directly in the job, and the callback is cast so that a
            // null ByteArray can be delivered.
            upgradeCoroutine(
                application,
                accountGUID,
                serverKeysMessage,
                applicationID,
                advertisingID,
                deviceToken,
                @Suppress("UNCHECKED_CAST") (callback as InMobileCallback<ByteArray?>)
            )
        }.invokeOnCompletion { throwable ->
            if (throwable is InMobileException) {
                callback.onComplete(null, throwable)
            }
        }
    }

    /**
     * May throw [InMobileException]
     */
    fun whiteBoxCreateItem(
        name: String?,
        data: ByteArray?,
        vararg policies: WhiteboxPolicy
    ): String {
        // Blocks until creation finishes; the vararg policies array is passed as it is.
        val result: InMobileResult<String> = runBlocking { whiteBoxCreateItemCoroutine(name, data, policies) }

        when {
            // Success needs both the success flag and a non-null result; for example, isSuccess
            // true with result null still takes the error branch.
            result.isSuccess && result.result != null -> {
                Bio.trace()
                return result.result as String
            }

            else -> {
                Bio.trace()
                val error = result.error
                // Code "6015" is prepended to the result's error before it is thrown to the
                // caller.
                error?.prependCode("6015")
                throw error!!
            }
        }
    }

    @Throws(InterruptedException::class)
    fun whiteBoxDestroyItem(name: String?, vararg policies: WhiteboxPolicy): String {
        // arrayOf(*policies) spreads the vararg into a new array, so the coroutine gets a copy
        // rather than the caller's array.
        return runBlocking { whiteBoxDestroyItemCoroutine(name, arrayOf(*policies)) }
    }

    fun whiteBoxReadItem(name: String?, vararg policies: WhiteboxPolicy): ByteArray {
        // Passes the vararg array itself, not a copy, to ReadItemCoroutine and blocks until the
        // bytes come back.
        return runBlocking { ReadItemCoroutine(name, policies)(this) }
    }

    @Throws(InterruptedException::class)
    fun whiteBoxUpdateItem(name: String?, data: ByteArray?, vararg policies: WhiteboxPolicy): String {
        // Also copies the policies before WhiteBoxUpdateAction runs, blocking the caller like the
        // other white-box methods.
        return runBlocking { WhiteBoxUpdateAction(name, data, arrayOf(*policies))(this) }
    }

    companion object {
        @JvmStatic
        internal val instance: MMEImpl by lazy { MMEImpl() }

        // Background scope for all SDK work; a failing job does not cancel the others.
        private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, _ -> Bio.trace() })

        // Dispatcher used when no callback dispatcher is supplied.
        private val mainDispatcher = Dispatchers.Main
    }
}
