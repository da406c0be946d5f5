/*
 * Two library roles, slave with code 0 and master with code 1. toString maps the code to a label;
 * neither declared constant reaches its fallback string.
 */
package ble2;

public enum BleLibMode {
    BleLibModeSlave(0),
    BleLibModeMaster(1);

    private int code;

    BleLibMode(int code)
    {
        this.code = code;
    }

    @Override
    public String toString()
    {
        String result;
        switch(code)
        {
            case 0:
                result = "BLE Lib Mode Slave";
                break;
            case 1:
                result = "BLE Lib Mode Master";
                break;
            default:
                result = "Unknown Ble Lib Mode";
        }
        return result;
    }
}
