/*
 * Enumerates protocol versions; toString returns each label, unknown or PL1.
 */
package lc.sdk.model;

public enum ProtocolVersion {
    unknown("unknown"),
    PL1("PL1");

    private String label;

    ProtocolVersion(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
