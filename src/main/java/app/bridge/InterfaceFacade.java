/*
 * Gives the rest of the bridge one object for both directions of traffic. Outbound requests go
 * one-to-one to the BleNfcInterface, and their results and exceptions come back unchanged. The
 * notify methods are what BleNfcInterface calls once it has been given this facade through
 * setCallbacks; they relay to the listener. Both references are fixed at construction and never
 * replaced.
 */
package app.bridge;

import app.controller.LcErrorException;
import bridgeapi.BridgeListener;
import app.connection.ConnectionType;
import app.connection.InterfaceState;
import app.connection.ProtocolType;

/**
 * Sits between the bridge and an BridgeListener. Outbound calls are passed unchanged to
 * BleNfcInterface, and library notifications go to the listener. The bridge must be non-null
 * because every delegating method dereferences it.
 */
public class InterfaceFacade {
    private BridgeListener listener;
    private BleNfcInterface bridge;

    public InterfaceFacade(BridgeListener listener, BleNfcInterface iface) {
        this.listener = listener;
        this.bridge = iface;
    }

    public String getRoleName() {
        return bridge.getRoleName();
    }

    public void notifyState(ConnectionType conn, InterfaceState state) {
        // A null listener turns every notification into a silent no-op rather than an error.
        if (listener != null) {
            listener.onStateChanged(conn, state);
        }
    }

    public boolean requestMtu(int value) {
        return bridge.requestMtu(value);
    }

    public boolean activate(long appId, ProtocolType proto, ConnectionType conn) throws LcErrorException {
        // LcErrorException raised while initialising or checking readiness reaches the caller
        // unchanged.
        return bridge.activate(appId, proto, conn);
    }

    public boolean selectRole(String role) {
        return bridge.selectRole(role);
    }

    public boolean isReady(ConnectionType conn) {
        return bridge.isReady(conn);
    }

    public boolean disableService(long appId, ProtocolType proto, ConnectionType conn) {
        return bridge.disableService(appId, proto, conn);
    }

    public boolean setPowerLevel(String level) {
        return bridge.setPowerLevel(level);
    }

    public int getState() {
        return bridge.getState();
    }

    public boolean enableService(long appId, ProtocolType protoType, ConnectionType conn) throws LcErrorException {
        return bridge.enableService(appId, protoType, conn);
    }

    public void releaseInterfaces() {
        bridge.releaseInterfaces();
    }

    /**
     * Called when a library reports a service added, and passed to the listener as onData.
     */
    public void notifyData(long sessionId, ProtocolType proto, ConnectionType conn) {
        if (listener != null) {
            listener.onData(sessionId, proto, conn);
        }
    }

    /**
     * Called when a library reports a service removed, and passed to the listener as onEvent.
     */
    public void notifyEvent(long sessionId, ProtocolType proto, ConnectionType conn) {
        if (listener != null) {
            listener.onEvent(sessionId, proto, conn);
        }
    }

    public boolean removeService(long sessionId, ProtocolType proto, ConnectionType conn) {
        return bridge.removeService(sessionId, proto, conn);
    }

}
