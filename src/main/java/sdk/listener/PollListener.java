package sdk.listener;

import sdk.core.ProximityTransport;

/**
 * Data a reader polls with.
 */
public interface PollListener extends BaseListener {
    void onPollData(byte[] data, ProximityTransport transport);
}
