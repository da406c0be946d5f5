/*
 * Forwards raw command bytes from reader callbacks to the event stream through
 * CallbackBridge.emitEvent. Identifier, card-state and reader events are ignored.
 */
package app.sdk.bridge

import sdk.core.FileKeyFormat
import sdk.core.IdentifierType
import sdk.core.ProximityTransport
import sdk.listener.ReaderListener

internal class ReaderStreamHandler : CallbackBridge(), ReaderListener {
  /**
   * Key format and transport are dropped, so the stream carries only the command bytes.
   */
  override fun onDataReceived(command: ByteArray, keyFormat: FileKeyFormat, proximityTransport: ProximityTransport) {
    // Emit the command as a binary array
    emitEvent(command)
  }

  override fun onIdentifierEvent(
      transactionId: Long,
      identifierType: IdentifierType,
      statusCode: Int,
      transport: ProximityTransport,
  ) {
    // Do nothing
  }

  override fun onCardStateChanged(fileKeyFormat: FileKeyFormat, proximityTransport: ProximityTransport) {
    // Do nothing
  }

  override fun onReaderEvent(code: Int, proximityTransport: ProximityTransport) {
    // Do nothing
  }
}
