package lorvotor.bridge

import com.assaabloy.mobilekeys.api.LorvoTorException
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Forwards events to the Flutter event sink on the main thread.
open class ReaderEventForwarder : EventChannel.StreamHandler {
  /**
   * Set by onListen and cleared by onCancel; while it is null, events are dropped.
   */
  var callback: EventChannel.EventSink? = null
    private set

  fun reportError(error: Any?) {
    GlobalScope.launch(Dispatchers.Main.immediate) {
      // An error that is not a LorvoTorException goes out as "Unknown error" with no details.
      val mkError = error as? LorvoTorException;
      callback?.error("seosMobileSdkError", mkError?.causeMessage ?: "Unknown error", mkError?.message);
    }
  }

  fun emitEvent(event: Any?) {
    // The sink is read when the block runs, not when it is queued.
    GlobalScope.launch(Dispatchers.Main.immediate) {
      callback?.success(event)
    }
  }

  override fun onListen(context: Any?, sink: EventChannel.EventSink?) {
    this.callback = sink
  }

  override fun onCancel(context: Any?) {
    this.callback = null
  }
}
