package com.belnevio

import android.app.Application
import android.content.Context

/**
 * The SDK's public controller: each call runs in the background through [MMEControllerImpl] and
 * answers through its callback.
 */
class MMEController private constructor() {
    private val impl: MMEControllerImpl
        get() = MMEControllerImpl.instance

    /** Starts the engine, initialises it with the account and its server keys and registers the device. */
    fun initiate(
        application: Application,
        accountGuid: String,
        serverKeysMessage: ByteArray,
        applicationId: String?,
        serverUrl: String,
        callback: InMobileStringObjectMapCallback
    ) = impl.initiate(
        application, accountGuid, serverKeysMessage, licenseResponse = applicationId,
        serverUrl = serverUrl, callback = callback
    )

    fun unregister(context: Context?, serverUrl: String, callback: InMobileStringObjectMapCallback) =
        impl.unregister(context, serverUrl, callback)

    fun getRootDetectionState(callback: InMobileRootLogCallback) =
        impl.getRootDetectionState(callback = callback)

    fun getMalwareDetectionState(callback: InMobileMalwareLogCallback) =
        impl.getMalwareDetectionState(callback)

    fun sendLogs(
        logSelectionList: List<String?>?,
        transactionId: String?,
        serverUrl: String?,
        callback: InMobileStringObjectMapCallback
    ) = impl.sendLogs(logSelectionList, transactionId = transactionId, serverURL = serverUrl, callback = callback)

    fun requestListUpdate(
        requestSelectionList: List<String?>,
        serverUrl: String,
        callback: InMobileStringObjectMapCallback
    ) = impl.requestListUpdate(requestSelectionList, serverURL = serverUrl, callback = callback)

    /** The stored version of a signature list or the log configuration. */
    @Throws(InMobileException::class)
    fun requestListVersion(signatureFile: String): String? = impl.requestListVersion(signatureFile)

    companion object {
        private val controller by lazy { MMEController() }

        @JvmStatic
        fun getInstance(): MMEController = controller
    }
}
