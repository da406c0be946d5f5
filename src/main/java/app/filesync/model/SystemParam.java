/*
 * System metadata parameter names, matched exactly by MetadataItem, which also sets the value type
 * each one requires.
 */
package app.filesync.model;

public enum SystemParam {
    displayName("displayName"),
    icon("icon"),
    description("description"),
    vcp("vcp"),
    rfInterfaceBleEnabled("rfInterfaceBleEnabled"),
    rfInterfaceHceEnabled("rfInterfaceHceEnabled");

    SystemParam(String param) {
    }

}
