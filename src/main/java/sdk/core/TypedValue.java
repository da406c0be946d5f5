/*
 * Reads one value as a long, a string or an encoded form, along with its type.
 */
package sdk.core;

public interface TypedValue {
    Long getLongValue();
    String getStringValue();
    String getEncodedValue();
    ValueType getType();
}
