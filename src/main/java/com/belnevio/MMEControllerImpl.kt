/*
 * Turns SDK calls into work on one shared background coroutine scope or, for a few synchronous
 * calls, into blocking runs on the caller's thread. Each asynchronous public method forwards to an
 * internal overload that also takes a dispatcher. That overload launches a task object in the
 * scope and attaches a completion handler bound to the same callback, so both results and failures
 * end at that callback. The biometric, list-version and whitebox calls instead use runBlocking and
 * return or throw directly. The UBA instance is created lazily under a lock held in the companion
 * object, which also owns the scope and the default dispatcher.
 */
package com.belnevio

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION_CODES
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.sse.core.CoreHelper
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.uba.Uba
import com.belnevio.uba.UbaProvider
import com.belnevio.uba.UbaUrlNotSetException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Reached only through the companion's lazy instance because the constructor is private; the class
 * keeps no per-instance state, and everything shared lives in the companion.
 */
internal class MMEControllerImpl private constructor() {

    /**
     * The annotation is only a lint hint, so callers on older devices can still reach this method
     * at runtime.
     */
    @RequiresApi(VERSION_CODES.M)
    fun authenticate(
        application: Application,
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ) {
        // Below API 23 (M) the method throws InMobileException with code 1510 instead of reporting
        // through the callback; at or above it, runBlocking makes the calling thread wait until
        // the biometric lambda returns.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.M) {
            runBlocking {
                MMEControllerAuthenticateLambda(application, activity, promptInfo, callback)()
            }
        } else {
            throw InMobileException("UNSUPPORTED_OS_VERSION", "1510", "Device API is not supported")
        }
    }

    /**
     * Public form that fills in the default dispatcher; every asynchronous method below follows
     * the same pattern.
     */
    fun getMalwareDetectionState(callback: InMobileMalwareLogCallback) {
        getMalwareDetectionState(defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun getMalwareDetectionState(
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileMalwareLogCallback
    ) {
        // The coroutine runs on Dispatchers.Default from the shared scope; invokeOnCompletion
        // passes the job's ending cause (null on success) to a handler bound to the same callback
        // with code 7006, so an exception from the lambda is routed to that handler rather than
        // thrown at the caller.
        scope.launch { MalwareDetectionLambda(callback)(this) }.invokeOnCompletion(CodedFailureHandler(callback, "7006"))
    }

    fun getPendingMessagesFromServer(serverURL: String?, callback: InMobileCallback<List<InAuthenticateMessage>>) {
        getPendingMessagesFromServer(serverURL, defaultDispatcher, callback)
    }

    internal fun getPendingMessagesFromServer(
        serverURL: String?,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileCallback<List<InAuthenticateMessage>>
    ) {
        // Same launch-and-handle shape; when this job ends, its cause goes to
        // AuthMessageListErrorHandler, which is bound to the list callback.
        scope.launch { pendingMessagesFromServerCoroutine(serverURL, callback) }.invokeOnCompletion(AuthMessageListErrorHandler(callback))
    }

    /**
     * findHiddenBinaries defaults to false and is passed unchanged to RootDetectionCoroutine.
     */
    fun getRootDetectionState(findHiddenBinaries: Boolean = false, callback: InMobileRootLogCallback) {
        getRootDetectionState(findHiddenBinaries, defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun getRootDetectionState(
        findHiddenBinaries: Boolean = false,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileRootLogCallback
    ) {
        // The job's ending cause is handed to RootLogFailureHandler7007, bound to the root-log
        // callback.
        scope.launch { RootDetectionCoroutine(findHiddenBinaries, callback)(this) }.invokeOnCompletion(RootLogFailureHandler7007(callback))
    }

    @Throws(
        PackageManager.NameNotFoundException::class,
        SDKLicenseException::class,
        SdkNotRegisteredException::class,
        UbaUrlNotSetException::class,
    )
    /**
     * Double-checked creation: the unlocked null check keeps the common path free of locking, and
     * the second check inside lockUba stops two threads that both saw null from each calling
     * UbaProvider.init.
     */
    fun getUbaInstance(): Uba? {
        // initialize UBA object if needed.
        if (UbaProvider.instance == null) {
            synchronized(lockUba) {
                // Started with async and not awaited, so init below proceeds at once while the
                // stats lambda runs on the shared scope; it runs once for each entry into this
                // locked block.
                scope.async { StatsGetUbaInstanceLambda()(this) }

                if (UbaProvider.instance == null) {
                    UbaProvider.init(MMECore.getInstance().appContext)
                }
            }
        }
        return UbaProvider.instance
    }

    internal fun initiate(
        application: Application,
        accountGuid: String,
        serverKeysMessage: ByteArray,
        licenseResponse: String? = null,
        confidence: String? = null,
        customMap: Map<String, String>? = null,
        serverUrl: String,
        deviceToken: String? = null,
        callback: InMobileStringObjectMapCallback
    ) {
        // Forwards with the default dispatcher; application is non-null here, although the inner
        // overload also accepts null.
        initiate(application, accountGuid, serverKeysMessage, licenseResponse, confidence, customMap, serverUrl, deviceToken, defaultDispatcher, callback)
    }

    internal fun initiate(
        application: Application?,
        accountGuid: String,
        serverKeysMessage: ByteArray,
        licenseResponse: String? = null,
        confidence: String? = null,
        customMap: Map<String, String>? = null,
        serverUrl: String,
        deviceToken: String? = null,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileStringObjectMapCallback
    ) {
        // All nine values go to MalwareLogCallbackLambda in a single launch, and the job's ending
        // cause is handed to StringMapFailureHandler7002.
        scope.launch { MalwareLogCallbackLambda(application, callback, confidence, customMap, deviceToken, accountGuid, serverKeysMessage, licenseResponse, serverUrl)(this) }
            .invokeOnCompletion(StringMapFailureHandler7002(callback))
    }

    fun requestListUpdate(
        requestSelectionList: List<String?>,
        deltaVersion: String? = null,
        serverURL: String,
        callback: InMobileStringObjectMapCallback
    ) {
        requestListUpdate(requestSelectionList, deltaVersion, serverURL, defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun requestListUpdate(
        requestSelectionList: List<String?>,
        deltaVersion: String? = null,
        serverURL: String,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileStringObjectMapCallback
    ) {
        // filterNotNull drops null entries before the task sees the list, e.g. ["a", null, "b"]
        // becomes ["a", "b"], and an all-null list becomes empty.
        scope.launch { RequestListTask(deltaVersion, requestSelectionList.filterNotNull(), serverURL, callback).execute() }.invokeOnCompletion(RequestListUpdateFailureHandler(callback))
    }

    fun requestListVersion(signatureFile: String): String? {
        // Blocks the calling thread until the version lookup returns.
        return runBlocking { RequestListVersionCoroutine(signatureFile).run() }
    }

    fun sendCustomLog(
        customLogMap: Map<String?, String?>?,
        transactionId: String? = null,
        serverURL: String?,
        disclosureMap: Map<MMEConstants.DISCLOSURES?, Boolean?>? = null,
        callback: InMobileStringObjectMapCallback
    ) {
        sendCustomLog(customLogMap, transactionId, serverURL, disclosureMap, defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun sendCustomLog(
        customLogMap: Map<String?, String?>?,
        transactionId: String? = null,
        serverURL: String?,
        disclosureMap: Map<MMEConstants.DISCLOSURES?, Boolean?>?,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileStringObjectMapCallback
    ) {
        // Both casts are unchecked, so at runtime they do not inspect the map contents; null keys
        // or values in customLogMap reach the coroutine as they are.
        @Suppress("UNCHECKED_CAST")
        scope.launch {
            // A null disclosureMap is replaced by an empty map, so the coroutine always receives a
            // non-null disclosure map.
            SendCustomLogCoroutine(
                serverURL, callback, customLogMap as Map<String, String>?, transactionId,
                (disclosureMap ?: emptyMap<MMEConstants.DISCLOSURES, Boolean>()) as Map<MMEConstants.DISCLOSURES, Boolean>
            )(this)
        }.invokeOnCompletion(StringMapFailureHandler7003(callback))
    }

    fun sendCustomerResponse(
        response: String?,
        inAuthenticateMessage: InAuthenticateMessage?,
        serverURL: String?,
        customMap: Map<String, String>? = null,
        eventId: String? = null,
        priority: String? = null,
        callback: InMobileCallback<Map<String, Any>>
    ) {
        sendCustomerResponse(response, inAuthenticateMessage, serverURL, customMap, eventId, priority, defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun sendCustomerResponse(
        response: String?,
        inAuthenticateMessage: InAuthenticateMessage?,
        serverURL: String?,
        customMap: Map<String, String>?,
        eventId: String?,
        priority: String?,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileCallback<Map<String, Any>>
    ) {
        scope.launch {
            // Unlike the other lambdas, this one is invoked without the coroutine scope as an
            // argument; the job's ending cause goes to MapCallbackExceptionHandler.
            MMEControllerSendResponseLambda(response, callback, inAuthenticateMessage, serverURL, customMap, eventId, priority)()
        }.invokeOnCompletion(MapCallbackExceptionHandler(callback))
    }

    fun sendLogs(
        logSelectionList: List<String?>? = null,
        customMap: Map<String, String>? = null,
        transactionId: String? = null,
        serverURL: String?,
        disclosureMap: Map<MMEConstants.DISCLOSURES?, Boolean?>? = null,
        callback: InMobileStringObjectMapCallback
    ) {
        sendLogs(logSelectionList, customMap, transactionId, serverURL, disclosureMap, defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun sendLogs(
        logSelectionList: List<String?>? = null,
        customMap: Map<String, String>? = null,
        transactionId: String? = null,
        serverURL: String?,
        disclosureMap: Map<MMEConstants.DISCLOSURES?, Boolean?>? = null,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileStringObjectMapCallback
    ) {
        // The selection list, custom map and disclosure map are passed on unchanged, nulls
        // included, with no filtering as done in requestListUpdate.
        scope.launch { SendLogsLambda(serverURL, callback, logSelectionList, customMap, transactionId, disclosureMap)(this) }
            .invokeOnCompletion(SendLogsFailureHandler(callback))
    }

    internal fun unregister(context: Context?, serverUrl: String, callback: InMobileStringObjectMapCallback) {
        // A null context is reported at once through the callback with code 1101, and nothing is
        // launched.
        if (context == null) {
            Bio.trace()
            callback.onComplete(
                null,
                InvalidParameterException("MISSING_PARAMETER : APP", "1101", "Application is null during initialize")
            )
        } else {
            // Start up core
            CoreHelper.coreStartup(context)
            // coreStartup runs synchronously on the calling thread first, so it has already
            // returned when the unregister job is launched.
            unregister(serverUrl, defaultDispatcher, callback)
        }
    }

    @VisibleForTesting
    internal fun unregister(
        serverUrl: String,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileStringObjectMapCallback
    ) {
        // The job's ending cause goes to MapCallbackErrorHandler, bound to the same callback.
        scope.launch { unregisterCoroutine(serverUrl, callback) }.invokeOnCompletion(MapCallbackErrorHandler(callback))
    }

    fun updateDeviceToken(deviceToken: String?, serverURL: String?, callback: InMobileCallback<Map<String, Any?>>) {
        updateDeviceToken(deviceToken, serverURL, defaultDispatcher, callback)
    }

    @VisibleForTesting
    internal fun updateDeviceToken(
        deviceToken: String?,
        serverURL: String?,
        callbackDispatcher: CoroutineDispatcher = defaultDispatcher,
        callback: InMobileCallback<Map<String, Any?>>
    ) {
        // A null serverURL is reported through the callback with code 3196, and nothing is sent.
        if (serverURL == null) {
            callback.onComplete(
                null,
                InvalidParameterException("MISSING PARAMETER: SERVER URL", "3196", "Server url is null or empty")
            )
            return
        }
        // Reached only with a non-null serverURL; the job's ending cause is handed to
        // MapCallbackFailureHandler3008.
        scope.launch {
            UpdateDeviceTokenCoroutine(
                deviceToken, serverURL, callback
            ).run()
        }.invokeOnCompletion(MapCallbackFailureHandler3008(callback))
    }

    /* WhiteBox methods */
    @WorkerThread
    fun whiteBoxCreateItem(filename: String, data: ByteArray, vararg policies: WhiteboxPolicy): String? {
        // The spread in arrayOf(*policies) copies the vararg into a fresh array before it is
        // passed to the lambda; runBlocking holds the calling thread until the item is created.
        return runBlocking { WhiteboxCreateItemLambda(filename, data, arrayOf(*policies))(this) }
    }

    @WorkerThread
    fun whiteBoxDestroyItem(name: String, vararg policies: WhiteboxPolicy): String? {
        // The policies are spread again into the coroutine function's own vararg, which again
        // yields a copied array.
        return runBlocking { whiteboxDestroyItemCoroutine(name, *policies) }
    }

    @WorkerThread
    fun whiteBoxReadItem(name: String, vararg policies: WhiteboxPolicy): ByteArray? {
        // Unlike create and update, the vararg array itself is passed on without spreading.
        return runBlocking { ReadItemCoroutine(name, policies)(this) }
    }

    @Throws(InterruptedException::class)
    @WorkerThread
    fun whiteBoxUpdateItem(name: String, data: ByteArray, vararg policies: WhiteboxPolicy): String? {
        // Same blocking shape as create: the policies are copied into a new array, and the caller
        // waits for the result.
        return runBlocking { WhiteboxUpdateItemLambda(name, data, arrayOf(*policies))(this) }
    }

    companion object {
        /**
         * by lazy uses synchronized initialization by default, so concurrent first calls still
         * produce a single controller.
         */
        @JvmStatic
        internal val instance: MMEControllerImpl by lazy { MMEControllerImpl() }

        // Shared scope for all background work
        private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

        // Dispatcher used when the caller does not supply one
        private val defaultDispatcher: MainCoroutineDispatcher = Dispatchers.Main
        /**
         * Monitor object guarding UBA creation in getUbaInstance; it is used only there.
         */
        private val lockUba = Any()
    }
}
