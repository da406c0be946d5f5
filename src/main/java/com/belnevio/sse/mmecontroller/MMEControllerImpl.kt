/*
 * Carries out the controller interface by chaining calls on the MMECore singleton. The api builds
 * request payloads and reads local state, network.sendBytes posts the bytes to a server URL, and
 * api.handlePayload or the serializer decodes the reply. Each result travels as an InMobileResult,
 * and most methods return at the first failed step with that step's error. initiate picks between
 * a fresh registration, an upgrade or a reply built from stored list versions. requestListUpdate
 * drops lists whose local and remote versions already match, then merges the server's answer with
 * the stored versions. The class keeps no fields, so all shared state sits behind
 * MMECore.getInstance().
 */
package com.belnevio.sse.mmecontroller

import android.app.Application

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import com.google.gson.reflect.TypeToken

import com.belnevio.DeviceAccessBiometricsCallback
import com.belnevio.InAuthenticateMessage
import com.belnevio.InMobileException
import com.belnevio.MMEConstants
import com.belnevio.MalwareLog
import com.belnevio.RootLog
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.networking.NetworkResponse

import java.util.UUID

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * [IMMEController] implementation that delegates to the core API, network and storage layers.
 */
internal class MMEControllerImpl: IMMEController {

    /**
     * Builds a list response from the stored list versions, merged into the given server response
     */
    private suspend fun getFakeListRequestResponse(
            requestList: List<String>,
            serverResponse: Map<String, Any>? = null
    ): InMobileResult<Map<String, Any>> {
        // The map starts as a copy of the server response, so the stored versions written below
        // overwrite any server entries under "root", "malware" or "log_config"; with no server
        // response it starts empty.
        val responseMap: MutableMap<String, Any> = serverResponse?.toMutableMap() ?: mutableMapOf()

        //root signature list
        if (requestList.contains("ROOT_SIG") || requestList.contains("root")) {
            // A list can be selected by its short code or its client name, but the stored version
            // is always read under the code "ROOT_SIG" and written under "root". A failed lookup
            // ends the whole call, and entries gathered so far are dropped.
            val resultVersionRoot = MMECore.getInstance().api.getListVersion("ROOT_SIG")
            // When error is non-null, the let block returns from the function; the run branch only
            // executes when error is null, and result is then assumed to be non-null.
            resultVersionRoot.error?.let{
                return InMobileResult(error = it)
            }?: run {
                responseMap["root"] = resultVersionRoot.result!!
            }
        }

        //malware signature list
        if (requestList.contains("MW_SIG") || requestList.contains("malware")) {
            // The same pattern applies to the malware list, with "malware" as the alias and output
            // key.
            val resultVersionMW = MMECore.getInstance().api.getListVersion("MW_SIG")
            resultVersionMW.error?.let{
                return InMobileResult(error = it)
            }?: run {
                responseMap["malware"] = resultVersionMW.result!!
            }
        }

        //log config
        if (requestList.contains("LOG_CONFIG")) {
            // The log configuration has no alias; only the exact code "LOG_CONFIG" selects it.
            val resultVersionLogConfig = MMECore.getInstance().api.getListVersion("LOG_CONFIG")
            resultVersionLogConfig.error?.let{
                return InMobileResult(error = it)
            }?: run {
                responseMap["log_config"] = resultVersionLogConfig.result!!
            }
        }

        return InMobileResult(true, responseMap)
    }


    /**
     * Builds a registration response from the stored list versions
     */
    private suspend fun getFakeRegistrationResponse(
    ): InMobileResult<Map<String, Any>> {
        // All three lists are read whatever was asked for, because initiate uses this as its reply
        // for an already registered device, with no network call.
        val responseMap = HashMap<String, Any>()
        val resultVersionRoot = MMECore.getInstance().api.getListVersion("ROOT_SIG")
        resultVersionRoot.error?.let{
            return InMobileResult(error = it)
        }?: run {
            responseMap["root"] = resultVersionRoot.result!!
        }

        //malware signature list
        val resultVersionMW = MMECore.getInstance().api.getListVersion("MW_SIG")
        resultVersionMW.error?.let{
            return InMobileResult(error = it)
        }?: run {
            responseMap["malware"] = resultVersionMW.result!!
        }

        //log config
        val resultVersionLogConfig = MMECore.getInstance().api.getListVersion("LOG_CONFIG")
        resultVersionLogConfig.error?.let{
            return InMobileResult(error = it)
        }?: run {
            responseMap["log_config"] = resultVersionLogConfig.result!!
        }


        return InMobileResult(true, responseMap)
    }


    /**
     * Sends the registration payload to the server & handles the server's response
     */
    private suspend fun sendAndHandleRegistration(serverUrl: String, payloadResult: InMobileResult<ByteArray?>?): InMobileResult<Map<String, Any>> {
        // payloadResult is null when initiate chose neither upgrade nor registration, which
        // happens when the registration check succeeded with a null value; that case falls through
        // to the error result below.
        if (payloadResult != null && payloadResult.isSuccess) {
            // The registration or upgrade bytes are posted as they are; the reply is decoded by
            // this controller's own handlePayload.
            val responseResult = MMECore.getInstance().network.sendBytes(serverUrl, payloadResult.result!!)
            if (!responseResult.isSuccess) {
                return InMobileResult(false, null, responseResult.error)
            }

            //decode the response from the server
            return MMECore.getInstance().mmeController.handlePayload((responseResult.result!! as NetworkResponse).data)
        }

        //error on initiate
        payloadResult?.error?.prependCode("2000")
        // The preceding prependCode marks payload-generation failures with "2000"; when
        // payloadResult is null, the returned failure carries no error at all.
        return InMobileResult(false, null, payloadResult?.error)
    }




    /**
     * Authenticates the user with a biometric prompt
     */
    override suspend fun authenticate(application: Application, activity: FragmentActivity, promptInfo: BiometricPrompt.PromptInfo, callback: DeviceAccessBiometricsCallback): InMobileResult<Boolean> {
        // Only the activity, prompt info and callback are passed on to the core API.
        return MMECore.getInstance().api.authenticate(activity, promptInfo, callback)
    }

    /**
     * Returns the current state of malware detection maintained by the SDK.
     */
    override suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog> {
        return MMECore.getInstance().api.getMalwareDetectionState()
    }

    /**
     * Starts the process of getting pending messages, in order to send API to server & wait for a response, and handle the server's response
     */
    override suspend fun getPendingMessagesFromServer(serverURL: String): InMobileResult<List<InAuthenticateMessage>> {

        // The method runs three stages, each ending the call on failure: build the request, send
        // it, then decode the reply.
        val payloadResult = MMECore.getInstance().api.generatePendingMessagesRequest()
        if (!payloadResult.isSuccess) {
            return InMobileResult(error = payloadResult.error)
        }

        val responseResult = MMECore.getInstance().network.sendBytes(serverURL, payloadResult.result!!)
        if (!responseResult.isSuccess) {
            return InMobileResult(false, null, responseResult.error)
        }

        // An exception while decoding becomes an error result whose message holds the exception's
        // text.
        val serverPayloadResult = try {
            MMECore.getInstance().api.handlePayload((responseResult.result!! as NetworkResponse).data)
        } catch (e: Exception) {
            return InMobileResult(error = InMobileException("ERROR: $e", "", ""))
        }
        if (!serverPayloadResult.isSuccess) {
            return InMobileResult(error = serverPayloadResult.error)
        }

        //deserialize the pending messages from the response
        try {
            // The "messages" value is turned into text with toString and passed to the serializer;
            // the anonymous TypeToken keeps the List<InAuthenticateMessage> type available at
            // runtime despite generic erasure.
            serverPayloadResult.result?.run {
                if (containsKey("messages")) {
                    val pendingMessagesJson = this["messages"].toString()
                    val typeToken = object : TypeToken<List<InAuthenticateMessage>>() {}.type
                    val pendingMessage = MMECore.getInstance().serializer.deserialize<List<InAuthenticateMessage>>(pendingMessagesJson, typeToken)
                    return InMobileResult(true, pendingMessage)
                }
            }
        } catch (e: Exception) {
            // A deserialization failure is only logged, and control falls through to the generic
            // error below.
            Bio.e("getPendingMessagesFromServer", e)
        }

        // This is reached when the decoded map is null, has no "messages" key, or its
        // deserialization threw.
        return InMobileResult.errorResult("ERROR_DECRYPTING_OBJECT", "3182", "Failed to handle pending messages payload")
    }

    /**
     * Returns the current state of root detection maintained by the SDK.
     */
    override suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog> {
        // The flag is passed straight through to the core API.
        return MMECore.getInstance().api.getRootDetectionState(detectHiddenBinaries)
    }

    /**
     * Receives a byte array representing an `INAuthenticateMessage` and hands it to the core API for decoding and handling.
     */
    override suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Map<String, Any>> {
        // sendAndHandleRegistration also reaches this method, through mmeController.
        return MMECore.getInstance().api.handlePayload(opaqueObject)
    }

    /**
     * Initializes the SDK, then registers the device with the server, upgrades an existing registration
     * after changed init parameters or SDK version, or builds the response locally when already registered.
     */
    override suspend fun initiate(accountGuid: String, serverKeysMessage: ByteArray, applicationId: String, advertisingId: String, customMap: Map<String, String>, serverUrl: String, deviceToken: String?): InMobileResult<Map<String, Any>> {

        // Two failure messages, compared by localizedMessage, count as a request to re-register:
        // "INIT_PARAMETER_CHANGED_ERROR" and "SDK_VERSION_CHANGED". Any other failed
        // initialization ends the call.
        val initResult = MMECore.getInstance().api.initialize(accountGuid = accountGuid, serverKeysMessage = serverKeysMessage, applicationId = applicationId, advertisingId = advertisingId, checkInitParams = true)
        var isReInit = false
        if (!initResult.isSuccess) {
            val errorMessage = initResult.error?.localizedMessage
            if (errorMessage == "INIT_PARAMETER_CHANGED_ERROR" || errorMessage == "SDK_VERSION_CHANGED") {
                isReInit = true
            } else {
                return InMobileResult(error = initResult.error)
            }
        }

        // During a re-init, a failed registration check is tolerated, because the upgrade path
        // does not depend on its answer.
        val registeredResult = MMECore.getInstance().api.isRegistered()
        if (!registeredResult.isSuccess && !isReInit) {
            return InMobileResult(error = registeredResult.error)
        }
        val isRegistered = registeredResult.result
        // If the device is registered and its parameters are unchanged, nothing is sent and the
        // reply comes from the stored list versions.
        if (isRegistered == true && !isReInit) {
            return getFakeRegistrationResponse()
        }

        var payloadResult: InMobileResult<ByteArray?>? = null
        // The path is chosen as follows. A re-init upgrades. A false isRegistered builds a new
        // registration that carries the custom map, and the device token only when it is non-null.
        // A null isRegistered without re-init leaves payloadResult null.
        if (isReInit) {
            payloadResult = MMECore.getInstance().api.upgrade(accountGuid = accountGuid, serverKeysMessage = serverKeysMessage, applicationId = applicationId)
        } else if (isRegistered == false) {
            payloadResult = MMECore.getInstance().api.generateRegistration(customLog = customMap, deviceToken = deviceToken, includeDeviceToken = deviceToken != null)
        }

        // Sending and decoding are shared with the upgrade path, so registration and upgrade
        // produce replies of the same form.
        return sendAndHandleRegistration(serverUrl, payloadResult)
    }

    /**
     * Makes the list update requests to the server.
     * To update the SignList (MW Detection rules) set `"MW_SIG"` or `"malware"`.
     * To update the SignatureList  (Root detection rules) set `"ROOT_SIG"` or `"root"`.
     * To update the Log Configuration Rules, set the value using `"LOG_CONFIG"`.
     * Lists whose local version already matches the remote version are not requested again.
     */
    override suspend fun requestListUpdate(requestSelectionList: List<String>, deltaVersion: String?, serverURL: String): InMobileResult<Map<String, Any>> {
        // The filtering works on a copy, so the final reply is still built for the caller's full
        // list, including lists removed here.
        val filteredRequestSelectionList = requestSelectionList.toMutableList()
        var priorityMW = false
        if (!filteredRequestSelectionList.isNullOrEmpty()) {
            // The root list is dropped only when a remote version is known and equals the local
            // version.
            if (filteredRequestSelectionList.contains("ROOT_SIG") || filteredRequestSelectionList.contains("root")) { //root list
                val currentListVersion = MMECore.getInstance().api.getListVersion("ROOT_SIG").result as String?
                val remoteListVersion = MMECore.getInstance().api.getListVersion("REMOTE_ROOT_SIG").result as String?
                if (remoteListVersion != null) {
                    if (remoteListVersion == currentListVersion) {
                        filteredRequestSelectionList.remove("ROOT_SIG")
                    }
                }
            }

            // Unlike root and log config, there is no null check here, so two null versions count
            // as equal and the list is dropped. Example: local "5", remote "6" and a stored
            // "mwSigListVersion" entry give priorityMW = true, so only a delta is requested.
            if (filteredRequestSelectionList.contains("MW_SIG") || filteredRequestSelectionList.contains("malware")) { //malware list
                val currentListVersion = MMECore.getInstance().api.getListVersion("MW_SIG").result as String?
                val remoteListVersion = MMECore.getInstance().api.getListVersion("REMOTE_MW_SIG").result as String?
                if (remoteListVersion == currentListVersion) {
                    filteredRequestSelectionList.remove("MW_SIG")
                } else {
                    val mwDetectionPriority = MMECore.getInstance().storage.getPlainText("mwSigListVersion")
                    if (mwDetectionPriority != null) {
                        priorityMW = true
                    }
                }
            }

            // The log configuration follows the root rule: a known remote version that equals the
            // local one means no request.
            if (filteredRequestSelectionList.contains("LOG_CONFIG")) { //Log Config
                val currentListVersion = MMECore.getInstance().api.getListVersion("LOG_CONFIG").result as String?
                val remoteListVersion = MMECore.getInstance().api.getListVersion("REMOTE_LOG_CONFIG").result as String?
                if (remoteListVersion != null) {
                    if (remoteListVersion == currentListVersion) {
                        filteredRequestSelectionList.remove("LOG_CONFIG")
                    }
                }
            }
        }

        //no new lists on server
        if (filteredRequestSelectionList.isEmpty()) {
            // With nothing left to fetch, the reply is built only from stored versions.
            return getFakeListRequestResponse(requestSelectionList)
        }

        // coroutineScope waits for every async child before returning and cancels the others if
        // one throws.
        val deferredResults = ArrayList<Deferred<Map<String, Any>>>()
        return coroutineScope {
            // requests the remaining lists from the server and merges the answer into the list response
            deferredResults += async {
                val api = MMECore.getInstance().api
                // An out-of-date malware list with one stored asks for its delta only.
                val payloadResult = if (priorityMW) {
                    api.generateDeltaRequestPayload(filteredRequestSelectionList, deltaVersion)
                } else {
                    api.generateListRequestPayload(filteredRequestSelectionList, deltaVersion)
                }
                // A missing payload, network result or decoded map becomes an empty map instead of
                // an error, so the call still succeeds and reports only stored versions.
                val payload = payloadResult.result ?: return@async emptyMap<String, Any>()
                val responseResult = MMECore.getInstance().network.sendBytes(serverURL, payload)
                val response = responseResult.result ?: return@async emptyMap<String, Any>()
                MMECore.getInstance().api.handlePayload((response as NetworkResponse).data).result ?: emptyMap()
            }
            val serverResponse = mutableMapOf<String, Any>()
            // Maps from the deferred jobs are merged in order; a later map overwrites keys from an
            // earlier one.
            deferredResults.awaitAll().forEach { serverResponse.putAll(it) }
            // Stored versions are merged over the server's answer, so the three version keys
            // always reflect local storage.
            getFakeListRequestResponse(requestSelectionList, serverResponse)
        }
    }


    /**
     * Returns the current version of the specified list.
     */
    override suspend fun requestListVersion(signatureFile: String): InMobileResult<String> {
        // The version is returned as the core API reports it; no network request is made.
        return MMECore.getInstance().api.getListVersion(signatureFile)
    }


    /**
     * Send a custom log message to the server.
     * `customLogMap` is an arbitrary string-to-string map of custom parameter names and values.
     */
    override suspend fun sendCustomLog(customLogMap: Map<String, String>, transactionId: String?, serverURL: String, disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>): InMobileResult<Map<String, Any>> {
        // With an empty selection, sendLogs skips the snapshot check and sends only the custom
        // map, with the message digest turned off.
        return sendLogs(logSelectionList = emptyList(), customMap = customLogMap, transactionId = transactionId, serverURL = serverURL, disclosureMap = disclosureMap)
    }

    /**
     * Generates the customer response payload for the original `InAuthenticateMessage` received from the server,
     * sends it to the server and decodes the server's answer.
     */
    override suspend fun sendCustomerResponse(
        response: String,
        inAuthenticateMessage: InAuthenticateMessage,
        serverURL: String,
        customMap: Map<String, String>,
        eventId: String?,
        priority: String?
    ): InMobileResult<Map<String, Any>> {

        // The event id and priority are passed to payload generation as they are, including nulls.
        val payloadResult = MMECore.getInstance().api.generateCustomerResponsePayload(inAuthenticateMessage = inAuthenticateMessage, response = response, eventId = eventId, priority = priority)
        if (!payloadResult.isSuccess) {
            return InMobileResult(error = payloadResult.error)
        }

        // The reply is decoded as plain JSON text with the serializer, not through
        // api.handlePayload; String(bytes) uses the platform default charset, which is UTF-8 on
        // Android.
        try {
            val payloadCustomerResult = MMECore.getInstance().network.sendBytes(serverURL, payloadResult.result!!)
            if (payloadCustomerResult.isSuccess) {
                val responseString = String((payloadCustomerResult.result!! as NetworkResponse).data)
                val typeToken = object : TypeToken<Map<String, Any>>() {}.type
                val decodedObjectResult = MMECore.getInstance().serializer.deserialize<Map<String, Any>>(responseString, typeToken)
                return InMobileResult(true, decodedObjectResult)
            } else {
                return InMobileResult(false, null, payloadCustomerResult.error)
            }
        } catch (e: Exception) {
            // Any exception here, including from the non-null assertion or the cast, becomes error
            // "3117".
            Bio.e("sendCustomerResponse", e)
            return InMobileResult.errorResult("ERROR_DECRYPTING_OBJECT", "3117", "Failed to send payload")
        }

    }


    /**
     * Collects the snapshots of the selected logs, sends the log payload to the server and handles the server's response.
     */
    override suspend fun sendLogs(logSelectionList: List<String>, customMap: Map<String, String>, transactionId: String?, serverURL: String, disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>): InMobileResult<Map<String, Any>> {
        val snaps = mutableListOf<Snapshots>()
        // Names that snapshots cannot map are skipped without an error.
        logSelectionList.forEach { item ->
            MMECore.getInstance().snapshots.snapshotFromClientName(item)?.run {
                snaps += this
            }
        }

        // "android_message_digest" is carried by a flag rather than a snapshot, so a selection
        // holding only it is still valid.
        val hasMessageDigest = logSelectionList.contains("android_message_digest")
        // Example: ["unknown"] gives error "1166"; an empty list goes ahead with the custom data
        // only; ["android_message_digest"] goes ahead with the digest flag set.
        if (!hasMessageDigest && snaps.isEmpty() && logSelectionList.isNotEmpty()) {
            return InMobileResult.errorResult("THE SELECTED LOGS ARE NOT IN THE SERVER LOG CONFIGURATION", "1166", "Selected logs are not in the server log config: $logSelectionList")
        }

        //a random transaction id is used when none is given
        val realTransactionId = if (transactionId.isNullOrEmpty()) {
            UUID.randomUUID().toString()
        } else {
            transactionId
        }
        // The disclosure map and the resolved transaction id go into the payload, so the id the
        // caller gets back is the one that was sent.
        val payloadResult = MMECore.getInstance().api.generateLogPayload(clientLogConfig = snaps, includeAndroidMessageDigest = hasMessageDigest, customLog = customMap, transactionId = realTransactionId, disclosureMap = disclosureMap)

        if (!payloadResult.isSuccess) {
            return InMobileResult(error = payloadResult.error)
        }
        val responseResult = MMECore.getInstance().network.sendBytes(serverURL, payloadResult.result!!)
        if (responseResult.isSuccess) {
            //decode the response from the server
            val serverPayloadResult = MMECore.getInstance().api.handlePayload((responseResult.result!! as NetworkResponse).data)
            return if (serverPayloadResult.isSuccess) {
                // On success the caller gets only the transaction id, generated or given, and not
                // the decoded server map.
                InMobileResult(true, mapOf("transactionId" to realTransactionId))
            } else {
                InMobileResult(error = serverPayloadResult.error)
            }
        } else {
            return InMobileResult(false, null, responseResult.error)
        }


    }

    /**
     * Generates the unregistration payload and sends it to the server.
     */
    override suspend fun unregister(serverUrl: String): InMobileResult<Map<String, Any>> {
        val payloadResult = MMECore.getInstance().api.generateUnRegistration()
        if (!payloadResult.isSuccess) {
            return InMobileResult(error = payloadResult.error)
        }

        // A successful result with neither payload nor error means there is nothing to send; it is
        // reported as success without contacting the server.
        if (payloadResult.result == null && payloadResult.error == null) {
            return InMobileResult(true, emptyMap())
        }

        // The server's reply body is not decoded; only the success of the send decides the result.
        val responseResult = MMECore.getInstance().network.sendBytes(serverUrl, payloadResult.result!!)

        return if (responseResult.isSuccess) {
            InMobileResult(true, emptyMap())
        } else {
            InMobileResult(false, null, responseResult.error)
        }

    }

    /**
     * Sends a custom `deviceToken` to the server.
     */
    override suspend fun updateDeviceToken(deviceToken: String, serverURL: String): InMobileResult<Map<String, Any>> {
        val payloadResult = MMECore.getInstance().api.generateUpdateDeviceTokenPayload(deviceToken)
        if (!payloadResult.isSuccess) {
            return InMobileResult(error = payloadResult.error)
        }

        // As with unregister, the reply body is ignored, and success returns an empty map.
        val responseResult = MMECore.getInstance().network.sendBytes(serverURL, payloadResult.result!!)
        return if (responseResult.isSuccess) {
            InMobileResult(true, emptyMap())
        } else {
            InMobileResult(false, null, responseResult.error)
        }

    }

    override suspend fun whiteBoxCreateItem(filename: String, data: ByteArray, policies: Array<WhiteboxPolicy>): InMobileResult<String> {
        return MMECore.getInstance().api.whiteBoxCreateItem(filename, data, policies)
    }

    override suspend fun whiteBoxReadItem(filename: String, policies: Array<WhiteboxPolicy>): InMobileResult<ByteArray> {
        // The core API's result is cast without any runtime check of its type parameter, because
        // generics are erased.
        @Suppress("UNCHECKED_CAST")
        return MMECore.getInstance().api.whiteBoxReadItem(filename, policies) as InMobileResult<ByteArray>
    }

    override suspend fun whiteBoxDestroyItem(filename: String, policies: Array<WhiteboxPolicy>): InMobileResult<String> {
        return MMECore.getInstance().api.whiteBoxDestroyItem(filename, policies)
    }

    override suspend fun whiteBoxUpdateItem(filename: String, data: ByteArray, policies: Array<WhiteboxPolicy>): InMobileResult<String> {
        return MMECore.getInstance().api.whiteBoxUpdateItem(filename, data, policies)
    }


}
