package lc.sdk.rf;

/**
 * The RF interfaces a file or an LC message can travel over.
 */
public enum InterfaceType {
    BLE,
    HCE
}
