/*
 * Enumerates Bluetooth adapter power states with int codes, and toString turns each one into a
 * readable label.
 */
package ble2;

//this enumeration defined the Bluetooth adapter states.
public enum BleAdapterState {
    BleAdapterStateUnknown(0),
    /**
     * Codes 10 through 13 leave a gap after the unknown state's 0. toString matches on these exact
     * values, so changing one means changing its case too.
     */
    BleAdapterStateOff(10),
    BleAdapterStateTurningOn(11),
    BleAdapterStateOn(12),
    BleAdapterStateTurningOff(13);

    private int code;

    private BleAdapterState(int code_) {
        this.code = code_;
    }

    public @Override String toString() {

        switch (this.code) {

            case 0: {
                return "BLE Adapter State Unknown";
            }
            case 10: {
                return "BLE Adapter State Off";
            }
            case 11: {
                return "BLE Adapter Turning On";
            }
            case 12: {
                return "BLE Adapter State On";
            }
            case 13: {
                return "BLE Adapter Turning Off";
            }
            // No constant reaches this branch, since every defined code has its own case.
            default: {
                return "Unknown Ble Adapter State";
            }
        }
    }
}
