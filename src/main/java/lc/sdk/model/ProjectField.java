/*
 * Names project fields; each label matches its constant name, and getLabel and toString both
 * return that label.
 */
package lc.sdk.model;

public enum ProjectField {
    unknown("unknown"),
    displayName("displayName"),
    icon("icon"),
    description("description"),
    vcp("vcp"),
    rfInterfaceBleEnabled("rfInterfaceBleEnabled"),
    rfInterfaceHceEnabled("rfInterfaceHceEnabled");

    private String label;

    ProjectField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public String toString() {
        return this.label;
    }

}
