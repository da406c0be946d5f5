/*
 * Maps integer codes to protection levels: each constant stores its code, fromValue turns a code
 * back into a constant, and toString describes the constant from that code.
 */
package sdk.model;

public enum SecurityCategory {
    UNKNOWN(0xFFFF),
    NONE(0x0100),
    NO_PROTECTION(0x0200),
    SW_PROTECTION(0x0300),
    OS_PROTECTION(0x0400),
    HW_PROTECTION(0x0500);

    private int value;

    SecurityCategory(int s) {
        value = s;
    }

    /**
     * Codes not listed, such as 0x0600, fall through to UNKNOWN just as 0xFFFF does.
     */
    public static SecurityCategory fromValue(int value){
        switch(value){
            case 0x0100: return NONE;
            case 0x0200: return NO_PROTECTION;
            case 0x0300: return SW_PROTECTION;
            case 0x0400: return OS_PROTECTION;
            case 0x0500: return HW_PROTECTION;
            case 0xFFFF: return UNKNOWN;
        }
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }


    @Override
    public String toString() {
        // Every constant's stored code has its own case here, so the default branch is never
        // reached.
        switch(this.value) {
            case 0xFFFF: return "Security Category Unknown";
            case 0x0100: return "Security Category None";
            case 0x0200: return "Security Category No Protection";
            case 0x0300: return "Security Category SW Protection";
            case 0x0400: return "Security Category OS Protection";
            case 0x0500: return "Security Category HW Protection";
            default: return "Unknown Security Category";
        }

    }
}
