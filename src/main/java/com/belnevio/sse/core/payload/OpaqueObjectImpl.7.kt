package com.belnevio.sse.core.payload

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.ids.IDs
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.appobjectdata.CustomLogAppObjData
import com.belnevio.sse.models.appobjects.ApplicationObject
import com.belnevio.sse.models.appobjects.CustomApplicationObject
import com.belnevio.sse.models.appobjects.LogsApplicationObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.q0_2

internal class OpaqueObjectImpl(
  private val connection: IWebServiceConnectionCore,
  private val core: MMECore,
  private val platformCore: PlatformCore,
  private val opaqueJwtHandler: IJwtHandlerProtocol
) : IOpaqueObjectCore {


  override suspend fun generateLogPayload(
    snapshots: List<Snapshots>,
    includeAndroidMessageDigest: Boolean,
    customLog: Map<String, String>?,
    transactionId: String?,
    instructionSetImpact: DisabledLogs?
  ): InMobileResult<Payload> {
    // Filled in by the block below when the android message digest is requested
    var adMessageDigest: Deferred<InMobileResult<ApplicationObject>>? = null
    // Taken before the digest request and snapshot generation, so the duration below covers both.
    val adMessageStartTime = System.currentTimeMillis()
    if (includeAndroidMessageDigest) {
      q0_2.b {
        adMessageDigest = it
        notifyIMMECallback(
          InMobileEvent.AndroidMessageDigest,
          null
        )
      }
    }
    val snapShotResult = generateSnapshots(snapshots)

    val calendar = Calendar.getInstance()
    // The zone text is embedded as a quoted literal, so the second formatter prints it unchanged
    // after the seconds.
    val serverDate = "yyyy-MM-dd'T'HH:mm:ss'${
      SimpleDateFormat(
        "Z",
        Locale.ENGLISH
      ).format(calendar.timeZone.rawOffset)
    }'"
    val sdf = SimpleDateFormat(serverDate, Locale.ENGLISH)
    val time = sdf.format(calendar.time)
    // Elapsed seconds as a float, e.g. 2500 ms gives 2.5.
    val duration =
      ((System.currentTimeMillis() - adMessageStartTime) / 1000.0f)

    val applicationObjects = mutableListOf<ApplicationObject>()
    if (customLog != null) {
      val customEventData = CustomLogAppObjData(timestamp = time, data = customLog)
      applicationObjects.add(
        CustomApplicationObject(
          "custom_event",
          customEventData
        )
      )
    }
    // Throws if snapshot generation produced no result.
    val logsAobj = LogsApplicationObject(
      logs = snapShotResult.result!!,
      transactionId = transactionId,
      timestamp = time,
      gsfId = MMECore.instance.ids.get(IDs.Gsf).idFromCacheOrNull(),
      duration = duration
    )
    applicationObjects.add(logsAobj)
    val logNames = snapshots.map { it.clientLogName }.toMutableList()
    // Without the digest nothing is awaited and the digest name is not listed.
    if (!includeAndroidMessageDigest) {
      return generateLogPayload(
        applicationObjects = applicationObjects,
        transactionId = transactionId,
        instructionSetImpact = instructionSetImpact,
        logNames = logNames
      )
    }
    logNames.add("android_message_digest")
    // Relies on the block above having assigned the deferred; suspends until the digest is ready.
    val androidDigest = adMessageDigest!!.await()
    // A failed digest fails the whole payload, and the collected snapshots are discarded.
    if (!androidDigest.isSuccess) return InMobileResult(false, error = androidDigest.error)
    applicationObjects.add(androidDigest.result!!)
    return generateLogPayload(
      applicationObjects = applicationObjects,
      transactionId = transactionId,
      instructionSetImpact = instructionSetImpact,
      logNames = logNames
    )
  }

}
