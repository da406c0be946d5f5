/*
 * Reports reader state changes to the event stream as a map of interface and state names. Data
 * callbacks emit nothing.
 */
package app.sdk.bridge

import sdk.listener.FileListener
import sdk.core.IdentifierType
import sdk.core.NfcState
import sdk.core.ProximityTransport

/**
 * Handles reader state changes and emits a event with the interface and its state
 */
internal class StateEventHandler : CallbackBridge(), FileListener {

    override fun onStateChanged(transport: ProximityTransport?, state: NfcState?) {
        // Both keys are always present, and a null transport or state gives a null value, e.g.
        // {interface: "nfc", state: null}.
        val stateMap = mapOf(
            "interface" to transport?.let { Converters.interfaceName(it) },
            "state" to state?.let { Converters.readerStateName(it) }
        )
        emitEvent(stateMap)
    }

    override fun onDataRead(value: Long, type: IdentifierType, transport: ProximityTransport) {}
    override fun onDataWritten(value: Long, type: IdentifierType, transport: ProximityTransport) {}
}
