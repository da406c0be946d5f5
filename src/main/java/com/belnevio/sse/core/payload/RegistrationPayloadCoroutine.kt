package com.belnevio.sse.core.payload

import android.content.pm.PackageManager

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.api.Entitlements
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.IApplicationObject
import com.belnevio.sse.models.NameValuePair
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.appobjectdata.CustomLogAppObjData
import com.belnevio.sse.models.appobjectdata.InAuthenticateAppObjData
import com.belnevio.sse.models.appobjectdata.RegistrationAppObjData
import com.belnevio.sse.models.appobjects.ApplicationObject
import com.belnevio.sse.models.appobjects.CustomApplicationObject

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Builds the registration payload.
 *
 * The values read from [core] are fetched concurrently while the device identifiers and the
 * RSA public key are collected.
 */
@Throws(java.lang.Exception::class)
internal suspend fun CoroutineScope.RegistrationPayloadCoroutine(
    payloadParams: Map<String, String>?,
    deviceTokenName: String?,
    core: IMMECore,
    impl: OpaqueObjectImpl
): InMobileResult<Payload> {
    val payloadElements = ArrayList<IApplicationObject>()


    /**
     * Kick off the asynchronous lookups on the core.
     */
    val appIdDeferred = async {
        core.storage.getPlainText("K9M4b(q")
    }

    val anomalyIdDeferred = async {
        with(MacAddressFetcher(core)) { fetch() }
    }

    val iaIdDeferred = async {
        core.ids[IDs.Gsf].idFromCacheOrNull()
    }

    /**
     * Collect the cached device identifiers; only the resilient ID is always present.
     */
    val ids = MMECore.getInstance().ids

    // Identifiers missing from the cache become nulls that filterNotNull drops, so only
    // resilientID is always sent.
    val urlParams = listOf(
        ids[IDs.Android].idFromCacheOrNull()?.let { NameValuePair("androidID", it) },
        ids[IDs.Gsf].idFromCacheOrNull()?.let { NameValuePair("ia_id_3", it) },
        ids[IDs.Hardware].idFromCacheOrNull()?.let { NameValuePair("hardwareID", it) },
        ids[IDs.Advertising].idFromCacheOrNull()?.let { NameValuePair("ia_id_2", it) },
        ids[IDs.Anomaly].idFromCacheOrNull()?.let { NameValuePair("anomaly_id_1", it) },
        NameValuePair("resilientID", ids[IDs.Resilient].idFromCache())
    )

    // Public Key
    val publicKey = MMECore.getInstance().crypto.generateRsaKeyPair("SDK_RSA_KEYS").publicKey.encoded.base64Encode()

    // The three lookups are awaited only after the identifiers and key pair are gathered, so they
    // can run alongside that work.
    val appId = appIdDeferred.await()
    val anomalyId = anomalyIdDeferred.await()
    val iaId = iaIdDeferred.await()


    /**
     * Create the registration request app object using the awaited values from above.
     */
    val registrationData = RegistrationAppObjData(
        publicSigningKey = publicKey,
        publicEncryptionKey = publicKey,
        accountGUID = appId,
        broadcastSupported = true,
        supportsRegResponse = true,
        p2pAddress = anomalyId,
        iaId3 = iaId,
        requireSiglist = true,
        pid = urlParams.filterNotNull().toTypedArray()
    )

    val registrationRequest = ApplicationObject("registration_request", registrationData)


    /**
     * Create the custom event carrying the caller's parameters and a timestamp.
     */
    val calendar = Calendar.getInstance()
    // The zone suffix is formatted once and spliced into the pattern as quoted literal text, so it
    // is copied into the output unchanged.
    val ts = SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss'" + SimpleDateFormat("Z", Locale.ENGLISH)
        .format(calendar.time) + "'", Locale.ENGLISH
    )
      .format(calendar.time)

    // The custom event is added only when payloadParams is non-null, and it goes ahead of the
    // registration request.
    payloadParams?.let { params ->
        val analyticData = CustomLogAppObjData(
          occurredAt = ts,
          vars = params
        )
        payloadElements.add(CustomApplicationObject("custom_event", analyticData))
    }

    // The registration request is always included, and it comes before any inauthenticate
    // enrollment.
    payloadElements.add(registrationRequest)

    //Add the InAuthenticate Enrollment app obj based on entitlements
    if (MMECore.getInstance().api.hasEntitlement(Entitlements.INAUTHENTICATE)) {
        // A null deviceTokenName falls back to "deviceToken".
        val tokenName = if (deviceTokenName == null) "deviceToken" else deviceTokenName

        val inauthenticateData = InAuthenticateAppObjData(deviceToken = tokenName)

        val inauthenticateEnrollment = ApplicationObject("inauthenticate_enrollment", inauthenticateData)
        payloadElements.add(inauthenticateEnrollment)
    }

    /**
     * Build the payload data structure, then return the body data to the invoking method.
     */
    var result: InMobileResult<Payload>? = null
    try {
        result = impl.sendPayload(objs = payloadElements)
    } catch (e: PackageManager.NameNotFoundException) {
        // passed on to the caller
        throw e
    } catch (e: Exception) {
        // Other exceptions are passed to bio() and also leave result null.
        e.bio()
    }
    // If encryptPayload threw, result is still null here, so this line throws NullPointerException
    // instead of returning, after the generic catch ran.
    return result!!
}
