/*
 * Contract for connection event sources: supplies logger, address and optional client;
 * connectionInfo defaults to null unless overridden.
 */
package app.cache.listener

import com.assaabloy.seos.access.apdu.StatusWord
import wg.InterfaceException

interface ConnectionListener {

    fun logger(): InterfaceException

    fun address(): String

    fun dispatchTo(handler: ConnectionHandler)

    fun client(): NetworkClient?

    fun connectionInfo(statusWord: StatusWord): Any? = null

    fun connectionOpened(): Any?
    
    fun connectionClosed(): Any?

}
