package sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class specifying the different RF interface supported
 */
public final class RfInterfaces {
    /**
     * Fields and getters expose the same final values, so an instance never changes.
     */
    public final boolean ble;
    public final boolean hce;

    /**
     * Create an instance specifying the different supported interfaces
     *
     * @param ble specify whether ble is supported
     * @param hce specify whether hce is supported
     */
    public RfInterfaces(boolean ble, boolean hce) {
        this.ble = ble;
        this.hce = hce;
    }


    /**
     * Convert Object to JSON object
     *
     * @param rfSettings the object to convert
     * @return the json object
     * @throws JSONException error while conversion
     */
    public static JSONObject toJson(RfInterfaces rfSettings) throws JSONException {
        // These key names must match the ones fromJson reads.
        JSONObject ret = new JSONObject();
        ret.put("ble", rfSettings.isBle());
        ret.put("hce", rfSettings.isHce());
        return ret;
    }

    /**
     * Convert JSON object to model class
     *
     * @param jsonRfSettings the json object
     * @return the instance representing the json object
     * @throws JSONException on error while conversion
     */
    public static final RfInterfaces fromJson(JSONObject jsonRfSettings) throws JSONException {
        // Throws JSONException if a key is missing or not boolean. org.json also accepts the
        // strings "true" and "false".
        boolean ble = jsonRfSettings.getBoolean("ble");
        boolean hce = jsonRfSettings.getBoolean("hce");
        return  new RfInterfaces(ble, hce);
    }


    public boolean isBle() {
        return ble;
    }

    public boolean isHce() {
        return hce;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RfInterfaces other = (RfInterfaces) obj;
        if (this.ble != other.ble) {
            return false;
        }
        if (this.hce != other.hce) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Yields 0, 1, 31 or 32, one value per combination, so it stays consistent with equals.
        return (this.ble ? 1 : 0) * 31 + (this.hce ? 1 : 0);
    }

    @Override
    public String toString() {
        return "RfInterfaces, BLE:" + ble + ", HCE: " + hce;
    }


}
