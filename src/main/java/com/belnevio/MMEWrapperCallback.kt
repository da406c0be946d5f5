package com.belnevio

/** The answer of an [MMEWrapper] call: whether it succeeded, the engine's result map, its error. */
fun interface MMEWrapperCallback {
    fun onComplete(success: Boolean, result: Map<String, *>?, error: InMobileException?)
}
