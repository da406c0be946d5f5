package com.belnevio.sse.core.ids

/** The device identifiers the engine computes. */
enum class IDs {
    Android, Gsf, Hardware, Anomaly, Drm, Resilient, Advertising,
    P2PAddressFromFileLoc, P2PAddressFromIpCmd, P2PAddressFromOS, P2PAddressFromNetInterface
}
