/*
 * Holds one metadata value as a tagged union: valueType says which of the string, long or base64
 * fields is meaningful, and the others keep their defaults of empty string and zero. Instances are
 * built directly, from a MetadataValue, or from JSON, and are written back with toJson as an
 * object holding at most one key. equals and hashCode look only at the three payload fields, not
 * at valueType.
 */
package lc.sdk.model;

import app.filesync.model.MetadataValue;
import org.json.JSONException;
import org.json.JSONObject;

public final class MetaValue {
    private String stringValue;
    private Long longValue;
    private String base64Value;
    MetaValueType valueType;

    /**
     * Payload defaults are non-null, which equals relies on because it calls equals on each field
     * without null checks.
     */
    public MetaValue() {
        this.stringValue = "";
        this.longValue = 0L;
        this.base64Value = "";
        this.valueType = MetaValueType.emptyValue;
    }

    public static JSONObject toJson(MetaValue value) throws JSONException {
        JSONObject json = new JSONObject();
        // stringValue, longValue and base64Value each write their own key; emptyValue writes
        // nothing and yields {}, and unknownValue throws.
        switch (value.valueType) {
            case unknownValue:
                throw new JSONException("Unknown meta value type");
            case stringValue:
                json.put("stringValue", value.getStringValue());
                break;
            case longValue:
                json.put("longValue", value.getLongValue());
                break;
            case base64Value:
                json.put("base64BinaryValue", value.getBase64Value());
            case emptyValue:
        }

        return json;
    }

    /**
     * Takes the first non-null of string, long and base64, in that order, so a source with several
     * set keeps only the string; a source with none set gives emptyValue.
     */
    public static MetaValue fromMetaValueSource(MetadataValue value) {
        MetaValue metaValue = new MetaValue();
        if (value.getStringValue() != null) {
            metaValue.stringValue = value.getStringValue();
            metaValue.valueType = MetaValueType.stringValue;
        } else if (value.getLongValue() != null) {
            metaValue.longValue = value.getLongValue();
            metaValue.valueType = MetaValueType.longValue;
        } else if (value.getBase64Value() != null) {
            metaValue.base64Value = value.getBase64Value();
            metaValue.valueType = MetaValueType.base64Value;
        } else {
            metaValue.valueType = MetaValueType.emptyValue;
        }

        return metaValue;
    }

    public static MetaValue fromJson(JSONObject json) throws JSONException {
        MetaValue metaValue = new MetaValue();
        metaValue.valueType = MetaValueType.unknownValue;
        // Uses the same priority as fromMetaValueSource, keyed on the JSON names; an object
        // without any of the three keys becomes emptyValue, so the {} that toJson writes for an
        // empty value reads back as emptyValue.
        if (json.has("stringValue")) {
            metaValue.stringValue = json.getString("stringValue");
            metaValue.valueType = MetaValueType.stringValue;
        } else if (json.has("longValue")) {
            metaValue.longValue = json.getLong("longValue");
            metaValue.valueType = MetaValueType.longValue;
        } else if (json.has("base64BinaryValue")) {
            metaValue.base64Value = json.getString("base64BinaryValue");
            metaValue.valueType = MetaValueType.base64Value;
        } else {
            metaValue.valueType = MetaValueType.emptyValue;
        }

        return metaValue;
    }

    public String getBase64Value() {
        return this.base64Value;
    }

    public Long getLongValue() {
        return this.longValue;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (null != obj) {
                Class clazz = obj.getClass();
                if (MetaValue.class == clazz) {
                    MetaValue rhs = (MetaValue)obj;
                    // valueType is not compared, so new MetaValue() equals new MetaValue("",
                    // stringValue).
                    if (!this.stringValue.equals(rhs.stringValue)) {
                        return false;
                    } else if (!this.longValue.equals(rhs.longValue)) {
                        return false;
                    } else if (!this.base64Value.equals(rhs.base64Value)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public String getStringValue() {
        return this.stringValue;
    }

    public MetaValueType getValueType() {
        return this.valueType;
    }

    public int hashCode() {
        // Starts at 249470, then folds in each payload as result*38 + hash; the default instance
        // steps through 249470, 9479860 and then 360234680.
        int result = 242905 + 6565;
        result = result + (null != this.stringValue ? this.stringValue.hashCode() : 0);
        result = result + (result * 37 + (null != this.longValue ? this.longValue.hashCode() : 0));
        result = result + (result * 37 + (null != this.base64Value ? this.base64Value.hashCode() : 0));
        return result;
    }

    public MetaValue(String value, MetaValueType type) {
        this();
        // The type is stored even when it does not match, e.g. MetaValue("x", longValue) keeps
        // type longValue with longValue 0 and drops x.
        this.valueType = type;
        if (type == MetaValueType.stringValue) {
            this.stringValue = value;
        } else if (type == MetaValueType.base64Value) {
            this.base64Value = value;
        }

    }

    public MetaValue(long value, MetaValueType type) {
        this();
        this.valueType = type;
        // Only longValue stores the number; any other type keeps the zero default.
        if (type == MetaValueType.longValue) {
            this.longValue = value;
        }

    }
}
