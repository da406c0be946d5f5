/*
 * Translates between SDK types and the plain strings and maps passed across the bridge. Outgoing
 * values are formatted: a file becomes a map with fixed keys and its hash hex-encoded as the id,
 * and enum states become short names. Incoming strings are parsed back to enums, and each parser
 * returns null for any name it does not know. The functions keep no state and can be called in any
 * order.
 */
package app.sdk.bridge

import java.util.Locale
import sdk.core.ContactChannel
import sdk.core.FileInfo
import sdk.core.FileStatus
import sdk.core.NfcState
import sdk.core.ProximityTransport
import sdk.core.PushProvider

/**
 * ToHex helper function for corresponding fileId and filehash
 */
internal fun ByteArray?.toHex(): String {
    // Each byte adds exactly two uppercase hex digits, negative bytes included, so [0x0A, -1]
    // gives "0AFF". A null array gives the same result as an empty one.
    var sString = ""
    if (this == null) {
        return sString;
    }
    this.forEach {
        val hex = "%02X".format(it)
        sString += hex
    }
    return sString
}

internal object Converters {
/**
 * Only metadata entries of type STRING are copied, each under its own key with the value fileInfo
 * resolves for it. A null list gives an empty metadata map, and a repeated key keeps its last
 * value.
 */
fun fileToMap(fileInfo: FileInfo, metaDataList: List<MetadataInfo>?): Map<String, Any?> {
    val metadata: MutableMap<String, Any?> = HashMap()
    metaDataList?.forEach {
        if (it.type == MetadataType.STRING) {
            metadata[it.key] = fileInfo.resolve(it.key)
        }
    }

    return mapOf(
        "fileId" to fileInfo.hash.toHex(),
        "fileState" to fileStateName(fileInfo.status),
        "displayName" to fileInfo.fileName,
        "description" to fileInfo.description,
        "metadata" to metadata
    )
}

/**
 * File state helper function for corresponding state and fileState
 */

fun fileStateName(fileState: FileStatus): String {
    // Uppercases, then joins space-separated words with underscores, e.g. "Deploy In Progress"
    // gives "DEPLOY_IN_PROGRESS"; casing does not depend on the device locale.
    return fileState.toString().uppercase(Locale.ROOT).split(" ").joinToString("_")
}



/**
 * As a when expression over an enum, this must name every NfcState constant to compile.
 */
fun readerStateName(state: NfcState): String {
    return when (state) {
        NfcState.ACTIVATED -> "activated"
        NfcState.DEACTIVATED -> "deactivated"
        NfcState.NOT_HARDWARE_ENABLED -> "notHardwareEnabled"
        NfcState.HARDWARE_ENABLED -> "hardwareEnabled"
        NfcState.NOT_SUPPORTED -> "notSupported"
        NfcState.UNKNOWN -> "unknown"
    }
}

fun interfaceName(interfaceMode: ProximityTransport): String {
    return when (interfaceMode) {
        ProximityTransport.BLE -> "ble"
        ProximityTransport.NFC_HCE -> "nfc"
    }
}

// Only the part after the last dot is matched, so qualified enum names are accepted as well
fun parseProvider(string: String): PushProvider? {
    val components = string.split(".")
    val value = components.last()
    return when (value) {
        "fcm" -> PushProvider.FCM
        else -> null
    }
}

/**
 * Matching is case-sensitive and expects camelCase names, so "state.deployInProgress" gives
 * DEPLOY_IN_PROGRESS, while the "DEPLOY_IN_PROGRESS" form that fileStateName produces gives null.
 */
fun parseFileState(string: String): FileStatus? {
    val components = string.split(".")
    val value = components.last()
    return when (value) {
        "available" -> FileStatus.AVAILABLE
        "rejected" -> FileStatus.REJECTED
        "deployInProgress" -> FileStatus.DEPLOY_IN_PROGRESS
        "removeInProgress" -> FileStatus.REMOVE_IN_PROGRESS
        "requestAdd" -> FileStatus.REQUEST_ADD
        "deployed" -> FileStatus.DEPLOYED
        "removed" -> FileStatus.REMOVED
        "requestRemove" -> FileStatus.REQUEST_REMOVE
        else -> null
    }
}

fun parseChannel(string: String): ContactChannel? {
    val components = string.split(".")
    val value = components.last()
    return when (value) {
        "sms" -> ContactChannel.SMS
        "email" -> ContactChannel.EMAIL
        "none" -> ContactChannel.NONE
        else -> null
    }
}

/**
 * Reverses interfaceName: "ble" and "nfc" map back to the two transports.
 */
fun parseInterface(string: String): ProximityTransport? {
    val components = string.split(".")
    val value = components.last()
    return when (value) {
        "ble" -> ProximityTransport.BLE
        "nfc" -> ProximityTransport.NFC_HCE
        else -> null
    }
}
}
