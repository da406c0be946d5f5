/*
 * Declares abstract hooks that reach into connection pooling, TLS connection specs, header
 * builders and response codes. Callers use the static instance field, so a concrete subclass must
 * be assigned there before any hook is called; otherwise the call fails with a
 * NullPointerException.
 */
package telmerex.net;

import app.media.Address;
import app.media.ConnectionPool;
import app.media.ConnectionSpec;
import app.media.LegacyScanner;
import app.media.Request2;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import app.media.connection.RealConnection;
import app.media.connection.RouteDatabase;
import app.media.connection.StreamAllocation;

/**
 * Hooks into the HTTP client's connection and header internals. The implementation is held in
 * {@link #instance}.
 */
public abstract class InternalHooks {
    /**
     * Static and non-final, and nothing in this class assigns it. It stays null until other code
     * sets it, and any later assignment replaces the hooks for every caller.
     */
    public static InternalHooks instance;

    public abstract void addLenientLine(LegacyScanner.ActiveInterface builder, String line);

    public abstract void addLenientPair(LegacyScanner.ActiveInterface builder, String name, String value);

    public abstract void applyConnectionSpec(ConnectionSpec connectionSpec, SSLSocket sslSocket, boolean isFallback);

    public abstract int code(Request2.ActiveInterface responseBuilder);

    public abstract RealConnection getConnection(ConnectionPool pool, Address address,
                                                 StreamAllocation streamAllocation);

    public abstract boolean isConnectionReusable(ConnectionPool pool, RealConnection connection);

    public abstract void putConnection(ConnectionPool pool, RealConnection connection);

    public abstract RouteDatabase poolOf(ConnectionPool connectionPool);

    public abstract Socket acquireSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);
}
