/*
 * Turns reader connection callbacks into event maps whose type is connect, failed or disconnect,
 * and sends them through the inherited emitEvent. Only disconnect carries data, the mapped opening
 * result or null when there is none; the reader, opening type and failure status are never
 * forwarded.
 */
package lorvotor.bridge

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

class ReaderConnectionEvents : ReaderEventForwarder(), ReaderConnectionListener {
  override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult?) {
    emitEvent(
      mapOf(
        "type" to "disconnect",
        "data" to result?.let { resultToMap(it) }
      )
    )
  }

  override fun onReaderConnectionFailed(reader: Reader?, type: OpeningType?, status: OpeningStatus?) {
    emitEvent(
      mapOf(
        "type" to "failed",
        "data" to null
      )
    )
  }

  override fun onReaderConnectionOpened(reader: Reader?, type: OpeningType?) {
    emitEvent(
      mapOf(
        "type" to "connect",
        "data" to null
      )
    )
  }
}
