package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.models.Payload
import kotlinx.coroutines.CoroutineScope

internal class DisabledLogsLambda(
    private val list: List<String>,
    private val impl: ApiCoreImpl,
    private val requestId: String
) :
    suspend (CoroutineScope) -> InMobileResult<ByteArray> {
    override suspend fun invoke(scope: CoroutineScope): InMobileResult<ByteArray> {
        // Work on a copy so removals never change the caller's list.
        val adjustedList = list.toMutableList()
        MMECore.instance.let {
            val disabledLogs = it.storage.getString(ColorBoxes.COLORBOX_GREY, "disabledLogs")
            // With no stored disabled list, every requested signal is kept.
            disabledLogs?.let {
                val interfaceType = StringListTypeToken().type
                val disabled = MMECore.instance.serializer.deserialize<List<String>>(disabledLogs, interfaceType)

                // Drop the signals whose logs have been disabled
                if (disabled.contains("root_check_logs")) {
                    // remove drops only the first match, so a duplicated "ROOT_SIG" entry would
                    // remain.
                    adjustedList.remove("ROOT_SIG")
                }

                if (disabled.contains("malware_info_logs")) {
                    adjustedList.remove("MW_SIG")
                }
            }
        }

        val payloadtyr = impl.opaqueObjectCore.generateListRequestPayload(adjustedList, requestId)

        // On failure the error is passed on and no payload is built.
        if (!payloadtyr.isSuccess) {
            return InMobileResult(error = payloadtyr.error)
        }

        return MMECore.instance.let {
            val payload = it.serializer.serialize(payloadtyr.result, Payload::class.java)
            InMobileResult(true, payload.toByteArray())
        }
    }
}
