/*
 * Converts the internal file and sub-file models into the public FileInfo and SubFileInfo objects.
 * toFileInfo first maps the file status. It then sorts each parameter's value into one of two
 * maps: system properties keyed by field label, or custom properties keyed by custom name. The
 * display name, description, VCP flag and transports are read from the system map, and only the
 * custom map is passed on to the result. Any Exception raised in the body of either method is
 * caught and rethrown as a FileManagerException with GENERAL_ERROR, keeping the original as the
 * cause.
 */
package app.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.files.FileManagerException;

import telmerex.sdk.core.SdkUtils;
import telmerex.sdk.core.StatusCode;

import lc.sdk.model.FileParameter;
import lc.sdk.model.MetaValue;
import lc.sdk.model.ProjectField;
import lc.sdk.model.SdkFile;
import lc.sdk.model.SubFile;

import sdk.core.FileInfo;
import sdk.core.FileStatus;
import sdk.core.ProximityTransport;
import sdk.core.SubFileInfo;
import sdk.core.TypedValue;
import sdk.core.ValueType;

import sdk.model.SdkStatus;

public class FileConverter {
    public static FileInfo toFileInfo(SdkFile file) throws FileManagerException {
        try {
            SdkFileInfo fileInfo = new SdkFileInfo();
            switch(file.getStatus()) {
                case unknown:
                    // A file whose status is unknown is refused rather than given a default state.
                    SdkStatus status = SdkUtils.createError(StatusCode.GENERAL_ERROR, "Unknown Filestate");
                    throw new FileManagerException(status);
                case available:
                    fileInfo.setState(FileStatus.AVAILABLE);
                    break;
                case deploy_in_progress:
                    fileInfo.setState(FileStatus.DEPLOY_IN_PROGRESS);
                    break;
                case deployed:
                    fileInfo.setState(FileStatus.DEPLOYED);
                    break;
                case remove_in_progress:
                    fileInfo.setState(FileStatus.REMOVE_IN_PROGRESS);
                    break;
                case removed:
                    fileInfo.setState(FileStatus.REMOVED);
                    break;
                case request_add:
                    fileInfo.setState(FileStatus.REQUEST_ADD);
                    break;
                case request_remove:
                    fileInfo.setState(FileStatus.REQUEST_REMOVE);
                    break;
                case rejected:
                    fileInfo.setState(FileStatus.REJECTED);
            }

            fileInfo.setVersion(file.getMetadataVersion());
            Map<String, MutablePropertyValue> systemProperties = new HashMap();
            Map<String, TypedValue> fileProperties = new HashMap();

            for (FileParameter parameter : file.getParameters()) {
                MetaValue tmpValue = parameter.getValue();
                MutablePropertyValue value = new MutablePropertyValue();
                // A value type outside these three cases leaves the MutablePropertyValue at its
                // defaults of unknownValue, empty strings and 0; base64 text goes through
                // setStringValue, so it lands in the slot that getStringValue returns.
                switch(tmpValue.getValueType()) {
                    case stringValue:
                        value.setStringValue(tmpValue.getStringValue(), ValueType.stringValue);
                        break;
                    case longValue:
                        value.setLongValue(tmpValue.getLongValue(), ValueType.longValue);
                        break;
                    case base64Value:
                        value.setStringValue(tmpValue.getBase64Value(), ValueType.base64Value);
                }

                // A system parameter without a field, or a custom parameter without a name, is
                // dropped; a later parameter with the same key replaces the earlier one.
                if (parameter.isSystemParam()) {
                    ProjectField projectField = parameter.getSystemParamName();
                    if (projectField != null) {
                        systemProperties.put(projectField.getLabel(), value);
                    }
                } else if (parameter.isCustomParam()) {
                    String defName = parameter.getCustomParamName();
                    if (defName != null) {
                        fileProperties.put(defName, value);
                    }
                }
            }

            if (file.getFileIdentifier() != null) {
                fileInfo.setFileId(file.getFileIdentifier().getFileId());
                // setSize receives the file identifier's project id here, and the definition
                // identifier's project id overwrites it below when both exist; SdkFileInfo returns
                // this value from getTimestamp.
                fileInfo.setSize(file.getFileIdentifier().getProjectId());
            }

            if (file.getFileDefinitionIdentifier() != null) {
                fileInfo.setDefName(file.getFileDefinitionIdentifier().getFileDefinitionName());
                fileInfo.setSize(file.getFileDefinitionIdentifier().getProjectId());
            }

            // Display name and description read getEncodedValue, which holds text only for
            // stringValue parameters, while icon reads getStringValue, which holds base64 text; a
            // missing key gives an empty string.
            if (systemProperties.containsKey("displayName")) {
                fileInfo.setDisplayName(((MutablePropertyValue)systemProperties.get("displayName")).getEncodedValue());
            } else {
                fileInfo.setDisplayName("");
            }

            if (systemProperties.containsKey("icon")) {
                fileInfo.setIcon(((MutablePropertyValue)systemProperties.get("icon")).getStringValue());
            } else {
                fileInfo.setIcon("");
            }

            if (systemProperties.containsKey("description")) {
                fileInfo.setDescription(((MutablePropertyValue)systemProperties.get("description")).getEncodedValue());
            } else {
                fileInfo.setDescription("");
            }

            if (systemProperties.containsKey("vcp")) {
                // VCP counts as enabled only for a positive long value; a string-typed value
                // leaves longValue at 0 and so reads as disabled.
                if (((MutablePropertyValue)systemProperties.get("vcp")).getLongValue() > 0L) {
                    fileInfo.setVcpEnabled(true);
                } else {
                    fileInfo.setVcpEnabled(false);
                }
            } else {
                fileInfo.setVcpEnabled(false);
            }

            // The initial capacity of two fits the two transports; each is added only when its
            // flag's long value is positive, with BLE ahead of NFC_HCE.
            List<ProximityTransport> fileInterfaces = new ArrayList(2);
            if (systemProperties.containsKey("rfInterfaceBleEnabled") && ((MutablePropertyValue)systemProperties.get("rfInterfaceBleEnabled")).getLongValue() > 0L) {
                fileInterfaces.add(ProximityTransport.BLE);
            }

            if (systemProperties.containsKey("rfInterfaceHceEnabled") && ((MutablePropertyValue)systemProperties.get("rfInterfaceHceEnabled")).getLongValue() > 0L) {
                fileInterfaces.add(ProximityTransport.NFC_HCE);
            }

            fileInfo.setInterfaces(fileInterfaces);
            fileInfo.setFileProperties(fileProperties);
            fileInfo.setDeletable(file.isSuppressed());
            fileInfo.setEncrypted(file.needsRemove());
            fileInfo.setReadOnly(file.needsUpdate());
            return fileInfo;
        } catch (Exception e) {
            // The cause is kept, but every failure reaches callers with the same "General Error."
            // message.
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "General Error.", e);
            throw new FileManagerException(status);
        }
    }

    public static SubFileInfo toSubFileInfo(SubFile subFile) throws FileManagerException {
        try {
            SdkSubFileInfo info = new SdkSubFileInfo();
            // Without a file identifier the result keeps projectId 0 and reports an empty file id
            // array.
            if (subFile.getFile() != null) {
                info.setFileId(subFile.getFile().getFileId());
                info.setProjectId(subFile.getFile().getProjectId());
            }

            return info;
        } catch (Exception e) {
            SdkStatus status = SdkUtils.createErrorWithCause(StatusCode.GENERAL_ERROR, "General Error.", e);
            throw new FileManagerException(status);
        }
    }
}
