/*
 * Holds one typed property value in one of three slots: string, long or base64. The type tag names
 * which slot is live. Each setter first resets every slot to its empty default and then fills only
 * the slot that matches the given type. A type that does not fit the setter leaves the tag at
 * unknownValue with all slots empty. getEncodedValue reads the string slot, while getStringValue
 * reads the base64 slot.
 */
package app.sdk;

import sdk.core.TypedValue;
import sdk.core.ValueType;

public final class MutablePropertyValue implements TypedValue {
    private ValueType type;
    private String stringValue;
    private Long longValue;
    private String base64Value;

    public MutablePropertyValue() {
        this.type = ValueType.unknownValue;
        this.stringValue = "";
        this.longValue = 0L;
        this.base64Value = "";
    }

    @Override
    public String getStringValue() {
        return this.base64Value;
    }

    @Override
    public Long getLongValue() {
        return this.longValue;
    }

    @Override
    public String getEncodedValue() {
        return this.stringValue;
    }

    public void setLongValue(long value, ValueType dataType) {
        this.type = dataType;
        this.stringValue = "";
        this.longValue = 0L;
        this.base64Value = "";
        // For example, setLongValue(5, longValue) stores 5, while setLongValue(5, stringValue)
        // stores nothing and reports unknownValue.
        if (dataType == ValueType.longValue) {
            this.longValue = value;
        } else {
            this.type = ValueType.unknownValue;
        }

    }

    public void setStringValue(String data, ValueType dataType) {
        this.type = dataType;
        this.stringValue = "";
        this.longValue = 0L;
        this.base64Value = "";
        if (dataType == ValueType.stringValue) {
            this.stringValue = data;
        } else if (dataType == ValueType.base64Value) {
            this.base64Value = data;
        } else {
            this.type = ValueType.unknownValue;
        }

    }

    @Override
    public ValueType getType() {
        return this.type;
    }
}
