package listeners;

import sdk.model.SdkErrorException;
import sdk.model.SdkStatus;

/**
 * Receives the answers of the backend's registration calls.
 */
public interface SdkListener {
    void onInitiated(SdkStatus status, String mobileAppInstanceId);

    void onInitiateFailed(SdkStatus status);

    /**
     * A failure to keep the new device id is thrown, and is then reported as a failed
     * registration.
     */
    void onRegistered(SdkStatus status, String deviceId) throws SdkErrorException;

    void onRegisterFailed(SdkStatus status);

    void onUnregistered(SdkStatus status);

    void onUpdated(SdkStatus status);
}
