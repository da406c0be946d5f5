/*
 * Translates internal failures into the public status objects. fromThrowable takes the status
 * carried by an SdkBaseException, or wraps any other throwable as a general error with reason code
 * 1 and its message. It then delegates to fromResult. fromResult derives an error category and a
 * numeric code from the status code and its reason code. It returns an SdkResult that pairs the
 * caller's ResultCode with an ErrorStatus holding the reason description.
 */
package app.sdk;

import telmerex.sdk.core.StatusCode;
import sdk.core.ErrorInfo.ErrorCategory;
import sdk.core.ErrorInfo.ErrorCode;
import sdk.core.ResultCode;
import sdk.core.SdkStatus;
import sdk.model.SdkBaseException;
import sdk.model.SdkReason;
import sdk.plugin.PluginErrorCode;

public class ErrorMapper {
    public static SdkStatus fromThrowable(ResultCode action, Throwable exception) {
        sdk.model.SdkStatus status;
        if (exception instanceof SdkBaseException) {
            status = ((SdkBaseException)exception).getStatus();
        } else {
            // A null or empty message becomes "GENERAL ERROR", so the wrapped reason always has
            // some description.
            String msg = exception.getMessage() != null && exception.getMessage().length() > 0 ? exception.getMessage() : "GENERAL ERROR";
            SdkReason reason = new SdkReason(1, msg);
            status = new sdk.model.SdkStatus(sdk.model.SdkStatus.StatusCode.GENERAL_ERROR, reason);
        }

        return fromResult(action, status);
    }

    public static SdkStatus fromResult(ResultCode action, sdk.model.SdkStatus status) {
        // These defaults stay in force for any branch that does not overwrite them: the SDK_ERROR
        // category with the GENERAL_ERROR code.
        ErrorCategory category = ErrorCategory.SDK_ERROR;
        int errorCode = ErrorCode.GENERAL_ERROR.getCode();
        switch(status.getCode()) {
            case OK:
                category = ErrorCategory.OK;
                errorCode = ErrorCode.OK.getCode();
                break;
            case BACKEND_ERROR:
                // Backend failures keep the SDK_ERROR category; the reason code is decoded as a
                // transport status, and the network, SSL, timeout, pinning and bad-response cases
                // all collapse into BACKEND_COMMUNICATION_ERROR, while values not listed keep the
                // GENERAL_ERROR default.
                app.filesync.model.StatusCode remoteStatusCode = app.filesync.model.StatusCode.fromCode(status.getReason().getCode());
                switch(remoteStatusCode) {
                    case HTTP_NETWORK_PROBLEM:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PINNING:
                    case INVALID_RESPONSE:
                        errorCode = ErrorCode.BACKEND_COMMUNICATION_ERROR.getCode();
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        errorCode = ErrorCode.BACKEND_CONFIGURATION_ERROR.getCode();
                        break;
                    case UNKNOWN_OPERATION:
                    case GENERAL_ERROR:
                    case OK:
                        errorCode = ErrorCode.GENERAL_ERROR.getCode();
                }
                break;
            case BACKEND_REMOTE_ERROR:
                // Remote and HTTP errors pass the reason code through unchanged under their own
                // category, so an HTTP reason code of 404 gives HTTP_ERROR with code 404;
                // ErrorStatus.getErrorCode reports GENERAL_ERROR for these, because it decodes
                // only SDK_ERROR codes.
                category = ErrorCategory.BACKEND_ERROR;
                errorCode = status.getReason().getCode();
                break;
            case BACKEND_HTTP_ERROR:
                category = ErrorCategory.HTTP_ERROR;
                errorCode = status.getReason().getCode();
                break;
            case PLUGIN_ERROR:
                // Plugin reason codes map onto the two queue-full codes and FILE_NOT_FOUND; every
                // other plugin code becomes GENERAL_ERROR.
                PluginErrorCode plugCode = PluginErrorCode.fromCode(status.getReason().getCode());
                switch(plugCode) {
                    case LC_MESSAGE_QUEUE_FULL:
                        errorCode = ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode();
                        break;
                    case LC_SERVICE0_QUEUE_FULL:
                        errorCode = ErrorCode.PASSWORD_QUEUE_FULL.getCode();
                        break;
                    case FILE_NOT_FOUND:
                        errorCode = ErrorCode.FILE_NOT_FOUND.getCode();
                        break;
                    default:
                        errorCode = ErrorCode.GENERAL_ERROR.getCode();
                }
                break;
            case CORE_ERROR:
                // Core codes map onto their public counterparts where one exists; OK and the
                // file-format and storage-data codes become GENERAL_ERROR, and any core code not
                // listed keeps the default.
                StatusCode coreStatusCode = StatusCode.fromCode(status.getReason().getCode());
                switch(coreStatusCode) {
                    case OK:
                    case FILE_INVALID:
                    case INVALID_STORAGE_DATA:
                    case FILE_CONVERSION_ERROR:
                    case GENERAL_ERROR:
                        errorCode = ErrorCode.GENERAL_ERROR.getCode();
                        break;
                    case WRONG_PARAMETER:
                        errorCode = ErrorCode.WRONG_PARAMETER.getCode();
                        break;
                    case FILE_NOT_FOUND:
                        errorCode = ErrorCode.FILE_NOT_FOUND.getCode();
                        break;
                    case WRONG_FILE_STATE:
                        errorCode = ErrorCode.FILE_IN_WRONG_STATE.getCode();
                        break;
                    case SDK_NOT_REGISTERED:
                        errorCode = ErrorCode.SDK_NOT_REGISTERED.getCode();
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        errorCode = ErrorCode.INTERFACE_NOT_REGISTERED.getCode();
                        break;
                    case NOT_STARTED:
                        errorCode = ErrorCode.NOT_STARTED.getCode();
                        break;
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        errorCode = ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL.getCode();
                        break;
                    case DEVICE_STORAGE_FULL:
                        errorCode = ErrorCode.DEVICE_STORAGE_FULL.getCode();
                }
                break;
            default:
                errorCode = ErrorCode.GENERAL_ERROR.getCode();
        }

        ErrorStatus details = new ErrorStatus(category, errorCode, status.getReason().getDescription());
        // The action passed in becomes the result code unchanged, so isSuccess on the returned
        // SdkResult depends only on action and not on the mapped error.
        return new SdkResult(action, details);
    }
}
