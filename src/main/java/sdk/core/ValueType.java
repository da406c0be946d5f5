/*
 * Kinds of stored value: unknown, string, long or base64 text, numbered zero to three.
 */
package sdk.core;

public enum ValueType {
    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3);

    private ValueType(int code) {
    }
}
