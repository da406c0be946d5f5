/*
 * Holds a metadata value that is at most one of a long, a string or a base64 string, with null
 * marking each unset kind. fromJson enforces the at-most-one rule, but the setters do not.
 */
package app.filesync.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataValue {
    private Long longValue;
    private String stringValue;
    private String base64BinaryValue;

    public MetadataValue() {}

    /**
     * Each key is optional, so an empty object gives a value with nothing set; two keys, such as
     * stringValue and longValue, count 2 and throw JSONException.
     */
    public static MetadataValue fromJson(JSONObject obj) throws JSONException {
        MetadataValue ret = new MetadataValue();
        if (obj.has("stringValue"))
            ret.setStringValue(obj.getString("stringValue"));
        if (obj.has("longValue"))
            ret.setLongValue(obj.getLong("longValue"));
        if (obj.has("base64BinaryValue"))
            ret.setBase64Value(obj.getString("base64BinaryValue"));
        if (ret.hasMultipleValues())
            throw new JSONException("Multiple values set!");
        return ret;
    }

    private boolean hasMultipleValues() {
        int c = 0;
        if (longValue != null) c++;
        if (stringValue != null) c++;
        if (base64BinaryValue != null) c++;
        return c>1;
    }

    public void setLongValue(Long longValue) {
        this.longValue = longValue;
    }

    public void setBase64Value(String base64Value) {
        this.base64BinaryValue = base64Value;
    }

    public String getBase64Value() {
        return base64BinaryValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * True only when exactly one field is set, so a value with none set and one with several set
     * both give false.
     */
    public boolean hasExactlyOneValue() {
        int c = 0;
        if (longValue != null) c++;
        if (stringValue != null) c++;
        if (base64BinaryValue != null) c++;
        return c==1;
    }
}
