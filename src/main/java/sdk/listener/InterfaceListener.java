package sdk.listener;

import sdk.core.SdkStatus;

/**
 * A synchronisation with the backend: started, and done with its status.
 */
public interface InterfaceListener extends BaseListener {
    void onSynchronizing();

    void onSynchronized(SdkStatus status);
}
