package com.belnevio.sse.core.payload

import android.content.pm.PackageManager
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.appobjectdata.DeltaAppObjData
import com.belnevio.sse.models.appobjectdata.InAuthenticateAppObjData
import com.belnevio.sse.models.appobjectdata.SigFileAppObjData
import com.belnevio.sse.models.appobjects.ApplicationObject

// This file is an excerpt of the OpaqueObjectImpl class. It holds the builders for the customer response,
// delta request and list request payloads.
// Members used here that other parts declare:
// sendPayload(obj, objs, ...), which builds the payload from a single application object or from a list of them.
internal class OpaqueObjectImpl : IOpaqueObjectCore {

    override suspend fun generateCustomerResponsePayload(
        confirmationId: String?,
        response: String?,
        eventId: String?,
        priority: String?,
    ): InMobileResult<Payload> {
        val inAuthenticateData =
            InAuthenticateAppObjData(
                confirmationId = confirmationId,
                customerResponse = response,
                priority = priority,
                messageExS1Id = eventId
            )
        val acknowledgeMessage =
            ApplicationObject("acknowledge_inauthenticate_message", inAuthenticateData)
        var result: InMobileResult<Payload>? = null
        // Any exception from sendPayload is caught and leaves result null; NameNotFoundException
        // is swallowed without calling e.bio().
        try {
            result = sendPayload(obj = acknowledgeMessage)
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.bio()
        }
        return result!!
    }

    override suspend fun generateDeltaRequestPayload(
        requestList: List<String>,
        fromVersion: String?,
        toVersion: String?,
    ): InMobileResult<Payload> {
        // An empty requestList still reaches sendPayload, with an empty object list.
        val objs = mutableListOf<ApplicationObject>()
        for (i in requestList) {
            // Unlike the list request, unknown types are not dropped but sent with an empty
            // collection name, and "MW_SIG"/"malware" become "MalwareSigfile" here rather than
            // "malware".
            val collection = when (i) {
                "MW_SIG", "malware" -> "MalwareSigfile"
                "ROOT_SIG", "root" -> "root"
                "LOG_CONFIG" -> "log_config"
                else -> ""
            }
            val appObj =
                ApplicationObject("request_delta", DeltaAppObjData(collection, fromVersion, toVersion))
            objs.add(appObj)
        }
        return sendPayload(objs = objs)
    }

    override suspend fun generateListRequestPayload(
        requestList: List<String>,
        version: String?,
    ): InMobileResult<Payload> {
        // Unknown request types map to null and are dropped
        val collectionList = requestList.map {
            when (it) {
                "MW_SIG" -> "malware"
                "root" -> "root"
                "ROOT_SIG" -> "root"
                "LOG_CONFIG" -> "log_config"
                "malware" -> "malware"
                else -> null
            }
        }.filterNotNull()
        val objs = mutableListOf<ApplicationObject>()
        for (item in collectionList) {
            // The version is sent only when the caller passed exactly one request type, and this
            // counts the unfiltered list, so ["MW_SIG", "x"] yields one "malware" object with a
            // null version.
            val appObj =
                ApplicationObject("request", SigFileAppObjData(item, if (requestList.size == 1) version else null))
            objs.add(appObj)
        }
        return sendPayload(objs = objs)
    }
}
