package app.sdk.bridge

import sdk.core.o_2

internal class ReaderStreamHandler : CallbackBridge(), r7.i_2 {
  /**
   * Only the raw command bytes reach the stream; key format and transport are dropped.
   */
  override fun b(command: ByteArray, keyFormat: s7.c_2, proximityTransport: o_2) {
    // Emit the command as a binary array
    emitEvent(command)
  }

  override fun c(
      transactionId: Long,
      identifierType: s7.f_2,
      statusCode: Int,
      transport: o_2,
  ) {
    // Do nothing
  }

  override fun f(fileKeyFormat: s7.c_2, proximityTransport: o_2) {
    // Do nothing
  }

  override fun p(code: Int, proximityTransport: o_2) {
    // Do nothing
  }
}
