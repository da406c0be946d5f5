package protection;

/**
 * How the reader plugin's card database protects its keys.
 */
public enum ProtectionMode {
    NONE,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION
}
