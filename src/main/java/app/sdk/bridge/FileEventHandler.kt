/*
 * Forwards file reads and writes from the BLE listener to the event stream as bare strings, and
 * they are dropped when no listener is attached. The file and transport are not sent.
 */
package app.sdk.bridge

import sdk.listener.BleListener
import sdk.core.FileInfo
import sdk.core.ProximityTransport
import sdk.core.SubFileInfo

/**
 * Handles file events and emits a event for fileRead and fileWrite
 */
internal class FileEventHandler : CallbackBridge(), BleListener {

    override fun onFileRead(fileInfo: FileInfo, transport: ProximityTransport) {
        emitEvent("fileRead")
    }

    override fun onFileWrite(fileInfo: FileInfo, transport: ProximityTransport) {
        emitEvent("fileWrite")
    }

    /**
     * The remaining callbacks emit nothing.
     */
    override fun onTagTransactionStart(subFileInfo: SubFileInfo, fileInfo: FileInfo, transport: ProximityTransport) {}

    override fun onTagOperationResult(subFileInfo: SubFileInfo, fileInfo: FileInfo, transport: ProximityTransport) {}

    override fun onFileUpdate(fileInfo: FileInfo) {}

}
