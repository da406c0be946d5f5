package sdk.model;

import android.util.Base64;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a file
 */
public final class FileId {

    /**
     * Holds a private copy of at least 12 bytes once constructed, but only the first 12 reach
     * toBytes and the filename.
     */
    private byte[] fileId;
    private long projectId;
    private String filename;

    /**
     * Use this if you have all the required info, and know what you are doing
     *
     * @param projectId the project ID discrete value
     * @param fileId    the file id
     * @throws FileException on errors
     */
    public FileId(long projectId, byte[] fileId) throws FileException {
        this.fileId = new byte[0];
        setProjectId(projectId);
        setFileId(fileId);
        // The filename is derived once here. Later calls to setProjectId or setFileId do not
        // update it.
        byte[] projectPresetFile = toBytes();

        try {
            // The 16 raw bytes encode to 24 Base64 characters, with no line break.
            filename = Base64.encodeToString(projectPresetFile, Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new FileException("Error while generating Filename object", ex);
        }
    }


    /**
     * Create a FileId from the raw bytes.
     *
     * @param fileId the raw data: 4 bytes project id followed by the file id
     * @throws FileException on errors
     */
    public FileId(byte[] fileId) throws FileException
    {
        // Arguments are evaluated left to right, so input shorter than 4 bytes fails in
        // extractProjectId first. Bytes past index 15 are ignored.
        this(extractProjectId(fileId), extractFileId(fileId));
    }

    private static String toHex(byte[] bytes) {
        StringBuffer hexStringBuffer = new StringBuffer();
        if (bytes != null) {

            for (int i = 0; i < bytes.length; i++) {
                hexStringBuffer.append(String.format("%02X", bytes[i]));
            }

        }

        return hexStringBuffer.toString();
    }



    /**
     * Obtain Filename
     *
     * @return filename
     * @throws FileException on errors
     */
    public String getFilename() throws FileException {
        return filename;
    }

    /**
     * Obtain project id
     *
     * @return project Id
     */
    public long getProjectId() {
        return projectId;
    }

    /**
     * Set project id
     *
     * @param projectId project id
     */
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * Obtain file id
     *
     * @return file id
     */
    public byte[] getFileId() {
        // Returns a copy so callers cannot alter the stored id.
        return fileId.clone();
    }

    /**
     * Set new file id
     *
     * @param fileId new fileid
     * @throws FileException on errors
     */
    public void setFileId(byte[] fileId) throws FileException {
        if (fileId == null) {
            throw new FileException("FileId is not valid (null)");
        }
        // Longer arrays are kept whole, and equals and hashCode compare every byte of them.
        if (fileId.length < 12) {
            throw new FileException("File ID is expected to be 12 bytes long, not " + fileId.length);
        }
        // Copied so later changes to the caller's array do not affect this id.
        this.fileId = fileId.clone();
    }

    @Override
    public String toString() {
        return "Project Id: " + projectId + " FileId: " + toHex(fileId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal ids hash alike.
        int hash = this.fileId != null ? Arrays.hashCode(this.fileId) : 474747;
        hash += 798;
        hash += 19;
        return hash + (hash * 23 + Long.valueOf(projectId).hashCode());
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
        final FileId other = (FileId) obj;
        if (this.projectId != other.projectId) {
            return false;
        }
        if (!Arrays.equals(this.fileId, other.fileId)) {
            return false;
        }
        return true;
    }

    private static long extractProjectId(byte[] rawData) throws FileException {
        if (rawData.length < 4) {
            throw new FileException("byte data must be >=4 not " + rawData.length);
        }
        // Big-endian and unsigned, e.g. bytes 00 00 01 02 give 258, and FF FF FF FF gives
        // 4294967295.
        long tmp = 0;
        for (int i = 0; i < 4; i++) {
            tmp = tmp << 8;
            tmp |= (rawData[i] & 0xFF);

        }
        return tmp;
    }


    private static byte[] extractFileId(byte[] rawData) throws FileException {
        if (rawData.length < 16) {
            throw new FileException("byte data must be >=16 not " + rawData.length);
        }
        try {
            return Arrays.copyOfRange(rawData, 4, 16);
        } catch (Exception ex) {
            throw new FileException(ex);
        }
    }

    /**
     * Obtain rawdata from file id.
     *
     * @return raw file id data.
     * @throws FileException on errors
     */
    public byte[] toBytes() throws FileException {
        // Fixed layout: 4 big-endian project id bytes, then file id bytes 0 to 11. Project id bits
        // above 31 are dropped.
        byte[] projectPresetFile = new byte[16];
        try {
            projectPresetFile[0] = (byte) (projectId >> 24 & 0xFF);
            projectPresetFile[1] = (byte) (projectId >> 16 & 0xFF);
            projectPresetFile[2] = (byte) (projectId >> 8 & 0xFF);
            projectPresetFile[3] = (byte) (projectId & 0xFF);
            System.arraycopy(fileId, 0, projectPresetFile, 4, 12);
            return projectPresetFile;
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new FileException("Error while generating filename", ex);
        }

    }

    /**
     * Convert file id to json representation
     *
     * @param fileId the file to convert
     * @return json representation of the file id
     * @throws JSONException on invalid representations
     * @throws FileException on errors
     */
    public static JSONObject toJson(FileId fileId) throws JSONException, FileException {
        JSONObject ret = new JSONObject();
        // Any failure, including a null argument, surfaces as FileException. The filename is not
        // written, because fromJson recomputes it.
        try {
            ret.put("projectId", fileId.getProjectId());
            ret.put("fileId", Base64.encodeToString(fileId.getFileId(), Base64.NO_WRAP));
        } catch (Exception ex) {
            throw new FileException("Error while encoding FileId: " + ex.getLocalizedMessage());
        }
        return ret;
    }


    /**
     * Convert json representation to object
     *
     * @param jsonFileId the json representation to convert
     * @return an instance representing the JSON representation
     * @throws JSONException on conversion errors
     * @throws FileException on invalid representations
     */
    public static final FileId fromJson(JSONObject jsonFileId) throws JSONException, FileException {
        try {
            long projectId = jsonFileId.getLong("projectId");
            // This bound matches the 4-byte raw form.
            if(projectId > 0xFFFFFFFFL)
            {
                throw new FileException("Project ID to big > 4294967295");
            }

            byte[] fileId;

            try {
                fileId = Base64.decode(jsonFileId.getString("fileId"), Base64.NO_WRAP);
            } catch (Exception ex) {
                throw new FileException("Error while decoding FileId: " + ex.getLocalizedMessage());
            }
            // Requires exactly 12 bytes, which is stricter than setFileId.
            if (fileId == null || fileId.length != 12) {
                throw new FileException("File Id not valid");
            }
            return new FileId(projectId, fileId);
        } catch (FileException ex) {
            throw new JSONException(ex.getLocalizedMessage());
        }

    }

    /**
     * Convert String to business object
     *
     * @param filename the filename to convert
     * @return the business object representing the filename
     * @throws FileException on decoding errors
     */
    public static final FileId fromFilename(String filename) throws FileException {
        try {
            // Any decoding or construction failure becomes FileException with the message text
            // only. The cause is not attached.
            byte[] rawData = Base64.decode(filename, Base64.NO_WRAP);
            return new FileId(rawData);

        } catch (Exception ex) {
            throw new FileException("Error while converting filename to bytes " + ex.getLocalizedMessage());
        }
    }
}
