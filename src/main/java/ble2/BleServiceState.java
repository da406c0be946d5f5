/*
 * Names the states a BLE service passes through, from init to disabled. Each has a code from 0 to
 * 5 that toString converts to a display label.
 */
package ble2;

/*
 * High level BLE Service state.
 */
public enum BleServiceState {

    ServiceStateInit(0),
    ServiceStateAdded(1),
    ServiceStateEnabling(2),
    /**
     * BleService.createService returns false while a service is in this state, so the service must
     * leave it before it can be recreated.
     */
    ServiceStateEnabled(3),
    ServiceStateEnabled_BLE_not_ready(4),
    ServiceStateDisabled(5);

    private int code;

    private BleServiceState(int code_) {this.code = code_;}

    public @Override String toString() {

        switch(this.code) {

            case 0: {
                return "BLE Service State Init";
            }

            case 1: {
                return "BLE Service State Added";
            }

            case 2: {
                return "BLE Service State Enabling";
            }

            case 3: {
                return "BLE Service State Enabled";
            }


            case 4: {
                return "BLE Service State Enabled, BLE not ready";
            }

            case 5: {
                return "BLE Service State Disabled";
            }

            // Never reached by a defined constant, because codes 0 through 5 each have a case.
            default: {
                return "Unknown State";
            }
        }
    }
}
