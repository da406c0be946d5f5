/*
 * Represents one managed file, identified either by a FileName or by a FileDefinitionIdentifier,
 * with its status, metadata version, parameter list and bookkeeping flags. Static factories build
 * it from stored JSON, a WalletApplication or a FileRecord, and toJson and toSdkFile convert it
 * back out; each factory sets an identifier together with its cached string form. mergeFrom folds
 * a newer copy into an existing record and reports through changed whether anything differed. The
 * suppressed, needsUpdate and needsRemove setters raise a dirty flag that consumeDirty reads and
 * clears. Equality and hashing use only the two identifiers.
 */
package lc.sdk.model;

import com.idconnect.params.WalletApplication;
import com.idconnect.params.WalletMetadata;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.filesync.model.FileDefinitionId;
import app.filesync.model.FileInfo;
import app.filesync.model.FileRecord;
import app.filesync.model.FileState;
import app.filesync.model.MetadataItem;
import app.filesync.model.TargetPlugin;
import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;
import sdk.model.FileId;
import sdk.model.SdkStatus;

public final class SdkFile {

    /**
     * JSON keys shared by toJson and fromJson. Renaming one breaks the reading of records stored
     * under the old key.
     */
    private static String KEY_RFU1 = "RFU1";
    private static String KEY_RFU2 = "RFU2";
    private static String KEY_RFU3 = "RFU3";
    private static String KEY_STORAGE_VERSION = "storageVersion";
    private static String KEY_FILE_TYPE = "fileType";
    private static String KEY_FILE_VERSION = "fileVersion";
    private static String KEY_FILE_STATUS = "fileStatus";
    private static String KEY_FILE_ID = "fileId";
    private static String KEY_FILE_DEFINITION_ID = "fileDefinitionId";
    private static String KEY_METADATA_VERSION = "metadataVersion";
    private static String KEY_METADATA = "metadata";
    private static String KEY_META = "meta";
    private static String KEY_TARGET_PLUGIN = "targetPlugin";
    private static String KEY_MISSING_SE_DATA = "missingSeData";
    private static String KEY_FILE_VALID = "fileValid";
    private static String KEY_RFU0 = "RFU0";

    /**
     * Storage format fields. Every converting factory sets storageVersion to 3 and the others to
     * 0, while fromJson restores whatever was stored.
     */
    private int storageVersion = 3;
    private int fileVersion = 0;
    private int fileType = 0;
    private int rfu0 = 0;
    private int rfu1 = 0;
    private int rfu2 = 0;
    private int rfu3 = 0;
    private ResourceStatus status = ResourceStatus.unknown;
    /**
     * Each factory sets exactly one identifier: fileIdentifier when a concrete file name is known,
     * fileDefinitionIdentifier otherwise. mergeFrom can later add the other one. getProjectId and
     * updateIdentifier need at least one of them to be non-null.
     */
    private FileName fileIdentifier = null;
    private FileDefinitionIdentifier fileDefinitionIdentifier = null;
    private long metadataVersion = 0;
    private List<FileParameter> parameters = new ArrayList();
    /**
     * True only when the parameters came from a metadata source. toJson writes the parameter list
     * only when this is set.
     */
    private boolean hasMetadata = false;
    private ProtocolVersion targetPlugin = ProtocolVersion.unknown;
    private boolean missingSeData = false;
    private boolean fileValid = false;
    /**
     * changed reports the outcome of the last mergeFrom. dirty records any actual change to
     * suppressed, needsUpdate or needsRemove until consumeDirty clears it.
     */
    private boolean changed = false;
    private boolean suppressed = false;
    private boolean needsUpdate = false;
    private boolean needsRemove = false;
    private boolean dirty = false;
    /**
     * Supplied by the caller and never written by toJson. A value of 0 means there is no local id,
     * and getIdentifier then falls back to displayId.
     */
    private long localId = 0;
    private String displayId = "";
    /**
     * Cached string forms of the identifiers, which the factories and mergeFrom keep in step with
     * the identifiers.
     */
    private String fileIdString = "";
    private String fileDefinitionIdString = "";

    private void markDirty(){
        this.dirty = true;
    }

    /**
     * localId and displayId come from the caller because the JSON does not hold them. Every plain
     * key is required: getInt, getString and getBoolean throw JSONException when a key is missing.
     * ResourceStatus.valueOf throws IllegalArgumentException for a status name that is not a
     * constant.
     */
    public static SdkFile fromJson(long localId, String displayId, JSONObject rootJson) throws JSONException {
        SdkFile sdkFile = new SdkFile();

        sdkFile.localId = localId;
        sdkFile.displayId = displayId;
        sdkFile.storageVersion = rootJson.getInt(KEY_STORAGE_VERSION);
        sdkFile.status = ResourceStatus.valueOf(rootJson.getString(KEY_FILE_STATUS));
        sdkFile.fileType = rootJson.getInt(KEY_FILE_TYPE);
        sdkFile.fileVersion = rootJson.getInt(KEY_FILE_VERSION);
        sdkFile.rfu0 = rootJson.getInt(KEY_RFU0);
        sdkFile.rfu1 = rootJson.getInt(KEY_RFU1);
        sdkFile.rfu2 = rootJson.getInt(KEY_RFU2);
        sdkFile.rfu3 = rootJson.getInt(KEY_RFU3);

        // A file id wins when both identifiers are stored; the definition id is used only when no
        // file id is present.
        if (rootJson.has(KEY_FILE_ID)) {
            sdkFile.fileIdentifier = FileName.fromJson(rootJson.getJSONObject(KEY_FILE_ID));
            sdkFile.fileIdString = sdkFile.fileIdentifier.computeKey();
        } else if  (rootJson.has(KEY_FILE_DEFINITION_ID)) {
            sdkFile.fileDefinitionIdentifier = FileDefinitionIdentifier.fromJson(rootJson.getJSONObject(KEY_FILE_DEFINITION_ID));
            sdkFile.fileDefinitionIdString = sdkFile.fileDefinitionIdentifier.toEncodedId();
        } else {
            throw new JSONException("No FileIdentifier or FileDefinitionIdentifier found");
        }

        sdkFile.metadataVersion = rootJson.getInt(KEY_METADATA_VERSION);
        // hasMetadata is set inside the loop, so an empty meta array leaves it false. This matches
        // toJson, which omits the metadata when the list is empty.
        if (rootJson.has(KEY_METADATA)) {
            JSONArray metadata = rootJson.getJSONObject(KEY_METADATA).getJSONArray(KEY_META);
            for (int i=0; i < metadata.length(); i++){
                sdkFile.hasMetadata = true;
                FileParameter parameter = FileParameter.fromJson(metadata.getJSONObject(i));
                sdkFile.parameters.add(parameter);
            }
        }

        sdkFile.targetPlugin = ProtocolVersion.valueOf(rootJson.getString(KEY_TARGET_PLUGIN));
        sdkFile.missingSeData = rootJson.getBoolean(KEY_MISSING_SE_DATA);
        sdkFile.fileValid = rootJson.getBoolean(KEY_FILE_VALID);

        return sdkFile;
    }

    /**
     * Every failure, including the SdkFileExceptions raised inside the try, is caught by the outer
     * handler. It reaches the caller as a FILE_CONVERSION_ERROR built with the original exception
     * as its cause.
     */
    public static SdkFile fromWalletApplication(WalletApplication input) throws SdkFileException {
        try {
            if ((input.getParentId() != null) && (!input.getParentId().isEmpty())){
                SdkStatus status = SdkUtils.createError(StatusCode.FILE_CONVERSION_ERROR, "Can not convert media definition");
                throw new SdkFileException(status);
            }

            SdkFile sdkFile = new SdkFile();

            sdkFile.storageVersion = 3;
            sdkFile.fileVersion = 0;
            sdkFile.fileType = 0;
            sdkFile.rfu0 = 0;
            sdkFile.rfu1 = 0;
            sdkFile.rfu2 = 0;
            sdkFile.rfu3 = 0;

            // An unlisted application status becomes unknown. The record is still built, but
            // toSdkFile will refuse to convert it.
            switch (input.getAppStatus()) {
                case DEPLOYED: {
                    sdkFile.status = ResourceStatus.deployed;
                    break;
                }
                case AVAILABLE: {
                    sdkFile.status = ResourceStatus.available;
                    break;
                }
                case REMOVED: {
                    sdkFile.status = ResourceStatus.removed;
                    break;
                }
                case DEPLOY_IN_PROGRESS: {
                    sdkFile.status = ResourceStatus.deploy_in_progress;
                    break;
                }
                case REMOVE_IN_PROGRESS: {
                    sdkFile.status = ResourceStatus.remove_in_progress;
                    break;
                }
                case REJECTED: {
                    sdkFile.status = ResourceStatus.rejected;
                    break;
                }
                case REQUEST_ADD: {
                    sdkFile.status = ResourceStatus.request_add;
                    break;
                }
                case REQUEST_REMOVE: {
                    sdkFile.status = ResourceStatus.request_remove;
                    break;
                }
                default: sdkFile.status = ResourceStatus.unknown;
            }

            // The wallet app id must split on # into exactly three parts: definition id, customer
            // app id and project id. For example, DEF#CUST#42 gives definition DEF and project 42.
            // String.split drops trailing empty parts, so DEF#CUST# yields two parts and is
            // rejected.
            String[] customerApplicationIdParts = input.getWalletAppId().split("#");
            if (customerApplicationIdParts.length != 3) {
                SdkStatus status = SdkUtils.createError(StatusCode.FILE_CONVERSION_ERROR, "Customer app id and not found");
                throw new SdkFileException(status);
            }

            String fileDefinitionId = customerApplicationIdParts[0];
            String customerAppId = customerApplicationIdParts[1];
            String projectId = customerApplicationIdParts[2];
            int fileId = input.getQualifier();
            // A non-numeric project part throws NumberFormatException, which the outer handler
            // converts.
            long myProjectId = Long.parseLong(projectId);

            // Deployed applications get a concrete 12-byte file name. Every other status is stored
            // under the definition identifier and its encoded id.
            if (sdkFile.getStatus() == ResourceStatus.deployed) {

                // 12-byte file name: up to 8 bytes of the definition id, then the 4-byte qualifier
                byte[] fileIDName = new byte[12];
                Arrays.fill(fileIDName,(byte) 0);

                byte[] byteUtf8Prefix = fileDefinitionId.getBytes(Charset.defaultCharset());
                byte[] byteFileId = SdkUtils.intToBytes(fileId);

                // Copies at most 8 prefix bytes. For DEF, bytes 0 to 2 hold D, E and F and bytes 3
                // to 7 stay zero, while a longer id is cut after its eighth byte. Bytes 8 to 11
                // then take 4 bytes of the qualifier.
                System.arraycopy(byteUtf8Prefix, 0, fileIDName, 0, byteUtf8Prefix.length < 8 ? byteUtf8Prefix.length : 8);
                System.arraycopy(byteFileId, 0, fileIDName, 8, 4);

                sdkFile.fileIdentifier = new FileName(myProjectId, fileIDName);
                sdkFile.fileIdString = sdkFile.fileIdentifier.computeKey();
            } else {
                sdkFile.fileDefinitionIdentifier = new FileDefinitionIdentifier(myProjectId, fileDefinitionId);
                sdkFile.fileDefinitionIdString = sdkFile.fileDefinitionIdentifier.toEncodedId();
            }

            // The metadata version arrives as a string. Integer.parseInt throws on non-numeric
            // text, and the outer handler converts that failure.
            sdkFile.metadataVersion = Integer.parseInt(input.getMetadataVersion());

            WalletMetadata metadata = input.getMetadata();

            // Each standard field is always added, with a null source text stored as an empty
            // string, so the result always carries displayName, icon and description parameters.
            String displayName = metadata.getName();
            if (displayName == null) displayName = "";
            MetaValue displayNameValue = new MetaValue(displayName, MetaValueType.stringValue);
            FileParameter displayNameParam = new FileParameter(ProjectField.displayName, displayNameValue);
            sdkFile.parameters.add(displayNameParam);

            String icon = metadata.getIcon();
            if (icon == null) icon = "";
            MetaValue iconValue = new MetaValue(icon, MetaValueType.base64Value);
            FileParameter iconParam = new FileParameter(ProjectField.icon, iconValue);
            sdkFile.parameters.add(iconParam);

            String description = metadata.getDescription();
            if  (description == null) description = "";
            MetaValue metaValue = new MetaValue(description, MetaValueType.stringValue);
            FileParameter metaParam = new FileParameter(ProjectField.description, metaValue);
            sdkFile.parameters.add(metaParam);

            sdkFile.hasMetadata = true;

            // The vcp, BLE and HCE parameters get the fixed values 0, 1 and 0 rather than values
            // read from the application.
            MetaValue vcpValue = new MetaValue(0L, MetaValueType.longValue);
            FileParameter vcpParam = new FileParameter(ProjectField.vcp, vcpValue);
            sdkFile.parameters.add(vcpParam);

            MetaValue rfBleValue = new MetaValue(1L, MetaValueType.longValue);
            FileParameter rfBleParam = new FileParameter(ProjectField.rfInterfaceBleEnabled, rfBleValue);
            sdkFile.parameters.add(rfBleParam);

            MetaValue rfHceValue = new MetaValue(0L, MetaValueType.longValue);
            FileParameter rfHceParam = new FileParameter(ProjectField.rfInterfaceHceEnabled, rfHceValue);
            sdkFile.parameters.add(rfHceParam);

            // Integer values become long-typed MetaValues and String values become string-typed
            // ones. Any other type is skipped, and an entry whose conversion throws is skipped
            // without affecting the rest.
            Map<String, Object> params = input.getMetadata().getCustomParameters();
            if (params == null) params = new HashMap<>();
            if (params.isEmpty() == false){
                for(Map.Entry<String, Object> entry : params.entrySet()) {
                    try {
                        MetaValue value;
                        Object paramValue = entry.getValue();
                        if (paramValue instanceof Integer) {
                            value = new MetaValue((int)paramValue, MetaValueType.longValue);
                        } else if (paramValue instanceof  String) {
                            value = new MetaValue((String) entry.getValue(), MetaValueType.stringValue);
                        } else {
                            continue;
                        }
                        FileParameter parameter = new FileParameter(entry.getKey(), value);
                        sdkFile.parameters.add(parameter);
                    } catch (Exception ex) { }
                }
            }

            // Converted applications always target PL1 and are marked valid with no missing SE
            // data.
            sdkFile.targetPlugin = ProtocolVersion.PL1;
            sdkFile.missingSeData = false;
            sdkFile.fileValid = true;

            return sdkFile;

        } catch (Exception ex) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.FILE_CONVERSION_ERROR, "Can not convert file", ex);
            throw new SdkFileException(status);
        }
    }

    /**
     * Maps a FileRecord to a new record. Any failure, including the exceptions thrown inside the
     * try, is rethrown as FILE_INVALID with the cause attached.
     */
    public static SdkFile fromSdkFile(FileRecord input) throws SdkFileException {
        try {
            SdkFile sdkFile = new SdkFile();

            sdkFile.storageVersion = 3;
            sdkFile.fileVersion = 0;
            sdkFile.fileType = 0;
            sdkFile.rfu0 = 0;
            sdkFile.rfu1 = 0;
            sdkFile.rfu2 = 0;
            sdkFile.rfu3 = 0;

            FileInfo fileInfo = input.getFileInfo();

            FileState state = input.getFileInfo().getFileState();

            // Each listed FileState maps to its ResourceStatus counterpart. A state not listed
            // becomes unknown, which toSdkFile later refuses to convert back.
            switch (state) {
                case deployed: {
                    sdkFile.status = ResourceStatus.deployed;
                    break;
                }
                case available: {
                    sdkFile.status = ResourceStatus.available;
                    break;
                }
                case removed: {
                    sdkFile.status = ResourceStatus.removed;
                    break;
                }
                case deployInProgress: {
                    sdkFile.status = ResourceStatus.deploy_in_progress;
                    break;
                }
                case removeInProgress: {
                    sdkFile.status = ResourceStatus.remove_in_progress;
                    break;
                }
                case rejected: {
                    sdkFile.status = ResourceStatus.rejected;
                    break;
                }
                case requestAdd: {
                    sdkFile.status = ResourceStatus.request_add;
                    break;
                }
                case requestRemove: {
                    sdkFile.status = ResourceStatus.request_remove;
                    break;
                }
                default: sdkFile.status = ResourceStatus.unknown;
            }

            // A file name takes precedence over a definition identifier; when neither is set, the
            // record is rejected.
            if (fileInfo.getFileName() != null) {
                sdkFile.fileIdentifier = new FileName(fileInfo.getFileName().getProjectId(), fileInfo.getFileName().getFileId());
                sdkFile.fileIdString = sdkFile.fileIdentifier.computeKey();
            } else if (fileInfo.getFileDefinitionIdentifier() != null) {
                sdkFile.fileDefinitionIdentifier = new FileDefinitionIdentifier(fileInfo.getFileDefinitionIdentifier().getProjectId(), fileInfo.getFileDefinitionIdentifier().getFileDefinitionName());
                sdkFile.fileDefinitionIdString = sdkFile.fileDefinitionIdentifier.toEncodedId();
            } else {
                SdkStatus status = SdkUtils.createError(StatusCode.FILE_INVALID, "File Identifier and File Definition Identifier not set");
                throw new SdkFileException(status);
            }

            sdkFile.metadataVersion = fileInfo.getMetadataVersion();

            // Parameters are copied only when the record has a metadata list and its metadata flag
            // is set. Invalid items, which have neither a system nor a custom name, are dropped.
            // Without the flag, hasMetadata is false and the list stays empty.
            if (input.getMetadata() != null) {
                if (input.hasMetadataFlag()) {
                    sdkFile.hasMetadata = true;
                    for (MetadataItem item : input.getMetadata()) {
                        if (FileParameter.fromSdkParameter(item).isValid()) {
                            sdkFile.parameters.add(FileParameter.fromSdkParameter(item));
                        }
                    }
                } else {
                    sdkFile.hasMetadata = false;
                    sdkFile.parameters.clear();
                }
            }

            if (input.getTargetPlugin() == TargetPlugin.PL1) {
                sdkFile.targetPlugin = ProtocolVersion.PL1;
            } else {
                sdkFile.targetPlugin = ProtocolVersion.unknown;
            }
            sdkFile.missingSeData = false;
            sdkFile.fileValid = true;

            return sdkFile;
        } catch (Exception ex) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.FILE_INVALID, "File not valid", ex);
            throw new SdkFileException(status);
        }
    }

    /**
     * Returns the first stored parameter of the same kind with the same name, or null. System and
     * custom names never match each other, even when their text looks alike.
     */
    private FileParameter findParameter(FileParameter input) {
        for (FileParameter parameter: this.parameters) {
            if (parameter.isSystemParam() && input.isSystemParam()) {
                if (parameter.getSystemParamName().equals(input.getSystemParamName())) {
                    return parameter;
                }
            }
            if (parameter.isCustomParam() && input.isCustomParam()) {
                if (parameter.getCustomParamName().equals(input.getCustomParamName())) {
                    return parameter;
                }
            }
        }

        return null;
    }

    /**
     * Copies only the status, the identifier, the metadata version and the missing-SE-data flag;
     * parameters and the target plugin are not transferred. An unknown status or a missing
     * identifier raises an SdkFileException inside the try, and the handler rewraps it as
     * GENERAL_ERROR with the original as its cause.
     */
    public static FileInfo toSdkFile(SdkFile input) throws SdkFileException {
        FileInfo fileInfo = new FileInfo();

        try {
            FileState state = null;
            switch (input.getStatus()) {
                case available: {
                    state = FileState.available;
                    break;
                }
                case deploy_in_progress: {
                    state = FileState.deployInProgress;
                    break;
                }
                case deployed: {
                    state = FileState.deployed;
                    break;
                }
                case remove_in_progress: {
                    state = FileState.removeInProgress;
                    break;
                }
                case removed: {
                    state = FileState.removed;
                    break;
                }
                case request_add: {
                    state = FileState.requestAdd;
                    break;
                }
                case request_remove: {
                    state = FileState.requestRemove;
                    break;
                }
                case rejected: {
                    state = FileState.rejected;
                    break;
                }
                default: {
                    SdkStatus status = SdkUtils.createError(StatusCode.FILE_INVALID, "File state is unknown");
                    throw new SdkFileException(status);
                }
            }

            fileInfo.setFileState(state);
            // A file identifier is preferred when both identifiers are set.
            if (input.fileIdentifier != null) {
                fileInfo.setFileName(new FileId(input.getFileIdentifier().getProjectId(),input.getFileIdentifier().getFileId()));
            } else if (input.fileDefinitionIdentifier != null) {
                fileInfo.setFileDefinitionIdentifier(new FileDefinitionId(input.getFileDefinitionIdentifier().getProjectId(), input.getFileDefinitionIdentifier().getFileDefinitionName()));
            } else {
                SdkStatus status = SdkUtils.createError(StatusCode.FILE_INVALID, "File state is unknown");
                throw new SdkFileException(status);
            }
            fileInfo.setMetadataVersion(input.getMetadataVersion());
            fileInfo.setMissingSeData(input.isMissingSeData());

            return fileInfo;
        } catch (Exception ex) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "Error", ex);
            throw new SdkFileException(status);
        }
    }

    /**
     * status and targetPlugin are put as objects, and fromJson reads them back with valueOf. Their
     * JSON text must therefore be the constant name.
     */
    public static JSONObject toJson(SdkFile input) throws JSONException {
        JSONObject item = new JSONObject();

        item.put(KEY_STORAGE_VERSION, input.storageVersion);
        item.put(KEY_FILE_TYPE, input.fileType);
        item.put(KEY_FILE_VERSION, input.fileVersion);

        item.put(KEY_RFU0, input.rfu0);
        item.put(KEY_RFU1, input.rfu1);
        item.put(KEY_RFU2, input.rfu2);
        item.put(KEY_RFU3, input.rfu3);

        item.put(KEY_FILE_STATUS, input.status);

        // Both identifiers are written when both are set, but fromJson then keeps only the file
        // id.
        if (input.fileIdentifier != null) {
            JSONObject fileId = FileName.toJson(input.fileIdentifier);
            item.put(KEY_FILE_ID, fileId);
        }

        if (input.fileDefinitionIdentifier != null) {
            JSONObject fileDefinitionIdentifier = FileDefinitionIdentifier.toJson(input.fileDefinitionIdentifier);
            item.put(KEY_FILE_DEFINITION_ID, fileDefinitionIdentifier);
        }

        item.put(KEY_METADATA_VERSION, input.metadataVersion);

        JSONObject metadata = new JSONObject();
        JSONArray parameterList = null;;

        // The metadata object is attached before its meta array is filled in. JSONObject keeps the
        // reference, so the array still appears in the output. Nothing is written for an empty
        // list or when hasMetadata is false.
        if (input.parameters.isEmpty() == false){
            if (input.hasMetadata) {
                parameterList = new JSONArray();
                for (FileParameter parameter: input.parameters) {
                    parameterList.put(FileParameter.toJson(parameter));
                }
                item.put(KEY_METADATA, metadata);
            }
            metadata.put(KEY_META, parameterList);
        }

        item.put(KEY_TARGET_PLUGIN, input.targetPlugin);
        item.put(KEY_MISSING_SE_DATA, input.missingSeData);
        item.put(KEY_FILE_VALID, input.fileValid);
        return item;
    }

    public boolean hasFileIdentifier() {
        return (this.fileIdentifier != null);
    }

    public boolean hasMetadata() {
        return this.hasMetadata;
    }

    public boolean isMissingSeData() {
        return this.missingSeData;
    }

    public boolean isSuppressed() {
        return this.suppressed;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public boolean needsUpdate() {
        return this.needsUpdate;
    }

    public boolean needsRemove() {
        return this.needsRemove;
    }

    /**
     * Read-and-clear: returns true once per batch of flag changes, then false until a setter or
     * clearFlags marks the record dirty again.
     */
    public boolean consumeDirty() {
        boolean result = this.dirty;
        if (result) {
            this.dirty = false;
        }
        return result;
    }

    public boolean isFileValid() {
        return this.fileValid;
    }

    /**
     * Resets both pending flags and marks the record dirty only if one of them was set, so
     * repeated calls create no extra dirty notifications.
     */
    public void clearFlags() {
        if (this.needsRemove() == true) {
            this.needsRemove = false;
            markDirty();
        }

        if (this.needsUpdate() == true) {
            this.needsUpdate = false;
            markDirty();
        }
    }

    /**
     * Uses the file name when present and otherwise the SHA-256 hex key of the definition
     * identifier. One of the two must be set, or this throws NullPointerException.
     */
    public void updateIdentifier() {
        if (this.fileIdentifier != null) {
            this.displayId = this.fileIdentifier.getName();
        } else {
            this.displayId = this.fileDefinitionIdentifier.getKey();
        }
    }

    /**
     * Two records are equal when both identifiers match, regardless of status, parameters or
     * flags.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        SdkFile that = (SdkFile) other;

        if (this.fileIdentifier != null ? !this.fileIdentifier.equals(that.fileIdentifier) : that.fileIdentifier != null)
            return false;

        return this.fileDefinitionIdentifier != null ? this.fileDefinitionIdentifier.equals(that.fileDefinitionIdentifier) : that.fileDefinitionIdentifier == null;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    /**
     * Copies newer state from input and sets changed if anything differed. A null identifier in
     * input never clears the current one. missingSeData, fileValid and the pending flags are left
     * as they are.
     */
    public void mergeFrom(SdkFile input) throws SdkFileException {
        this.changed = false;

        if (this.status != input.getStatus()) {
            this.status = input.getStatus();
            this.changed =true;
        }

        if ((input.getFileIdentifier() != null) && (!input.getFileIdentifier().equals(this.fileIdentifier))) {
            this.fileIdentifier =input.getFileIdentifier();
            this.fileIdString = input.getFileIdString();
            this.changed =true;
        }

        if ((input.getFileDefinitionIdentifier() != null) && (!input.getFileDefinitionIdentifier().equals(this.fileDefinitionIdentifier))) {
            this.fileDefinitionIdentifier = input.getFileDefinitionIdentifier();
            this.fileDefinitionIdString = input.getFileDefinitionIdString();
            this.changed =true;
        }

        if (this.metadataVersion != input.getMetadataVersion()) {
            this.metadataVersion =input.getMetadataVersion();
            this.changed =true;
        }

        // Parameters merge only when input has metadata. Unknown-typed values are ignored, and an
        // empty value deletes the matching entry. Any other value replaces or adds the entry and
        // counts as a change, even when it equals the old one.
        if ((input.getParameters() != null) && (input.hasMetadata())) {
            for (FileParameter parameter: input.getParameters()) {
                if (parameter.getValue().getValueType() == MetaValueType.unknownValue) {
                    continue;
                }

                FileParameter myCurrentParameter = this.findParameter(parameter);
                if (parameter.getValue().getValueType() == MetaValueType.emptyValue) {
                    if (myCurrentParameter != null) {
                        this.parameters.remove(myCurrentParameter);
                        this.changed = true;
                    }
                } else {
                    if (myCurrentParameter != null) {
                        this.parameters.remove(myCurrentParameter);
                    }
                    this.parameters.add(parameter);
                    this.hasMetadata = true;
                    this.changed = true;
                }
            }
        }

        if (this.targetPlugin != input.getTargetPlugin()) {
            this.targetPlugin = input.getTargetPlugin();
            this.changed = true;
        }
    }

    /**
     * The suppressed, needsUpdate and needsRemove setters mark the record dirty only on a real
     * change; setChanged and setMissingSeData never do.
     */
    public void setSuppressed(boolean suppress) {
        if (suppress != this.suppressed){
            this.suppressed = suppress;
            markDirty();
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two identifiers as equals, so equal records hash alike.
        int result = 419;
        result = 31 * result + (this.fileIdentifier != null ? this.fileIdentifier.hashCode() : 0);
        result = 31 * result + (this.fileDefinitionIdentifier != null ? this.fileDefinitionIdentifier.hashCode(): 0);
        return result;
    }

    public long getLocalId() {
        return localId;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public FileDefinitionIdentifier getFileDefinitionIdentifier() {
        return fileDefinitionIdentifier;
    }

    public void setMissingSeData(boolean missingSeData) {
        this.missingSeData = missingSeData;
    }

    public String getFileDefinitionIdString() {
        return fileDefinitionIdString;
    }

    public void setNeedsUpdate(boolean needsUpdate) { ;
        if (needsUpdate != this.needsUpdate){
            this.needsUpdate = needsUpdate;
            markDirty();
        }
    }

    /**
     * Returns the live list, so a caller that modifies it changes this record directly.
     */
    public List<FileParameter> getParameters() {
        return parameters;
    }

    public void setNeedsRemove(boolean needsRemove) {
        if (needsRemove != this.needsRemove){
            this.needsRemove = needsRemove;
            markDirty();
        }
    }

    public ResourceStatus getStatus() {
        return status;
    }

    public FileName getFileIdentifier() {
        return fileIdentifier;
    }

    @Override
    public String toString() {
        String id = "Unknown";
        if (this.fileIdentifier != null) {
            id = this.fileIdentifier.toString();
        } else if (this.fileDefinitionIdentifier != null) {
            id = this.fileDefinitionIdentifier.toString();
        }
        return "SDK File with id  " + id + " and state " + status;
    }

    public String getFileIdString() {
        return fileIdString;
    }

    public String getDisplayId() { return displayId; }

    public long getMetadataVersion() { return metadataVersion; }

    /**
     * Prefers the project of the file identifier. With neither identifier set, this throws
     * NullPointerException.
     */
    public long getProjectId() {
        if (fileIdentifier != null) {
            return fileIdentifier.getProjectId();
        }
        return fileDefinitionIdentifier.getProjectId();
    }

    public ProtocolVersion getTargetPlugin() {
        return targetPlugin;
    }

    /**
     * Falls back to displayId while localId is 0, so a record without a local id is named by its
     * display id.
     */
    public String getIdentifier(){
        if (localId == 0){
            return displayId;
        } else {
            return Long.toString(localId);
        }
    }
}
