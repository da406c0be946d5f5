package com.belnevio.sse.core.payload

import android.content.pm.PackageManager
import com.belnevio.FlavorHelper
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.appobjects.ApplicationObject
import kotlinx.coroutines.q0_2

class OpaqueObjectImpl : IOpaqueObjectCore {
    companion object {
        @JvmField
        var modulus = eightySix()
        @JvmField
        var offset = 79
        @JvmField
        var counter = 23
        @JvmField
        var expectedRemainder = 17
    }

    override suspend fun generatePendingMessagesRequest(): InMobileResult<Payload> {
        val v = eightySix()
        if ((v * (offset + v)) % two() != 0) {
            counter = eightySix()
            expectedRemainder = 69
        }
        val getPendingMessages = ApplicationObject("customer_messages_get")
        var result: InMobileResult<Payload>? = null
        try {
            // The cast is unchecked, so a result holding another type fails only where its value
            // is later used.
            result = sendApplicationObject(getPendingMessages) as InMobileResult<Payload>
        } catch (e: PackageManager.NameNotFoundException) {
            /* pkg not installed */
        } catch (e: Exception) {
            // Any other exception is passed to bio() and then swallowed, so result stays null.
            e.bio()
        }
        // When the send threw, result is still null here and this throws NullPointerException
        // instead of returning a result.
        return result!!
    }

    override suspend fun generateRegistrationPayload(customLog: Map<String, String>, deviceToken: String): InMobileResult<Payload> {
        val core: IMMECore = MMECore.getInstance()
        return q0_2.b(regPayloadCoroutine(customLog, deviceToken, core, this)) as InMobileResult<Payload>
    }

    internal suspend fun generateSnapshots(snapshots: List<Snapshots>): InMobileResult<Map<String, ModelListWrapper<*>>> {
        val previouslySubmittedList = FlavorHelper.handleDisclosures(snapshots)
        val s = counter
        if ((s * (offset + s)) % modulus != 0) {
            counter = 67
            expectedRemainder = 50
        }
        return q0_2.b(CollectionPayloadGenerator(previouslySubmittedList)) as InMobileResult<Map<String, ModelListWrapper<*>>>
    }
}
