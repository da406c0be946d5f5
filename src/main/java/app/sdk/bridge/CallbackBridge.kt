package app.sdk.bridge

import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import sdk.core.SdkStatus

/**
 * Generic base class which can be used by the bridge to emit events.
 */
internal abstract class CallbackBridge : EventChannel.StreamHandler {

    var callback: EventChannel.EventSink? = null
        private set

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.callback = events
    }

    override fun onCancel(arguments: Any?) {
        callback = null
    }

    fun reportError(e: Any?) {
        // Delivery always happens on the main thread; Main.immediate runs inline when already
        // there instead of posting.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            val error = e as? SdkStatus
            // Anything that is not an SdkStatus is reported as "Unknown error" with no message;
            // with no callback set, nothing is sent.
            if (error != null && callback != null) {
                callback?.error("TelmerexMobileSdkError", "${error.resultCode}", error.errorInfo.message)
            } else {
                callback?.error("TelmerexMobileSdkError", "Unknown error", null)
            }
        }
    }

    fun emitEvent(map: Any?) {
        if (callback != null) {
            // The callback is read again on the main thread, as it may have been cleared meanwhile
            GlobalScope.launch(Dispatchers.Main.immediate) {
                callback?.success(map)
            }
        }
    }

}
