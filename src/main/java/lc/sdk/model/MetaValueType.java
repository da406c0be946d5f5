/*
 * Tags which MetaValue payload is meaningful, or marks the value as empty or unknown.
 */
package lc.sdk.model;

public enum MetaValueType {
    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3),
    emptyValue(4);

    private MetaValueType(int v) {
    }
}
