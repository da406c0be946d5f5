/*
 * Rebuilds a message as a new JSON object that holds only source, destination, data and the fields
 * their types call for, so any other input keys are dropped.
 */
package app.filesync.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageConverter {
    /**
     * MOB adds sourceId from mobileAppInstanceId, HOST adds nothing and UNKNOWN is rejected;
     * likewise LCPROJ adds fileInfo and LCMOB adds nothing. A name that matches no constant makes
     * valueOf throw IllegalArgumentException rather than JSONException.
     */
    public static JSONObject sanitizeMessage(JSONObject in) throws JSONException {
        JSONObject ret = new JSONObject();
        String sourceName = in.getString("source");
        MessageSource source = MessageSource.valueOf(sourceName);
        ret.put("source", sourceName); //MessageSource as String
        switch (source) {
            case MOB:
                ret.put("sourceId", in.getString("mobileAppInstanceId"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
        }

        String destinationName = in.getString("destination");
        MessageDestination destination = MessageDestination.valueOf(destinationName);
        ret.put("destination", destinationName);
        switch (destination) {
            case LCPROJ:
                ret.put("fileInfo", in.getJSONObject("fileInfo"));
                break;
            case UNKNOWN:
                throw new JSONException("Invalid data");
        }

        ret.put("data", in.getString("data"));
        return ret;
    }
}
