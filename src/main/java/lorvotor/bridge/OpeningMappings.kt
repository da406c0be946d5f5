/*
 * Converts between plain maps and strings and the SDK's key and opening types. parseInitOptions
 * builds AndroidInitOptions from a map, using triggerFromName for each opening type name. keyToMap
 * and resultToMap flatten SDK objects into maps, with statusToString naming the status. Name
 * lookups match only the text after the last dot and give null for unknown names.
 */
package lorvotor.bridge

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.SeamlessOpeningTrigger
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.assaabloy.mobilekeys.api.ble.TwistAndGoOpeningTrigger

fun parseInitOptions(json: Map<String, Any?>, context: Context): AndroidInitOptions
{
  // The unchecked cast throws if openingTypes is absent or not a list; elements are only checked
  // as Strings when each is passed on below.
  val legacyOpeningTriggers = json["openingTypes"] as List<String>
  val openingTriggers = ArrayList<OpeningTrigger>()

  for(opening in legacyOpeningTriggers) {
    val param = triggerFromName(opening, context)
    // Unknown names are dropped silently, so ["seamless", "foo"] yields one trigger and an
    // all-unknown list yields an empty one.
    if (param != null) {
      openingTriggers.add(param)
    }
  }

  // Each field is cast with as String, so a missing or null entry throws rather than getting a
  // default.
  return AndroidInitOptions(
    json["notificationChannel"] as String,
    json["notificationChannelDescription"] as String,
    json["notificationIcon"] as String,
    json["notificationTitle"] as String,
    json["notificationText"] as String,
    openingTriggers
  )
}

fun statusToString(status: OpeningStatus): String
{
  return when(status) {
    OpeningStatus.SUCCESS -> "success"
    OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED -> "bluetoothCommunicationFailed"
    OpeningStatus.TIMED_OUT -> "timedOut"
    OpeningStatus.OUT_OF_RANGE -> "outOfRange"
    OpeningStatus.BUSY -> "busy"
    OpeningStatus.MOTION_NOT_SUPPORTED -> "motionNotSupported"
    OpeningStatus.TAP_NOT_SUPPORTED -> "tapNotSupported"
    OpeningStatus.REJECTED -> "rejected"
    OpeningStatus.READER_ANTI_PASSBACK -> "readerAntiPassback"
    OpeningStatus.READER_FAILURE -> "readerFailure"
  }
}

fun keyToMap(key: MobileKey): Map<String, Any?> {
  // Dates go out as milliseconds via timeInMillis, and the identifier as its value() rather than
  // the object.
  return mapOf(
    "beginDate" to key.beginDate.timeInMillis,
    "endDate" to key.endDate.timeInMillis,
    "keyId" to key.identifier.value(),
    "externalId" to key.externalId,
    "label" to key.label,
    "configUrl" to key.configurationURL,
    "readBackUrl" to key.readbackURL,
    "issuer" to key.issuer,
    "keyType" to key.type,
    "cardNumber" to key.cardNumber
  )
}

fun resultToMap(result: OpeningResult): Map<String, Any?>
{
  return mapOf(
    "statusPayload" to result.statusPayload,
    "status" to statusToString(result.openingStatus)
  )
}

fun triggerFromName(name: String, context: Context): OpeningTrigger?
{
  // Only the text after the last dot counts, so "OpeningType.proximity" and "proximity" both give
  // a TapOpeningTrigger; a name with no dot is used whole.
  return when (name.split(".").last()) {
    "seamless" -> SeamlessOpeningTrigger()
    "proximity" -> TapOpeningTrigger(context)
    "motion" -> TwistAndGoOpeningTrigger(context)
    else -> null
  }
}

fun scanModeFromName(name: String): ScanMode?
{
  // Same suffix rule as triggerFromName; any other name gives null.
  return when (name.split(".").last()) {
    "optimizePowerConsumption" -> ScanMode.OPTIMIZE_POWER_CONSUMPTION
    "optimizePerformance" -> ScanMode.OPTIMIZE_PERFORMANCE
    else -> null
  }
}
