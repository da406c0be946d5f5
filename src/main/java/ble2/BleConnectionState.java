/*
 * Enumerates the connecting, connected and disconnected states, each tagged with a code from 0 to
 * 2 that toString maps to a label.
 */
package ble2;

//this enum defines specific connection states.
public enum BleConnectionState {
    BleConnectionStateConnecting(0),
    BleConnectionStateConnected(1),
    BleConnectionStateDisconnected(2);

    private int code;

    private BleConnectionState(int code_) {
        this.code = code_;
    }

    public @Override String toString() {

        // Renumbering a constant requires updating the matching case here; otherwise it falls
        // through to the default label.
        switch(this.code) {

            case 0: {
                return "BLE State connecting";
            }

            case 1: {
                return "BLE State connected";
            }

            case 2: {
                return "BLE State disconnected";
            }

            default: {
                return "Unknown Status";
            }
        }
    }
}
