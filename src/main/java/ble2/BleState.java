/*
 * Nineteen core states whose codes run from 0 to 18 in declaration order. toString switches on the
 * code, so each constant has its own label and the fallback is never reached by a declared
 * constant. BleLibrary.onStateChanged turns these states into library states for the listener.
 */
package ble2;

public enum BleState {
    BleStateReset(0),
    BleStateTurningOff(1),
    BleStateTurningOffForced(2),
    BleStateWaitForRadio(3),
    BleStateBleAdapterReady(4),
    BleStateInitDone(5),
    BleStateDisabled(6),
    BleStateIdle(7),
    BleStateAdvertising(8),
    BleStateScanning(9),
    BleStateConnecting(10),
    BleStateConnected(11),
    BleStateDisconnecting(12),
    BleStateDisconnected(13),
    BleStateErrorNotActivated(14),
    BleStateErrorNotSupported(15),
    BleStateErrorGattServerNotFound(16),
    BleStateErrorGeneral(17),
    BleStateUnknown(18);

    /**
     * Used only by toString; the enum exposes no getter for it.
     */
    private int code;

    BleState(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        String result;
        switch (code) {
            case 0:
                result = "Ble State Reset";
                break;
            case 1:
                result = "Ble State Turning off";
                break;
            case 2:
                result = "Ble State Turning off forced";
                break;
            case 3:
                result = "Ble State Wait For Radio";
                break;
            case 4:
                result = "Ble State Ble Adapter Ready";
                break;
            case 5:
                result = "Ble State Init Done";
                break;
            case 6:
                result = "Ble State Disabled";
                break;
            case 7:
                result = "Ble State Idle";
                break;
            case 8:
                result = "Ble State Advertising";
                break;
            case 9:
                result = "Ble State Scanning";
                break;
            case 10:
                result = "Ble State Connecting";
                break;
            case 11:
                result = "Ble State Connected";
                break;
            case 12:
                result = "Ble State Disconnecting";
                break;
            case 13:
                result = "Ble State Disconnected";
                break;
            case 14:
                result = "Ble State Error Not Activated";
                break;
            case 15:
                result = "Ble State Error Not Supported";
                break;
            case 16:
                result = "Ble State Error Gatt Server Not Found";
                break;
            case 17:
                result = "Ble State Error General";
                break;
            case 18:
                result = "Ble State Unknown";
                break;
            default:
                result = "Unknown State";
        }
        return result;
    }
}
