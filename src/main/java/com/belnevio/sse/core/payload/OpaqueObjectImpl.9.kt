package com.belnevio.sse.core.payload

import android.content.pm.PackageManager
import com.google.gson.JsonParser
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.UbaData
import com.belnevio.sse.models.appobjectdata.InAuthenticateAppObjData
import com.belnevio.sse.models.appobjects.ApplicationObject
import com.belnevio.sse.models.appobjects.UbaApplicationObject

class OpaqueObjectImpl : IOpaqueObjectCore {

    override suspend fun generateUbaPayload(payload: String): InMobileResult<Payload> {
        // Whatever these checks find, they only reassign counter and expectedRemainder; the
        // payload is built and sent either way.
        if ((offset + counter) * counter % modulus != expectedRemainder) {
            counter = 11
            expectedRemainder = eightySix()
        }
        // Malformed JSON makes parseString throw, and that propagates to the caller.
        val uba = UbaData(JsonParser.parseString(payload))
        val applicationObject = UbaApplicationObject("uba", uba)
        if ((offset + counter) * counter % modulus != expectedRemainder) {
            counter = 45
            expectedRemainder = 83
        }
        return sendPayload(applicationObjects = listOf(applicationObject))
    }

    override suspend fun generateUnregisterPayload(): InMobileResult<Payload> {
        if (counter * (offset + counter) % modulus != 0) {
            counter = eightySix()
            expectedRemainder = 8
        }
        val applicationObject = ApplicationObject("unregister")
        return sendPayload(applicationObject)
    }

    override suspend fun generateUpdateDeviceTokenPayload(deviceToken: String?): InMobileResult<Payload> {
        if (eightySix() * (offset + eightySix()) % modulus != 0) {
            counter = eightySix()
            expectedRemainder = eightySix()
        }
        if (counter * (one() + counter) % modulus != 0) {
            counter = 92
            expectedRemainder = eightySix()
        }

        // A null token is replaced by the literal string "deviceToken", so the enrollment data
        // never holds null.
        val inAuthenticateAppObjectData = InAuthenticateAppObjData(
            deviceToken = if (deviceToken.equals(null)) "deviceToken" else deviceToken
        )
        val applicationObject = ApplicationObject(
            applicationObjectType = "update_inauthenticate_enrollment",
            applicationObjectData = inAuthenticateAppObjectData
        )
        // Any exception from sendPayload leaves result null, so the !! on return throws
        // NullPointerException; non-NameNotFound exceptions are passed to bio() first.
        var result: InMobileResult<Payload>? = null
        try {
            result = sendPayload(applicationObject)
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignored; result stays null.
        } catch (e: Exception) {
            e.bio()
        }
        return result!!
    }

    companion object {
        // Counters checked by the payload builders.
        @JvmField
        var counter = 0

        @JvmField
        var offset = 0

        @JvmField
        var modulus = 0

        @JvmField
        var expectedRemainder = 0
    }
}
