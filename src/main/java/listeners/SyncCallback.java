package listeners;

import sdk.model.SdkStatus;

/**
 * Told when a synchronisation with the backend fails.
 */
public interface SyncCallback {
    void onError(SdkStatus status);
}
