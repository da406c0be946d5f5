package com.belnevio.sse.core.payload

import android.os.Build
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.Metadata
import com.belnevio.sse.models.MetadataWithSku
import com.belnevio.sse.models.NameValuePair
import com.belnevio.sse.utilities.ApiStats
import com.belnevio.sse.utilities.EmulatorDetection
import com.belnevio.sse.utilities.OperatingSystemInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Builds the [Metadata] of a payload.
 *
 * Emulator detection runs in the background via [async] while the stored
 * key value is read and the device ID pairs are gathered. When a stored
 * value exists, a [MetadataWithSku] carrying it is returned; otherwise a
 * plain [Metadata].
 */
internal class MetadataCollector(
    private val inputName: String?,
    private val logsConfig: DisabledLogs?,
    private val logNames: List<String>
) {

    /**
     * Launches emulator detection in [coroutineScope], awaits its result
     * and returns the assembled [Metadata].
     */
    suspend fun collect(coroutineScope: CoroutineScope): Metadata {
        // async starts emulator detection at once in the caller's scope, so it runs alongside the
        // storage read and ID gathering below. Each branch awaits the same Deferred twice; the
        // second await returns the already completed result without running detection again. If
        // detection throws, await rethrows it out of collect.
        val emulatorDeferred = coroutineScope.async {
            EmulatorDetection.getEmulatorData(MMECore.getInstance().appContext)
        }
        val mmeCore = MMECore.getInstance()

        // Blank values and the literal "null" count as missing.
        val existingStorageId: String? = mmeCore.storage.getPlainText(
            "L0D4^32",
            null
        )?.takeIf { it != "null" && it.isNotBlank() }

        // Each optional ID becomes a pair only when a cached value exists, and null otherwise. The
        // nulls stay in the list and filterNotNull removes them later, so pid keeps this order
        // minus the missing entries. For example, with only the Android and Resilient IDs cached,
        // pid is [androidID, resilientID].
        val deviceIDsPairs = MMECore.getInstance().ids.let { ids ->
            listOf(
                ids.get(IDs.Android).idFromCacheOrNull()?.let {
                    NameValuePair("androidID", it)
                },
                ids.get(IDs.Gsf).idFromCacheOrNull()?.let {
                    NameValuePair("ia_id_3", it)
                },
                ids.get(IDs.Hardware).idFromCacheOrNull()?.let {
                    NameValuePair("hardwareID", it)
                },
                ids.get(IDs.Advertising).idFromCacheOrNull()?.let {
                    NameValuePair("ia_id_2", it)
                },
                ids.get(IDs.Anomaly).idFromCacheOrNull()?.let {
                    NameValuePair("anomaly_id_1", it)
                },
                ids.get(IDs.Drm).idFromCacheOrNull()?.let {
                    // resilientID is always added, and it is read with idFromCache rather than the
                    // OrNull variant used above.
                    NameValuePair("device_id_1", it)
                },
                NameValuePair("resilientID", ids.get(IDs.Resilient).idFromCache())
            )
        }

        // SUPPORTED_ABIS exists only from API 21, and its element 0 is the device's most preferred
        // ABI. Older devices fall back to the single CPU_ABI value.
        val abis = if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_ABIS[0] else Build.CPU_ABI

        // A MetadataWithSku is chosen only when the stored value survived the filter above. Its
        // first argument is that stored value. The pid, device_info, transaction and log fields
        // match the else branch exactly, so a field added to one branch must also be added to the
        // other.
        return if (existingStorageId != null) {
            MetadataWithSku(
                existingStorageId,
                "ARXAN",
                emulatorDeferred.await().emulatorScore,
                emulatorDeferred.await().emulatorName,
                pid = deviceIDsPairs.filterNotNull().toTypedArray(),
                device_info = arrayOf(
                    NameValuePair("api_level", Build.VERSION.SDK_INT.toString()),
                    NameValuePair("manufacturer", Build.MANUFACTURER),
                    NameValuePair("os_rom", OperatingSystemInfo.customRomScan()),
                    NameValuePair("model", Build.MODEL),
                    NameValuePair("device_type", Build.ID),
                    NameValuePair("architecture", abis)
                ),
                transactionId = inputName,
                instructionSetImpact = logsConfig,
                localLogConfig = logNames,
                apiStats = ApiStats.getStoredApiStats()
            )
        } else {
            // This branch is reached when the storage read returned null, a blank string or the
            // literal "null". It builds the same payload without the stored value. customRomScan
            // and getStoredApiStats are called here too, once per collect, whichever branch runs.
            Metadata(
                "ARXAN",
                emulatorDeferred.await().emulatorScore,
                emulatorDeferred.await().emulatorName,
                pid = deviceIDsPairs.filterNotNull().toTypedArray(),
                device_info = arrayOf(
                    NameValuePair("api_level", Build.VERSION.SDK_INT.toString()),
                    NameValuePair("manufacturer", Build.MANUFACTURER),
                    NameValuePair("os_rom", OperatingSystemInfo.customRomScan()),
                    NameValuePair("model", Build.MODEL),
                    NameValuePair("device_type", Build.ID),
                    NameValuePair("architecture", abis)
                ),
                transactionId = inputName,
                instructionSetImpact = logsConfig,
                localLogConfig = logNames,
                apiStats = ApiStats.getStoredApiStats()
            )
        }
    }
}
