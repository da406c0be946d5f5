package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

/**
 * The controller's sendLogs: the logs named in [logSelectionList] (and [customMap]) collected and
 * sent to [serverUrl]; the server's answer, or the error under code 7008, goes to [callback].
 */
internal class SendLogsLambda(
    private val serverUrl: String?,
    private val callback: InMobileStringObjectMapCallback,
    private val logSelectionList: List<String?>?,
    private val customMap: Map<String, String>?,
    private val transactionId: String?,
    private val disclosureMap: Map<MMEConstants.DISCLOSURES?, Boolean?>?
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        if (serverUrl.isNullOrEmpty()) {
            callback.onComplete(null, InMobileException("MISSING PARAMETER : SERVER_URL", "2137", "ServerURL is null or empty"))
            return Unit
        }
        ApiStats.store("a_apiStatsMmeControllerSendLogs", "MMEController:sendLogs:")
        val disclosures = disclosureMap.orEmpty().entries
            .filter { it.key != null && it.value != null }
            .associate { it.key!! to it.value!! }
        val correlation = MMECore.getInstance().mmeController.sendLogs(
            logSelectionList.orEmpty().filterNotNull(), customMap ?: emptyMap(), transactionId, serverUrl, disclosures
        )
        return try {
            val error = correlation.error
            error?.prependCode("7008")
            callback.onComplete(correlation.result, error)
            Unit
        } catch (e: Exception) {
            e.bio()
            null
        }
    }
}
