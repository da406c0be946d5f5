/*
 * Lists the BLE access modes, each tied to an int code that only toString reads, to pick a display
 * text.
 */
package ble2;

/*
 * GATT base definitions
 */

//define the BLE access modes.
public enum BleAccessMode {

    BleAccessNotSet(0),
    BleAccessReadOnly(1),
    BleAccessWriteOnly(2),
    BleAccessReadWrite(3);

    private int code;

    private BleAccessMode(int code_) {this.code = code_;}

    public @Override String toString() {

        // The switch keys on the code, not the constant. The default branch is never reached
        // because all four codes have a case.
        switch(this.code) {
            case 0: {
                return "BLE Access Not Set";
            }
            case 1: {
                return "BLE Access Read Only";
            }

            case 2: {
                return "BLE Access Write Only";
            }

            case 3: {
                return "BLE Access Read/Write";
            }

            default: {
                return "Unknown State";
            }
        }
    }
}
