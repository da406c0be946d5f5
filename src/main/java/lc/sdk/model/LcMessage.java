/*
 * Holds one message: its version numbers, sender role, target endpoint, optional file reference,
 * mobile app identity, RF interface and payload, and serializes it to JSON. The payload array is
 * cloned in the constructor and in getData, so the instance keeps its own copy. toJson writes
 * every scalar under the static key names, maps the RF interface to a fixed string, nests the file
 * reference only when present, and base64-encodes the payload last. equals and hashCode both use
 * source, destination, payload bytes, file reference, mobile app id and instance id, and leave out
 * both version numbers and the RF interface.
 */
package lc.sdk.model;

import java.util.Arrays;

import telmerex.sdk.core.SdkEncodingException;
import telmerex.sdk.core.SdkUtils;
import lc.sdk.rf.InterfaceType;
import org.json.JSONException;
import org.json.JSONObject;

public final class LcMessage {
    /**
     * JSON key names used by toJson; changing one changes the output format.
     */
    private static String storageVersionKey = "storageVersion";
    private static String lcMessageVersionKey = "lcMessageVersion";
    private static String sourceKey = "source";
    private static String destinationKey = "destination";
    private static String dataKey = "data";
    private static String fileInfoKey = "fileInfo";
    private static String fileNameKey = "fileName";
    private static String mobileAppIdKey = "mobileAppId";
    private static String mobileAppInstanceIdKey = "mobileAppInstanceId";
    private static String rfInterfaceKey = "rfInterface";
    private int storageVersion;
    private int lcMessageVersion;
    private DeviceRole source;
    private EndpointType destination;
    FileName fileInfo;
    private long mobileAppId;
    String mobileAppInstanceId;
    private byte[] data;
    InterfaceType rfInterface;

    /**
     * data must be non-null because it is cloned; the other references are stored as given, and
     * fileInfo and mobileAppInstanceId may be null.
     */
    public LcMessage(int storageVersion, int lcMessageVersion, DeviceRole source, EndpointType destination, FileName fileInfo, long mobileAppId, String mobileAppInstanceId, InterfaceType rfInterface, byte[] data) {
        this.storageVersion = storageVersion;
        this.lcMessageVersion = lcMessageVersion;
        this.source = source;
        this.destination = destination;
        this.fileInfo = fileInfo;
        this.mobileAppId = mobileAppId;
        this.mobileAppInstanceId = mobileAppInstanceId;
        this.data = ((byte[])data.clone());
        this.rfInterface = rfInterface;
    }

    public static JSONObject toJson(LcMessage entity) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(storageVersionKey, entity.getStorageVersion());
        json.put(lcMessageVersionKey, entity.getLcMessageVersion());
        json.put(sourceKey, entity.getSource());
        json.put(destinationKey, entity.getDestination());
        json.put(mobileAppIdKey, entity.getMobileAppId());
        json.put(mobileAppInstanceIdKey, entity.getMobileAppInstanceId());
        // Only BLE and HCE get their own names, and any other InterfaceType value is written as
        // UNKNOWN; rfInterface must be non-null, since a switch on null throws
        // NullPointerException.
        InterfaceType type = entity.getRfInterface();
        String typeString;
        switch (type) {
            case BLE:
                typeString = "BLE";
                break;
            case HCE:
                typeString = "HCE";
                break;
            default:
                typeString = "UNKNOWN";
        }
        json.put(rfInterfaceKey, typeString);
        // Absent file info means no fileInfo key at all; when present it becomes {fileInfo:
        // {fileName: {projectId, fileId}}}.
        if (entity.getFileInfo() != null) {
            JSONObject fileInfoJson = FileName.toJson(entity.getFileInfo());
            JSONObject fileInfo = new JSONObject();
            fileInfo.put(fileNameKey, fileInfoJson);
            json.put(fileInfoKey, fileInfo);
        }
        byte[] data = entity.getData();
        if (data == null) {
            throw new JSONException("Data must not be null");
        } else {
            try {
                // The payload is written as base64 text; an encoding failure becomes JSONException
                // with the SDK status text.
                json.put(dataKey, SdkUtils.encodeBase64(data));
            } catch (SdkEncodingException e) {
                throw new JSONException(e.getStatus().toString());
            }
            return json;
        }
    }

    public byte[] getData() {
        // Returns a copy, so callers cannot change the stored payload.
        return (byte[])this.data.clone();
    }

    public EndpointType getDestination() {
        return this.destination;
    }

    public FileName getFileInfo() {
        return this.fileInfo;
    }

    public long getMobileAppId() {
        return this.mobileAppId;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (null != obj) {
                Class clazz = obj.getClass();
                if (LcMessage.class == clazz) {
                    LcMessage rhs = (LcMessage)obj;
                    // Enums compare by identity; two messages that differ only in storageVersion,
                    // lcMessageVersion or rfInterface are equal.
                    if (this.source != rhs.getSource()) {
                        return false;
                    }

                    if (this.destination != rhs.getDestination()) {
                        return false;
                    }

                    // Compares payload contents, so the result does not depend on array identity
                    // even though getData returns a copy.
                    if (!Arrays.equals(this.data, rhs.getData())) {
                        return false;
                    }

                    // Null file info on both sides counts as equal; otherwise FileName.equals
                    // decides by project id and id bytes.
                    if (this.fileInfo == null) {
                        if (rhs.getFileInfo() != null) {
                            return false;
                        }
                    } else if (!this.fileInfo.equals(rhs.getFileInfo())) {
                        return false;
                    }

                    if (this.mobileAppId != rhs.getMobileAppId()) {
                        return false;
                    }

                    if (this.mobileAppInstanceId == null ? rhs.getMobileAppInstanceId() != null : !this.mobileAppInstanceId.equals(rhs.getMobileAppInstanceId())) {
                        return false;
                    }

                    return true;
                }
            }

            return false;
        }
    }

    public String getMobileAppInstanceId() {
        return this.mobileAppInstanceId;
    }

    public int getLcMessageVersion() {
        return this.lcMessageVersion;
    }

    public InterfaceType getRfInterface() {
        return this.rfInterface;
    }

    public int hashCode() {
        // Each field is folded in with multiplier 31, in the same order that equals checks them,
        // so equal messages hash alike; source and destination must be non-null.
        int result = 11129 + this.source.hashCode();
        result = result * 31 + this.destination.hashCode();
        result = result * 31 + (null != this.data ? Arrays.hashCode(this.data) : 0);
        result = result * 31 + (null != this.fileInfo ? this.fileInfo.hashCode() : 0);
        result = result * 31 + Long.valueOf(this.mobileAppId).hashCode();
        result = result * 31 + (null != this.mobileAppInstanceId ? this.mobileAppInstanceId.hashCode() : 0);
        return result;
    }

    public DeviceRole getSource() {
        return this.source;
    }

    public int getStorageVersion() {
        return this.storageVersion;
    }

    public String toString() {
        // Shows only the payload length and the source and destination labels, never the payload
        // bytes.
        return "LC Message with " + this.data.length + " bytes, source: " + this.source + " / destination: " + this.destination;
    }
}
