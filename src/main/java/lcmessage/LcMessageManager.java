package lcmessage;

import org.json.JSONArray;

import lc.sdk.model.DeviceRole;
import lc.sdk.model.EndpointType;
import lc.sdk.model.FileName;
import lc.sdk.model.LcMessage;
import lc.sdk.rf.InterfaceType;
import telmerex.sdk.core.SdkCallException;
import telmerex.sdk.core.SdkCore;

/**
 * The LC messages a reader leaves for the backend: each is stored numbered, a synchronisation
 * marks the oldest as pending (as many as one upload carries), uploads them and then removes
 * them.
 */
public class LcMessageManager {
    /** The bytes of stored messages one synchronisation marks pending at most. */
    static final int UPLOAD_LIMIT = 50 * 1024;

    private final SdkCore core;
    private int counter;
    private int pendingCount;

    public LcMessageManager(SdkCore core) {
        this.core = core;
    }

    public synchronized void storeMessage(DeviceRole source, EndpointType destination, FileName fileName,
            long mobileAppId, String instanceId, InterfaceType interfaceType, byte[] data) throws LcMessageException {
        try {
            core.sendRequest(new LcMessage(1, counter, source, destination, fileName, mobileAppId, instanceId,
                    interfaceType, data));
            counter++;
        } catch (SdkCallException e) {
            throw new LcMessageException(e.getStatus(), e);
        }
    }

    /** Numbering goes on after the messages already stored. */
    public synchronized void resetCounter() throws LcMessageException {
        try {
            counter = core.getPriority();
        } catch (SdkCallException e) {
            throw new LcMessageException(e.getStatus(), e);
        }
    }

    public synchronized void markPending() throws LcMessageException {
        try {
            pendingCount = core.getParam(UPLOAD_LIMIT);
        } catch (SdkCallException e) {
            throw new LcMessageException(e.getStatus(), e);
        }
    }

    public synchronized JSONArray getPendingMessages() throws LcMessageException {
        try {
            return core.getStoredCards();
        } catch (SdkCallException e) {
            throw new LcMessageException(e.getStatus(), e);
        }
    }

    /** The pending messages were uploaded: they are removed. */
    public synchronized void clearPending() throws LcMessageException {
        try {
            core.getCount();
            pendingCount = 0;
        } catch (SdkCallException e) {
            throw new LcMessageException(e.getStatus(), e);
        }
    }

    public synchronized int getPendingCount() {
        return pendingCount;
    }
}
