/*
 * Parses one metadata entry from JSON: an optional system parameter, an optional custom name and a
 * value. Once both the value and the system parameter are set, fromJson calls hasValidValueType
 * and rejects a single value of the wrong type.
 */
package app.filesync.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataItem {
    private String customParamName; //optional
    private SystemParam systemParam; //optional
    private MetadataValue value;

    public MetadataItem() {
    }

    /**
     * A missing value becomes an empty MetadataValue, so getValue is not null after parsing.
     */
    public static MetadataItem fromJson(JSONObject obj) throws JSONException {
        MetadataItem ret = new MetadataItem();
        if (obj.has("value")) {
            ret.setValue(MetadataValue.fromJson(obj.getJSONObject("value")));
        } else
            ret.setValue(new MetadataValue());
        // A systemParamName that matches no SystemParam constant is ignored rather than rejected,
        // which leaves systemParam null; the match is case-sensitive.
        if (obj.has("systemParamName") && isSystemParamName(obj.getString("systemParamName"))) {
            ret.setSystemParam(SystemParam.valueOf(obj.getString("systemParamName")));
            // For example, systemParamName icon with value {"longValue":1} has exactly one value
            // but no base64 value, so it is rejected with JSONException.
            if (!ret.hasValidValueType())
                throw new JSONException("Invalid value type for system param " + ret.getSystemParam().name());
        }
        if (obj.has("customParamName")) {
            ret.setCustomParamName(obj.getString("customParamName"));
        }
        return ret;
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name, which becomes false here.
     */
    private static boolean isSystemParamName(String name) {
        try {
            SystemParam.valueOf(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean hasValidValueType() throws JSONException {
        if (systemParam == null) {
            return false;
        }
        // MetadataValue.fromJson already rejects several values, so after parsing the non-single
        // case is a value with nothing set.
        if (value == null ||
                !value.hasExactlyOneValue())
        {
            return true; //a missing or ambiguous value is accepted
        }
        // displayName and description need a string value, icon needs a base64 value, and
        // rfInterfaceBleEnabled, rfInterfaceHceEnabled and vcp need a long value.
        switch(systemParam) {
            case displayName:
                return value.getStringValue() != null;
            case description:
                return value.getStringValue() != null;
            case icon:
                return value.getBase64Value() != null;
            case rfInterfaceBleEnabled:
                return value.getLongValue() != null;
            case rfInterfaceHceEnabled:
                return value.getLongValue() != null;
            case vcp:
                return value.getLongValue() != null;
            // No current SystemParam constant reaches this branch.
            default:
                return false;
        }
    }

    public String getCustomParamName() {
        return customParamName;
    }

    public void setSystemParam(SystemParam systemParam) {
        this.systemParam = systemParam;
    }

    public void setValue(MetadataValue value) {
        this.value = value;
    }

    public SystemParam getSystemParam() {
        return systemParam;
    }

    public void setCustomParamName(String customParamName) {
        this.customParamName = customParamName;
    }

    public MetadataValue getValue() {
        return value;
    }
}
