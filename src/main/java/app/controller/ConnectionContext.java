package app.controller;

import app.apdu.SecureChannel;
import app.bridge.LcTypes;
import app.connection.ConnectionType;
import sdk.plugin.PluginErrorCode;
import app.connection.PayloadType;
import app.connection.ProtocolType;
import sdk.model.FileId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

/*
    Object representing a connection context. Contains all data needed for context management.
 */
public class ConnectionContext
{
    /**
     * Context is flagged as answered.
     */
    private boolean answered;

    /**
     * Context has been in progress for too long and may be preempted by another context.
     */
    private boolean busy;

    /**
     * Context is going to be canceled.
     */
    private boolean cancelled;

    /**
     * Context is queued.
     */
    private boolean queued;

    /**
     * SDK Response not yet finished. To be returned later.
     */
    private boolean pendingAnswer;

    /**
     * The tickets for this context.
     */
    private LinkedList<FileId> tickets;

    /**
     * Start time of the elapsed time measurement.
     */
    private long elapsedMillis;

    /* Time at which the context was queued, used for FIFO order */
    private long queuedAt;

    /**
     * Context state.
     */
    private LcTypes.ContextState state;

    /**
     * Key type.
     */
    private LcTypes.KeyType keyType;

    /**
     * Secure channel.
     */
    private SecureChannel transport;

    /**
     * Queue for plain data buffers received over BLE.
     */
    private Queue<byte[]> blePlainQueue;

    /**
     * Queue for encrypted, maced data buffers received over BLE
     */
    private Queue<byte[]> bleEncryptedQueue;

    /**
     * Queue for unprocessed data buffers received over BLE
     */
    private Queue<byte[]> bleRawQueue;

    /**
     * Queue for plain data buffers received over HCE.
     */
    private Queue<byte[]> hcePlainQueue;

    /**
     * Queue for encrypted, maced data buffers received over HCE
     */
    private Queue<byte[]> hceEncryptedQueue;

    /**
     * Queue for unprocessed data buffers received over HCE
     */
    private Queue<byte[]> hceRawQueue;

    /**
     * Connection type, set once at creation.
     */
    private ConnectionType connectionType;

    /**
     * Lock object for synchronous use
     */
    private final Object lock;

    /**
     * Buffer for TAG1 data.
     */
    private ByteArrayOutputStream tag1Buffer;
    /**
     * Flag is set if Tag 1 finished receiving.
     */
    private boolean tag1Complete;

    /**
     * Transaction sequence number
     */
    private int sequence;

    /**
     * Ticket offset
     */
    private long ticketOffset;

    /**
     * Protocol to use.
     */
    private ProtocolType protocol;

    private UUID sessionId;

    /**
     * Set to true once the last Tag 1 segment has arrived; cleared by reset and by initialize.
     */
    public void setTag1Complete(boolean tag1Complete)
    {
        this.tag1Complete = tag1Complete;
    }

    /**
     * Holds the time setQueued(true) was called, or 0 when the context is not queued. Earlier
     * values win in the FIFO check of the context manager.
     */
    public long getQueuedAt()
    {
        synchronized (lock)
        {
            return queuedAt;
        }
    }

    /**
     * Applies a new pending answer value to the context
     *
     * @param pendingAnswer value to be set
     */
    public void setPendingAnswer(boolean pendingAnswer)
    {
        // Written without the lock. For the LC context this flag is what isReadyToRespond reports.
        this.pendingAnswer = pendingAnswer;
    }

    public SecureChannel getTransport()
    {
        synchronized (lock)
        {
            return transport;
        }
    }

    public void setAnswered(boolean answered)
    {
        this.answered = answered;
    }

    public LcTypes.KeyType getKeyType()
    {
        synchronized (lock)
        {
            return keyType;
        }
    }

    public LcTypes.ContextState getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }

    public ConnectionType getConnectionType()
    {
        return connectionType;
    }

    /**
     * Return Elapsed time in milliseconds
     *
     * @return milliseconds
     */
    public long getElapsedMillis()
    {
        // Before startTimer runs (and after reset), the start time is 0. The result is then the
        // full current epoch time, which is far above any one-second check.
        synchronized (lock)
        {
            return System.currentTimeMillis() - elapsedMillis;
        }
    }

    /**
     * Returns an empty array both when the queue is empty and for LC contexts, which have no raw
     * queue. Callers cannot tell these cases apart.
     */
    public byte[] pollRaw()
    {
        Queue<byte[]> queue = selectRawQueue(getConnectionType());
        if (queue == null)
        {
            return new byte[0];
        }
        else if(queue.isEmpty())
        {
            return new byte[0];
        }
        return  queue.remove();
    }

    /**
     * Only BLE and HCE contexts own raw queues. Any other type yields null.
     */
    private Queue<byte[]> selectRawQueue(ConnectionType connectionType)
    {
        if (connectionType == ConnectionType.BLE)
        {
            return bleRawQueue;
        }
        else if (connectionType == ConnectionType.HCE)
        {
            return hceRawQueue;
        }
        return null;
    }

    /**
     * Requires initialize to have run, because tag1Buffer is created there.
     */
    public byte[] getTag1Bytes()
    {
        return tag1Buffer.toByteArray();
    }

    public boolean isTag1Complete()
    {
        return tag1Complete;
    }

    public boolean isPendingAnswer()
    {
        return pendingAnswer;
    }

    public boolean isAnswered()
    {
        return  answered;
    }

    public int getSequence()
    {
        return sequence;
    }

    public UUID getSessionId()
    {
        return sessionId;
    }

    /**
     * Gets first ticket of tickets list
     *
     * @return FileId
     */
    public FileId getFirstTicket()
    {
        FileId ticket = null;
        synchronized (lock)
        {
            if (tickets.size() > 0)
            {
                ticket = tickets.getFirst();
            }
        }
        return ticket;
    }

    public LinkedList<FileId> getTickets()
    {
        synchronized (lock)
        {
            return tickets;
        }
    }

    public boolean isQueued()
    {
        synchronized (lock)
        {
            return queued;
        }
    }

    /**
     * Any state other than file_selected or ready counts as in progress.
     */
    public boolean isInProgress()
    {
        synchronized (lock)
        {
            return
                state != LcTypes.ContextState.eLC_State_file_selected &&
                state != LcTypes.ContextState.eLC_State_ready;
        }
    }

    public boolean isCancelled()
    {
        synchronized (lock)
        {
            return cancelled;
        }
    }

    public boolean isBusy()
    {
        synchronized (lock)
        {
            return  busy;
        }
    }

    /**
     * BLE and HCE both count as remote. Only the LC context is local.
     */
    public boolean isRemote()
    {
        return !connectionType.equals(ConnectionType.LC);
    }

    /**
     * For remote contexts this returns whether they are in progress and, as a side effect,
     * refreshes the busy flag. Busy means in progress for more than 1000 ms, which lets the
     * context manager preempt the context. For the LC context it returns the pending answer flag
     * instead.
     */
    public boolean isReadyToRespond()
    {
        boolean inProgress = false;

        if (isRemote())
        {
            inProgress = isInProgress();
            if (inProgress)
            {
                //in progress for more than a second
                if (getElapsedMillis() > 1000L)
                {
                    setBusy(true);
                }
                else
                {
                    setBusy(false);
                }
            }
            return inProgress;
        }
        return isPendingAnswer();
    }

    /**
     * reset runs before initialize, so at this point the transport, queues and Tag 1 buffer are
     * still null. That is why reset checks each of them.
     */
    public ConnectionContext(ConnectionType type)
    {
        connectionType = type;
        lock = new Object();
        ticketOffset = 0;
        sessionId = new UUID(0,0);
        protocol = ProtocolType.Unknown;
        pendingAnswer = false;
        reset();
    }

    /**
     * Sets context to reset state
     */
    public void reset()
    {

        // setState also clears cancelled and busy. Callers that must leave a context cancelled
        // have to call cancel after reset.
        setState(LcTypes.ContextState.eLC_State_ready);
        if (transport != null)
        {
            transport.reset();
        }

        if(blePlainQueue != null)
        {
            blePlainQueue.clear();
        }

        if(bleEncryptedQueue != null)
        {
            bleEncryptedQueue.clear();
        }

        if(bleRawQueue != null)
        {
            bleRawQueue.clear();
        }

        if(hcePlainQueue != null)
        {
            hcePlainQueue.clear();
        }

        if(hceEncryptedQueue != null)
        {
            hceEncryptedQueue.clear();
        }

        if(hceRawQueue != null)
        {
            hceRawQueue.clear();
        }

        if (tag1Buffer != null)
        {
           tag1Buffer.reset();
        }

        // A fresh list replaces the old one, so a list handed out earlier by getTickets keeps its
        // old entries.
        tickets = new LinkedList<>();
        answered = false;
        busy = false;
        cancelled = false;
        queued = false;
        queuedAt = 0;
        sequence = 0;
        state = LcTypes.ContextState.eLC_State_ready;
        tag1Complete = false;
        // Zero means no timer is running; see getElapsedMillis.
        elapsedMillis = 0;
    }

    /**
     * Requires initialize to have run. The raw queues are shared objects owned by the context
     * manager.
     */
    public void clearRawQueues()
    {
        synchronized (lock)
        {
            bleRawQueue.clear();
            hceRawQueue.clear();
        }
    }

    public void clearTag1()
    {
        synchronized (lock)
        {
            tag1Buffer.reset();
        }
    }

    /**
     * Applies a new state and clears the cancelled and busy flags
     */
    public void applyState(LcTypes.ContextState newState)
    {
        synchronized (lock)
        {
            state = newState;
            cancelled = false;
            busy = false;
        }
    }

    public void startTimer()
    {
        synchronized (lock)
        {
            elapsedMillis = System.currentTimeMillis();
        }
    }

    /**
     * Two contexts are equal when their connection types match. The context manager relies on this
     * to find the single context per type with indexOf.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null || ConnectionContext.class != other.getClass()) return false;
        return isSameContext(other);
    }

    private boolean isSameContext(Object other)
    {
        if (this == other) return true;
        if (other == null || ConnectionContext.class != other.getClass()) return false;
        return connectionType == ((ConnectionContext) other).getConnectionType();
    }

    /**
     * Setter for sequence
     *
     * @param value
     */
    public void setSequence(int value)
    {
        sequence = value;
    }

    /**
     * Setter for ticket offset
     * @param value
     */
    public void setTicketOffset(long value)
    {
        ticketOffset = value;
    }

    public long getTicketOffset()
    {
        return ticketOffset;
    }

    /**
     * Derived from the connection type only, so it stays consistent with equals.
     */
    @Override
    /**
     * Calculates hash corresponding to connection type
     */
    public int hashCode()
    {
        return connectionType.hashCode() * 31;
    }

    /**
     * Sets the key type to use
     *
     * @param kt keytype to use
     */
    public void setKeyType(LcTypes.KeyType kt)
    {
        synchronized (lock)
        {
            keyType = kt;
        }
    }

    public void setState(LcTypes.ContextState newState)
    {
        applyState(newState);
    }

    /**
     * Initializes the context using the supplied service object references.
     *
     * @param transport service
     * @param blePlainQueue queue for plain BLE buffers
     * @param bleEncryptedQueue queue for encrypted BLE buffers
     * @param bleRawQueue queue for unprocessed BLE buffers
     */
    public void initialize(SecureChannel transport,
                    Queue<byte[]> blePlainQueue,
                    Queue<byte[]> bleEncryptedQueue,
                    Queue<byte[]> bleRawQueue,
                    Queue<byte[]> hcePlainQueue,
                    Queue<byte[]> hceEncryptedQueue,
                    Queue<byte[]> hceRawQueue)
    {
        this.transport = transport;
        this.blePlainQueue = blePlainQueue;
        this.bleEncryptedQueue = bleEncryptedQueue;
        this.bleRawQueue = bleRawQueue;
        this.hcePlainQueue = hcePlainQueue;
        this.hceEncryptedQueue = hceEncryptedQueue;
        this.hceRawQueue = hceRawQueue;
        // This is only the initial capacity; the buffer grows as needed. The 5 KiB cap is enforced
        // in writeTag1.
        int bufferSize = 200;
        tag1Buffer = new ByteArrayOutputStream(bufferSize);
        tag1Complete = false;
    }

    /**
     * Copies the entries into a new list, so later changes to the caller's list do not reach this
     * context.
     */
    public void setTickets(LinkedList<FileId> data)
    {
        synchronized (lock)
        {
            tickets = new LinkedList<>();
            tickets.addAll(data);
        }
    }

    public void setSessionId(UUID value)
    {
        sessionId = value;
    }

    /**
     * Sets the protocol to use
     * @param value enum value for the protocol to use
     */
    public void setProtocol(ProtocolType value)
    {
        protocol = value;
    }

    /**
     * Enqueues data into the queue selected by connection type and payload type
     * @param payload Payload to be enqued
     * @throws ContextException if the queue is full (5000 entries)
     */
    public void enqueuePayload(PayloadType payloadType, byte[] payload) throws ContextException
    {
        // If no queue matches (an LC context, or a payload type other than PLAIN or
        // ENCRYPTED_MACED_FILE_KEYS), the payload is dropped without an error.
        Queue<byte[]> queue = selectQueue(getConnectionType(), payloadType);
        if (queue != null)
        {
            // The limit is checked before adding, so a queue holds at most 5000 entries.
            if (queue.size() >= 5000)
            {
                throw new ContextException(PluginErrorCode.LC_MESSAGE_QUEUE_FULL, "Queue full..current queue size: " + queue.size());
            }

            queue.add(payload);
        }
    }

    private Queue<byte[]> selectQueue(ConnectionType connectionType, PayloadType payloadType)
    {
        Queue<byte[]> queue = null;
        if (connectionType == ConnectionType.BLE)
        {
            if(payloadType == PayloadType.PLAIN)
            {
                queue = blePlainQueue;
            }
            else if (payloadType == PayloadType.ENCRYPTED_MACED_FILE_KEYS)
            {
                queue = bleEncryptedQueue;
            }
        }
        else if (connectionType == ConnectionType.HCE)
        {
            if(payloadType == PayloadType.PLAIN)
            {
                queue = hcePlainQueue;
            }
            else if (payloadType == PayloadType.ENCRYPTED_MACED_FILE_KEYS)
            {
                queue = hceEncryptedQueue;
            }
        }
        return queue;
    }

    /**
     * Sets only one ticket, preempting other tickets.
     *
     * @param ticket FileId
     */
    public void setSingleTicket(FileId ticket)
    {
        // Replaces the whole list; earlier tickets are discarded.
        synchronized (lock)
        {
            tickets = new LinkedList<>();
            tickets.addFirst(ticket);
        }
    }

    /**
     * Sets queued flag
     * @param value flag
     */
    public void setQueued(boolean value)
    {
        // The timestamp is taken under the same lock as the flag, so the queued flag and queuedAt
        // always change together.
        synchronized (lock)
        {
            queued = value;
            if(queued)
            {
                queuedAt = System.currentTimeMillis();
            }
            else
            {
                queuedAt = 0;
            }
        }
    }

    /**
     * Write data to Tag1 buffer
     *
     * @param segment buffer segment to write
     * @throws ContextException tag1 exceeds limit (5120 bytes)
     */
    public void writeTag1(byte[] segment) throws ContextException
    {
        try
        {
            // write(byte[]) comes from OutputStream and declares IOException. On any failure the
            // partial Tag 1 data is discarded.
            tag1Buffer.write(segment);
        }
        catch (IOException e)
        {
            tag1Buffer.reset();
            throw new ContextException(PluginErrorCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + e.toString());
        }

        // The size is checked after writing. A total of exactly 5120 bytes is accepted; one byte
        // more discards the whole buffer and throws.
        if (tag1Buffer.size() > 5 * 1024)
        {
            tag1Buffer.reset();
            throw new ContextException(PluginErrorCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full");
        }
    }

    /**
     * Poll data buffer from the queue selected by connection type and payload type.
     *
     * @param keyTypeEnum Payload type of queue to select
     * @return a buffer (default empty) from the queue
     */
    public byte[] pollPayload(PayloadType keyTypeEnum)
    {
        Queue<byte[]> queue = selectQueue(getConnectionType(), keyTypeEnum);
        if (queue == null)
        {
            return new byte[0];
        }
        else if(queue.isEmpty())
        {
            return new byte[0];
        }
        return  queue.remove();
    }

    @Override
    public String toString()
    {
        String name;
        switch (connectionType)
        {
            case BLE:
                name = "BLE";
                break;
            case HCE:
                name = "HCE";
                break;
            case LC:
                name = "LC";
                break;
            default:
                name = "Unknown";
                break;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ", name, pendingAnswer));
        if (isQueued())
        {
            // The printed "ticket nr" is the queuedAt timestamp in milliseconds, not a ticket.
            stringBuilder.append(String.format(Locale.getDefault(), " context is queued, with ticket nr %d ", getQueuedAt()));
        }

        return stringBuilder.toString();
    }

    public void onFourBytes(byte byte1, byte byte2, byte byte3, byte byte4)
    {

    }

    public void onFlag(boolean flag)
    {

    }

    /**
     * Cancels the context
     */
    public void cancel()
    {
        // cancel only sets the flag. applyState, setState and reset clear it again.
        synchronized (lock)
        {
            cancelled = true;
        }
    }

    public void setBusy(boolean busy)
    {
        synchronized (lock)
        {
            this.busy = busy;
        }
    }

    public ProtocolType getProtocol()
    {
        return protocol;
    }
}
