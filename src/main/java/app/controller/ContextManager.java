package app.controller;

import app.apdu.SecureChannel;
import app.bridge.LcTypes;
import app.connection.ConnectionInfo;
import app.connection.ConnectionType;
import sdk.model.FileId;
import securefile.SecureFileDataException;
import securefile.SecureFileException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
   Manages the connection contexts, their queues and the file access flags.
 */
public class ContextManager
{
    /**
     * This lock is static and therefore shared by all instances. It guards only the file access
     * flags.
     */
    private static final Object lock = new Object();

    private byte[] config;
    private byte[] lastApdu;

    private boolean fileAccessed;
    private boolean accessPending;
    private boolean accessBlocked;
    private ArrayList<ConnectionContext> contexts;
    private ArrayList<SecureChannel> transports;

    private ArrayList<Queue<byte[]>> blePlainQueues;
    private ArrayList<Queue<byte[]>> bleEncryptedQueues;
    private ArrayList<Queue<byte[]>> bleRawQueues;
    private ArrayList<Queue<byte[]>> hcePlainQueues;
    private ArrayList<Queue<byte[]>> hceEncryptedQueues;
    private ArrayList<Queue<byte[]>> hceRawQueues;

    private HashMap<FileId, ConnectionInfo> connectionInfos;

    /**
     * Finds or creates a context, and returns its index in case that the context is found
     * or created.
     *
     * @param type ConnectionType
     * @return index of context if found (if -1, then no context was found or can't be created)
     */
    private int findOrCreateContext(ConnectionType type)
    {
        // proto serves both as the lookup key (equality by type) and as the new context when none
        // exists yet.
        ConnectionContext proto = new ConnectionContext(type);
        int index;
        int newContextPos = contexts.size();
        int ix = contexts.indexOf(proto);
        if (ix == -1)
        {
            // At most three contexts exist, one for each set of transports and queues created by
            // initQueues. initQueues must have run before this point, or get throws.
            if (newContextPos < 3)
            {
                //context not existing yet
                proto.initialize(
                                transports.get(newContextPos),
                                blePlainQueues.get(newContextPos),
                                bleEncryptedQueues.get(newContextPos),
                                bleRawQueues.get(newContextPos),
                                hcePlainQueues.get(newContextPos),
                                hceEncryptedQueues.get(newContextPos),
                                hceRawQueues.get(newContextPos));
                // Contexts are never removed here, so a context's list index also selects its
                // transport and queues.
                contexts.add(newContextPos, proto);
                index = newContextPos;
            }
            else
            {
                index = -1;
            }
        }
        else
        {
            index = ix;
        }

        return  index;
    }


    /**
     * Checks if this context is compatible with other connections
     *
     * @param context the current incoming context to check
     * @return true if compatible, else false
     */
    private boolean isCompatible(ConnectionContext context)
    {
        boolean result = true;
        if (context == null)
        {
            result = false;
        }
        else
        {
            for (ConnectionContext c : contexts)
            {
                if(c.equals(context))
                {
                    continue;
                }

                if(context.getTickets().contains(c.getFirstTicket()))
                {
                    // Calling isReadyToRespond also refreshes the other context's busy flag.
                    if (c.isReadyToRespond())
                    {
                        if (c.isQueued())
                        {
                            if (!context.isQueued())
                            {
                                result = false;
                                break;
                            }
                            else
                            {
                                // A tie in queuedAt lets both contexts proceed.
                                if(context.getQueuedAt() > c.getQueuedAt())
                                {
                                    result = false;
                                    break;
                                }
                            }
                        }
                        else if (c.getKeyType() != LcTypes.KeyType.eLC_KeyType_RO || context.getKeyType() != LcTypes.KeyType.eLC_KeyType_RO)
                        {
                            if (c.isBusy())
                            {
                                // reset clears the cancelled flag, so cancel has to come after it
                                // for the flag to stay set.
                                c.reset();
                                c.cancel();
                            }
                            else
                            {
                                result  = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first active entry in HashMap iteration order. If several entries are active,
     * which one is returned is not defined.
     */
    public ConnectionInfo findActive()
    {
        ConnectionInfo result = null;
        Collection<ConnectionInfo> collection = connectionInfos.values();
        for (ConnectionInfo info: collection)
        {
            if (info.isActive())
            {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Find Connection Info on file by ticket no
     *
     * @param ticket reference number of a project
     * @return ConnectionInfo object
     */
    public ConnectionInfo findByTicket(long ticket)
    {
        ConnectionInfo result = null;
        Collection<ConnectionInfo> collection = connectionInfos.values();
        for (ConnectionInfo info: collection)
        {
            if(!info.isConnected())
            {
                continue;
            }
            if(info.getFileId().getProjectId() == ticket)
            {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Sets context to ready if the file id ticket equals to context ticket
     *
     * @param fileId
     */
    public void markReady(FileId fileId)
    {
        for ( ConnectionContext context: contexts)
        {
            if (context.isInProgress() && fileId.equals(context.getFirstTicket()))
            {
                context.setState(LcTypes.ContextState.eLC_State_ready);
            }
        }
    }

    public void addConnectionInfo(FileId fileId, boolean internal, boolean active, boolean rw)
    {
        ConnectionInfo info = new ConnectionInfo(fileId, internal, active, rw, true);
        // An existing entry for the same file id is replaced.
        connectionInfos.put(fileId, info);
    }

    public void setAccessBlocked(boolean value)
    {
        synchronized (lock)
        {
            accessBlocked = value;
        }
    }

    public void setLastApdu(byte[] chunk)
    {
        if(chunk == null)
        {
            return;
        }
        // A null chunk leaves the previous value in place. The clone keeps later changes by the
        // caller out of the stored copy.
        lastApdu = chunk.clone();
    }

    /**
     * Waits for compatible contexts synchronously while setting context properties
     *
     * @param context context to wait for
     * @param timeOutInSeconds waiting time in seconds
     * @return true if is is safe to proceed with the context orders
     */
    public boolean waitForContext(ConnectionContext context, double timeOutInSeconds)
    {
        long startTime = System.currentTimeMillis();
        // A timeout of 0 waits until the context becomes compatible, with no limit.
        boolean waitForever = (timeOutInSeconds == 0.0);
        boolean result = isCompatible(context);
        if (!result)
        {
            // Marking the context as queued lets the contexts it waits on see it and enforces FIFO
            // order among waiters.
            context.setQueued(true);
        }
        while (!result)
        {
            //check at intervals
            sleep(200);
            // The limit is checked after each 200 ms sleep; for example, 1.5 s gives 1500 ms and
            // about eight checks.
            if (Thread.currentThread().isInterrupted() || (System.currentTimeMillis() - startTime > (long) (1000.0 * timeOutInSeconds) && !waitForever))
            {
                break;
            }

            result = isCompatible(context);
        }

        // On timeout the context stays marked as queued; only a successful wait clears the flag.
        if (result)
        {
            if (context.isQueued())
            {
                context.setQueued(false);
            }
        }
        return result;
    }

    public ConnectionContext getContext(ConnectionType type)
    {
        int index = findOrCreateContext(type);
        if (index == -1)
        {
            return null;
        }
        else
        {
            return contexts.get(index);
        }
    }

    public ConnectionInfo getConnectionInfo(FileId id)
    {
        if(connectionInfos.containsKey(id))
        {
            return  connectionInfos.get(id);
        }
        return null;
    }

    public void setConfig(byte[] cfg)
    {
        // A copy is stored, so the caller's array can change afterwards without effect.
        config = cfg.clone();
    }

    public byte[] getLastApdu()
    {
        if(lastApdu == null)
        {
            return new byte[0];
        }
        return  lastApdu.clone();
    }

    /**
     * Remove existing Connection Info from context
     *
     * @param id file id to remove connections with
     */
    public void removeConnectionInfo(FileId id)
    {
        connectionInfos.remove(id);
    }


    public byte[] getConfig()
    {
        return config.clone();
    }

    public ContextManager()
    {
        config = new byte[] {};
        contexts = new ArrayList<>(3);
        connectionInfos = new HashMap<>();
        transports = new ArrayList<>(3);

        blePlainQueues = new ArrayList<>(3);
        bleEncryptedQueues = new ArrayList<>(3);
        bleRawQueues = new ArrayList<>(3);
        hcePlainQueues = new ArrayList<>(3);
        hceEncryptedQueues = new ArrayList<>(3);
        hceRawQueues = new ArrayList<>(3);
    }

    /**
     * Initializes all queue services and its parents
     */
    public void initQueues() throws Exception
    {
        //generation of new instances based on number of allowed connections,
        // with managed contexts per index
        for (int i = 0; i < 3; i++)
        {
            transports.add(new SecureChannel());
            blePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            bleEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            bleRawQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hcePlainQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hceEncryptedQueues.add(new ConcurrentLinkedQueue<byte[]>());
            hceRawQueues.add(new ConcurrentLinkedQueue<byte[]>());
        }

        //set flags
        accessPending = false;
        fileAccessed = false;
        accessBlocked = false;
    }

    /**
     * Checks that no concurrent file access is in progress
     *
     * @return true if no concurrent access is in progress
     * @throws SecureFileException if access is not possible
     */
    public boolean ensureNoConcurrentAccess() throws SecureFileException
    {
        boolean blocked;
        synchronized (lock)
        {
            blocked =  fileAccessed || accessPending;
        }

        if(blocked)
        {
            throw new SecureFileDataException("Concurrent file access");
        }

        return true;
    }

    /**
     * Clears all connections
     */
    public void clearConnections()
    {
        connectionInfos.clear();
    }

    /**
     * Releases file to allow other waiting threads unlocked access.
     */
    public void releaseAccess()
    {
        // Clears the pending flag too, which also covers a failed acquireAccess attempt.
        synchronized (lock)
        {
            fileAccessed = false;
            accessPending = false;
        }
    }

    /**
     * Repeatedly tries, with 10 ms pauses, to acquire access while access is blocked.
     *
     * @return true if access could be acquired.
     */
    public boolean acquireAccess()
    {
        // While access is blocked, accessPending stays set. A thread that gives up leaves it set,
        // so ensureNoConcurrentAccess keeps failing until releaseAccess runs.
        int counter = 0;
        boolean blocked;

        while (true)
        {
            synchronized (lock)
            {
                blocked = accessBlocked;

                if (blocked)
                {
                    accessPending = true;
                }
                else
                {
                    fileAccessed = true;
                    return true;
                }
            }

            if (blocked)
            {
                try
                {
                    Thread.sleep(10);
                    // The counter advances only after an uninterrupted sleep. The loop gives up
                    // after 21 sleeps, about 210 ms, and interrupts make the wait longer.
                    if (++counter > 20)
                    {
                        break;
                    }
                }
                catch (InterruptedException e)
                {
                    //do nothing
                }
            }
        }

        return  false;
    }

    /**
     * Sleep impl
     *
     * @param intervalMS interval
     */
    private void sleep(long intervalMS)
    {
        try
        {
            // An interrupt ends the sleep early, and its status is restored for the caller.
            Thread.sleep(intervalMS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
