package sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current status of the Sdk
 */
public final class SdkReason {

    private int code;
    private String description;

    /**
     * Matches the default reason that SdkStatus uses.
     */
    public SdkReason() {
        code = 0;
        description = "OK";
    }

    public SdkReason(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Reads the same keys toJson writes. Throws JSONException if either key is missing, and getInt
     * truncates fractions, e.g. 3.7 gives 3.
     */
    public SdkReason(JSONObject json) throws JSONException  {
        code = json.getInt("code");
        description = json.getString("description");
    }


    static public JSONObject toJson(SdkReason reason) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("code", reason.code);
        root.put("description", reason.description);

        return root;
    }

    /**
     * Obtain code value
     *
     * @return code
     */
    public int getCode() {
        return code;
    }


    /**
     * Obtain description
     *
     * @return description mapped to the code.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Convert to String
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return "code: " + code + ", description: " + description;
    }
}
