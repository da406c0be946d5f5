/*
 * Four power settings whose codes run from ultra low 0 to high 3. toString labels each code, and
 * BleLibrary.setPowerLevel hands the constant itself to the manager.
 */
package ble2;

public enum BleLibPowerLevel {
    BleLibPowerLevelHigh(3),
    BleLibPowerLevelMedium(2),
    BleLibPowerLevelLow(1),
    BleLibPowerLevelUltraLow(0);

    private int code;

    private BleLibPowerLevel(int code)
    {
        this.code = code;
    }

    /**
     * Returns the code 0..3, where a larger number means a higher setting.
     */
    public int getLevel(){
        return code;
    }

    @Override
    public String toString()
    {
        String result;
        switch(code)
        {
            case 0:
                result = "BLE lib Power Level Ultra Low";
                break;
            case 1:
                result = "BLE lib Power Level Low";
                break;
            case 2:
                result = "BLE Lib Power Level Medium";
                break;
            case 3:
                result = "BLE Lib Power Level High";
                break;
            default:
                result = "Unknown Power Level";
        }
        return result;
    }
}
