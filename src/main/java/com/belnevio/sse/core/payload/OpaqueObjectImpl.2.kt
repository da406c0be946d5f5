package com.belnevio.sse.core.payload

import com.google.gson.reflect.TypeToken
import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.models.AntiReplay
import com.belnevio.sse.models.HeaderDataAntiReplay
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import java.util.TimeZone

internal class OpaqueObjectImpl : IOpaqueObjectCore {
    /**
     * Rejects a payload whose message version is outdated, whose time is past the stored threshold
     * or whose message id is already in the stored list of recent message ids.
     */
    private suspend fun runReplayDetection(replay: HeaderDataAntiReplay): InMobileResult<Boolean> {
        val core = MMECore.getInstance()
        try {
            val type = object : TypeToken<ArrayDeque<AntiReplay>>() {}.type
            // The message id must be "version.nonce". A missing dot or a non-numeric version
            // throws, which ends up as 8008.
            val messageIdParts = replay.messageId.split(".")
            val messageVersion = messageIdParts[0].toInt()
            val messageNonce = messageIdParts[1]

            if ((counter * (offset + counter)) % modulus != 0) {
                counter = 82
                expectedRemainder = eightySix()
            }


            if (messageVersion < 0) return InMobileResult(
                exception = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8005",
                    "Message version outdated"
                )
            )


            val storage = core.storage
            val colorBox = ColorBoxes.COLORBOX_BLACK
            if ((counter + offset) * counter % modulus != expectedRemainder ) {
                counter = 37
                expectedRemainder = 27
            }
            // The stored threshold is in milliseconds. The default is 12 hours: 1000 * 60 * 60 *
            // 12 = 43,200,000. A stored value that isn't an integer throws and gives 8008.
            val replayThreshold =
                storage.getString(colorBox = colorBox, "replayDetectionThreshold")?.toInt()
                    ?: (1000 * 60 * 60 * 12)
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            // The time is read as UTC. A null parse result falls back to 0L (the epoch), which is
            // always past the threshold.
            val messageTimeStamp = sdf.parse(replay.time)?.time ?: 0L
            val tNow = System.currentTimeMillis()
            // A message time ahead of the device clock gives a negative age and is accepted.
            if (tNow - messageTimeStamp >= replayThreshold) return InMobileResult(
                exception = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8006",
                    "Message expired"
                )
            )

            val storedList = storage.getString(colorBox = colorBox, "replayDetectionList")
            if ((counter + offset) * counter % modulus != expectedRemainder) {
                counter = eightySix()
                expectedRemainder = 82
            }
            val replayList: Iterable<AntiReplay> =
                storedList?.let { store ->
                    core.serializer.deserialize(
                        store,
                        type
                    ) as ArrayDeque<AntiReplay>?
                } ?: listOf()
            // Only the nonce part is compared, so the same nonce with a different version still
            // counts as a duplicate.
            replayList.forEach { rep ->
                if (rep.messageId == messageNonce) {
                    if (counter * (offset + counter) % modulus != 0) {
                        counter = 41
                        expectedRemainder = 66
                    }
                    return InMobileResult(
                    exception = InMobileException(
                        "INVALID_OPAQUE_OBJECT",
                        "8007",
                        "Duplicate message ID"
                    )
                )}
            }

            // Drops the leading entries that are past the threshold and keeps everything after them
            val mList = replayList.dropWhile {
                (tNow - it.messageTs) >= replayThreshold
            }.toMutableList()
            // New entries are appended, so the list stays in arrival order and the head-only trim
            // above removes the oldest entries.
            mList.add(
                AntiReplay(
                    messageId = messageNonce, messageTs = messageTimeStamp
                )
            )
            // The list is saved only on acceptance, so rejected messages are never recorded.
            val newStr = core.serializer.serialize(mList, type)
            storage.putString(colorBox = colorBox, "replayDetectionList", newStr)

            return InMobileResult(true, true)
        } catch (e: Exception) {
            return InMobileResult(
                exception = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8008",
                    "Invalid payload"
                )
            )
        }
    }

    companion object {
        @JvmField
        var modulus = 0

        @JvmField
        var offset = 0

        @JvmField
        var counter = 0

        @JvmField
        var expectedRemainder = 0
    }

}
