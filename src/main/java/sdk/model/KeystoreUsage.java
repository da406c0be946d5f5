package sdk.model;

/**
 * Specifying what the keystore is used for. Core or Reader Plugin
 */
public enum  KeystoreUsage {

    CORE(0x01), READER_PLUGIN(0x02);

    private int value;

    KeystoreUsage(int value) {
        this.value = value;
    }
    @Override
    public String toString() {
        // The text depends on the numeric value. The default case is unreachable while only these
        // two constants exist.
        switch(this.value) {
            case 0x01: return "Keystore Usage for CORE";
            case 0x02: return "Keystore Usage for ACME Reader Plugin";
            default: return "Unknown Keystore Usage";
        }
    }

}
