/*
 * Models one metadata entry, keyed either by a ProjectField system field or by a free custom name,
 * together with its MetaValue. The systemParam and customParam flags record which key is in use,
 * and isValid accepts an entry only when exactly one of them is set. Instances come from the
 * constructors, from JSON through fromJson, or from a MetadataItem through fromSdkParameter.
 * toJson writes the value and whichever name the flags select.
 */
package lc.sdk.model;

import app.filesync.model.MetadataItem;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileParameter {

    private  ProjectField systemParamName;
    private  String customParamName;
    private  MetaValue value;
    private boolean systemParam;
    private boolean customParam;

    /**
     * Neither flag is set, so a default instance stays invalid until a factory sets one key.
     */
    public FileParameter() {
        this.systemParamName = ProjectField.unknown;
        this.customParamName = "";
        this.value = new MetaValue();
        this.systemParam = false;
        this.customParam = false;
    }

    /**
     * customParamName stays null here, unlike the empty string the default constructor uses; the
     * custom constructor likewise leaves systemParamName null.
     */
    public FileParameter(ProjectField systemParamName, MetaValue value) {
        this.systemParamName = systemParamName;
        this.value = value;
        this.systemParam = true;
        this.customParam = false;
    }

    public FileParameter(String customParamName, MetaValue value) {
        this.customParamName = customParamName;
        this.value = value;
        this.systemParam = false;
        this.customParam = true;
    }

    public static JSONObject toJson(FileParameter input) throws JSONException {
        JSONObject item = new JSONObject();

        if (input.value != null) {
            item.put("value", MetaValue.toJson(input.value));
        }

        // Only the name chosen by the flags is written. An instance with neither flag set
        // therefore serializes with no name at all and reads back as invalid.
        if (input.isSystemParam()) {
            item.put("systemParamName", input.systemParamName);
        } else if (input.isCustomParam()) {
            item.put("customParamName", input.customParamName);
        }

        return item;
    }

    public static FileParameter fromSdkParameter(MetadataItem item) {
        FileParameter parameter = new FileParameter();

        if (item.getValue() != null) {
            parameter.value = MetaValue.fromMetaValueSource(item.getValue());
        } else {
            parameter.value  = new MetaValue();
        }

        // A system name takes precedence over a custom name. A system field not listed below maps
        // to ProjectField.unknown but still counts as a system entry. An item with neither name
        // leaves both flags false, so isValid rejects it, and SdkFile.fromSdkFile relies on that
        // to drop it.
        if (item.getSystemParam() != null) {
            switch (item.getSystemParam()) {
                case displayName:
                    parameter.systemParamName = ProjectField.displayName;
                    break;
                case icon:
                    parameter.systemParamName = ProjectField.icon;
                    break;
                case description:
                    parameter.systemParamName = ProjectField.description;
                    break;
                case vcp:
                    parameter.systemParamName = ProjectField.vcp;
                    break;
                case rfInterfaceBleEnabled:
                    parameter.systemParamName = ProjectField.rfInterfaceBleEnabled;
                    break;
                case rfInterfaceHceEnabled:
                    parameter.systemParamName = ProjectField.rfInterfaceHceEnabled;
                    break;
                default: parameter.systemParamName = ProjectField.unknown;
            }
            parameter.systemParam = true;
            parameter.customParam = false;
        } else if (item.getCustomParamName() != null) {
            parameter.customParamName = item.getCustomParamName();
            parameter.systemParam = false;
            parameter.customParam = true;
        }

        return parameter;
    }

    public static FileParameter fromJson(JSONObject input) throws JSONException {

        // A missing value key keeps the empty MetaValue from the default constructor.
        FileParameter item = new FileParameter();
        item.systemParam = false;
        item.customParam = false;

        if (input.has("value")) {
            item.value = MetaValue.fromJson(input.getJSONObject("value"));
        }

        // The name that is not in use is set to null, unlike the defaults. If neither key is
        // present, both flags stay false and the entry is invalid. ProjectField.valueOf throws for
        // a name it does not recognise.
        if (input.has("systemParamName")) {
            item.systemParamName = ProjectField.valueOf(input.getString("systemParamName"));
            item.customParamName = null;
            item.systemParam = true;
        } else if (input.has("customParamName")) {
            item.customParamName = input.getString("customParamName");
            item.systemParamName = null;
            item.customParam = true;
        }

        return item;
    }

    public String getCustomParamName() {
        return customParamName;
    }

    public ProjectField getSystemParamName() {
        return systemParamName;
    }

    public MetaValue getValue() {
        return value;
    }

    public boolean isCustomParam() {
        return customParam;
    }

    public boolean isSystemParam() {
        return systemParam;
    }

    /**
     * True for exactly one key kind: XOR rejects both the case where neither flag is set and the
     * case where both are set.
     */
    public boolean isValid() {
        return (this.systemParam ^ this.customParam);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        FileParameter that = (FileParameter) other;

        if (this.systemParam != that.systemParam) return false;
        if (this.customParam != that.customParam) return false;
        if (this.systemParamName != that.systemParamName) return false;
        if (this.customParamName != null ? !this.customParamName.equals(that.customParamName) : that.customParamName != null)
            return false;

        return this.value != null ? this.value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = 373;
        // Hashes the same five fields that equals compares, so equal entries share a hash.
        result = 31 * result + (this.systemParamName != null ? this.systemParamName.hashCode() : 0);
        result = 31 * result + (this.customParamName != null ? this.customParamName.hashCode() : 0);
        result = 31 * result + (this.value != null ? this.value.hashCode(): 0);

        result = 31 * result + (this.systemParam ? 1 : 0);
        result = 31 * result + (this.customParam ? 1 : 0);
        return result;
    }
}
