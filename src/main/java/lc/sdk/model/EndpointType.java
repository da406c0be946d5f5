/*
 * Enumerates endpoint types; toString returns each constant's label, and UNKOWN prints as
 * lowercase unknown.
 */
package lc.sdk.model;

public enum EndpointType {
    UNKOWN("unknown"),
    LCPROJ("LCPROJ"),
    LCMOB("LCMOB");

    private String label;

    EndpointType(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
