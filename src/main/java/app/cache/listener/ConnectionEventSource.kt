/*
 * Binds a fixed reader address and network client to the ConnectionListener contract, and builds
 * NetworkConnectionEvent values for that address. Each event factory reads the address through
 * address(), so overriding address() changes every event produced.
 */
package app.cache.listener

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import wg.BleState
import wg.InterfaceException

/**
 * Emits connection lifecycle events.
 */
class ConnectionEventSource(
    private val address: String,
    private val client: NetworkClient
) : ConnectionListener {

    /**
     * The !! throws during construction if forClass returns null, so every instance holds a
     * non-null logger.
     */
    private val logger = BleState.forClass(
        ConnectionEventSource::class.java
    )!!

    override fun logger(): InterfaceException = logger

    override fun address(): String = address

    override fun client(): NetworkClient = client

    /**
     * Passes nothing from this object; the handler works only with its own state.
     */
    override fun dispatchTo(handler: ConnectionHandler) = handler.handle()

    /**
     * The raw status word is first mapped to a ReaderConnectionInfoType, and that type goes into
     * the event.
     */
    override fun connectionInfo(statusWord: StatusWord): NetworkConnectionEvent =
        NetworkConnectionEvent.connectionInfo(
            address(),
            ReaderConnectionInfoType.fromStatusWord(statusWord)
        )

    override fun connectionOpened(): NetworkConnectionEvent =
        NetworkConnectionEvent.connectionOpened(address())

    override fun connectionClosed(): NetworkConnectionEvent =
        NetworkConnectionEvent.connectionClosed(address())

}
