/*
 * Wraps another SSLSocketFactory so that every socket it hands out can negotiate only TLS 1.2.
 * Cipher-suite queries pass straight through to the wrapped factory. Each createSocket overload
 * gets a socket from the wrapped factory, casts it to SSLSocket and replaces its enabled protocol
 * list before returning it. The layered overload goes through createSslSocket, which callers can
 * also use directly to get the SSLSocket type.
 */
package com.belnevio.tools

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Wraps an [SSLSocketFactory] and restricts every socket it creates to TLS 1.2.
 */
class TLSSSLSocketFactory(private val sslSocketFactory: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Only protocols are restricted here; the cipher-suite lists come unchanged from the wrapped
     * factory.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return sslSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslSocketFactory.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        // Delegating keeps the layered case under the same single restriction path.
        return createSslSocket(socket, host, port, autoClose)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket {
        // A result that is not an SSLSocket fails the cast with ClassCastException, and a null
        // result falls to the elvis branch and throws NullPointerException instead of being
        // returned.
        return sslSocketFactory.createSocket(host, port)?.let {
            val sock = it as SSLSocket
            // Assigning a one-entry array replaces the whole list, so every other protocol version
            // is turned off; if the provider does not support TLSv1.2, setEnabledProtocols throws
            // IllegalArgumentException.
            sock.enabledProtocols = arrayOf("TLSv1.2")
            sock
        } ?: throw NullPointerException("null cannot be cast to non-null type javax.net.ssl.SSLSocket")
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return sslSocketFactory.createSocket(host, port, localHost, localPort)?.let {
            val sock = it as SSLSocket
            sock.enabledProtocols = arrayOf("TLSv1.2")
            sock
        } ?: throw NullPointerException("null cannot be cast to non-null type javax.net.ssl.SSLSocket")
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return sslSocketFactory.createSocket(host, port)?.let {
            val sock = it as SSLSocket
            sock.enabledProtocols = arrayOf("TLSv1.2")
            sock
        } ?: throw NullPointerException("null cannot be cast to non-null type javax.net.ssl.SSLSocket")
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return sslSocketFactory.createSocket(address, port, localAddress, localPort)?.let {
            val sock = it as SSLSocket
            sock.enabledProtocols = arrayOf("TLSv1.2")
            sock
        } ?: throw NullPointerException("null cannot be cast to non-null type javax.net.ssl.SSLSocket")
    }

    @Throws(IOException::class)
    fun createSslSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): SSLSocket {
        return sslSocketFactory.createSocket(s, host, port, autoClose)?.let {
            val sock = it as SSLSocket
            sock.enabledProtocols = arrayOf("TLSv1.2")
            sock
        } ?: throw NullPointerException("null cannot be cast to non-null type javax.net.ssl.SSLSocket")
    }

    companion object
}
