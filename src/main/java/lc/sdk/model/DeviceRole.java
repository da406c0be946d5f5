/*
 * Enumerates device roles; toString returns each role's fixed label, and UNKNOWN prints in
 * lowercase.
 */
package lc.sdk.model;

public enum DeviceRole {
    UNKNOWN("unknown"),
    MOB("MOB"),
    HOST("HOST");

    private String label;

    DeviceRole(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
