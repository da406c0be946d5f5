package hce.host;

import app.nfc.hce.HceState;
import app.nfc.hce.NfcAdapterState;
import lib.AidMode;

import java.util.UUID;

/**
 * Listener for the events of the HCE lib
 */
public interface HceListener {

    /**
     * This listener is used to inform someone that the state has changed
     *
     * @param state the new state of the HCE module
     */
    void onStateChanged(NfcAdapterState state);

    /**
     * A message has been successfully sent.
     *
     * @param msgId the identifier for the message sent
     * @param aid   the application id for this message
     */
    void onMessageSent(long msgId, AidMode aid);

    /**
     * An error occurred at the hce lib level. Check state for details about the error.
     *
     * @param state the error state
     */
    void onError(HceState state);

    /**
     * A message was received.
     *
     * @param msgId the identifier that will be used to identify the message
     *              when it is read by the reader.
     * @param aid   the reply filter (based on the A-ID provided by the reader)
     */
    void onMessageReceived(long msgId, AidMode aid);

    /**
     * A send request has been received.
     *
     * @param msgId the identifier that will be used to identify the message
     *              when it is read by the reader.
     * @param aid   the reply filter (based on the A-ID provided by the reader)
     * @param reqId An indicator for a new message sequence.
     */
    void onSendRequest(long msgId, AidMode aid, UUID reqId);

    /**
     * A confirmation for an ack-ed message was received.
     *
     * @param msgId   the identifier for the message sent
     * @param aidMode the application id for this message
     */
    void onAck(long msgId, AidMode aidMode);

    /**
     * Like onSendRequest, but with additional data.
     *
     * @param msgId   the identifier for the last message we received that needs an ack.
     * @param aid     the identifier (A-ID)
     * @param parcel  the additional data
     * @param reqUUID An indicator for a new ack sequence.
     */
    void onSendRequestWithData(long msgId, AidMode aid, byte[] parcel, UUID reqUUID);

    /**
     * An ack has been received.
     *
     * @param msgId the identifier for the message sent
     * @param aid   the application id for this message
     */
    void onReceiveAck(long msgId, AidMode aid);

    /**
     * A message with data has been received.
     *
     * @param msgId   the identifier that will be used to identify the message
     *                when it is read by the reader.
     * @param aid     the reply filter (based on the A-ID provided by the reader)
     * @param parcel  the additional data
     * @param reqUUID An indicator for a new message sequence.
     */
    void onReceiveWithData(long msgId, AidMode aid, byte[] parcel, UUID reqUUID);
}
