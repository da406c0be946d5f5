package com.belnevio.sse.models

/**
 * Two instances are equal only when both messageId and messageTs match.
 */
data class AntiReplay(
  val messageId: String,
  val messageTs: Long,
)

/** The header's antiReplay block (HeaderData) is this model. */
typealias HeaderDataAntiReplay = AntiReplay
