package com.belnevio.sse.models

/** What emulator detection found: a score and, when recognised, the emulator's type. */
class EmulatorData {
    enum class EmulatorType {
        ANDROID_STUDIO, BLUE_STACKS, GENYMOTION, NOX_PLAYER
    }

    var emulatorScore: Int = 0
    var emulatorType: EmulatorType? = null

    val emulatorName: String?
        get() = emulatorType?.name
}
