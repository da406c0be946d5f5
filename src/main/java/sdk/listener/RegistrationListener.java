package sdk.listener;

import sdk.core.SdkStatus;

/**
 * The device's registration with the backend: started, complete, and unregistered.
 */
public interface RegistrationListener extends BaseListener {
    void onStarted(SdkStatus status);

    void onComplete(SdkStatus status);

    void onUnregistered(SdkStatus status);
}
