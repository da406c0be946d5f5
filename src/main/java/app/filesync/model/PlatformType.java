/*
 * Client platform types; the values of ANDROID and IOS differ in case from their names, so
 * getValue and name() disagree for them.
 */
package app.filesync.model;

public enum PlatformType {
    NONE("NONE"),
    ANDROID("Android"),
    IOS("iOS");

    private String value;

    PlatformType(String type) {
        this.value = type;
    }

    public String getValue() {
        return value;
    }
}
