/*
 * Turns internal SDK events into callbacks on registered listeners, each run as a task on one
 * shared cached thread pool. Listeners are kept in six lists, and each notify method returns at
 * once if its list is empty, maps internal enums and statuses to public types, and submits one
 * task per listener. Most notifications don't wait, so the caller goes on and a listener's
 * exception stays in a discarded Future. The two identifier-event methods instead wait for each
 * listener in turn. Tag notifications other than discovery resolve the file against the card list
 * of the SdkCore given to the constructor, and drop the event when it is not found.
 */
package dispatch;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.sdk.ErrorMapper;
import app.sdk.FileConverter;

import telmerex.sdk.core.SdkCore;

import lc.sdk.model.SdkFile;
import lc.sdk.model.SubFile;

import sdk.device.EncryptionMode;
import sdk.device.HardwareStatus;
import sdk.device.CardIdMode;
import lc.sdk.rf.InterfaceType;

import sdk.listener.BaseListener;
import sdk.listener.BleListener;
import sdk.listener.FileListener;
import sdk.listener.InterfaceListener;
import sdk.listener.RegistrationListener;
import sdk.listener.LegacyReaderListener;
import sdk.listener.LegacyTagListener;
import sdk.listener.PollListener;
import sdk.listener.ReaderListener;

import sdk.core.FileInfo;
import sdk.core.FileKeyFormat;
import sdk.core.IdentifierType;
import sdk.core.NfcState;
import sdk.core.ProximityTransport;
import sdk.core.ResultCode;
import sdk.core.SubFileInfo;

import sdk.model.SdkStatus;

/**
 * Dispatcher to handle callbacks for public interfaces.
 */
public class EventDispatcher {



    /**
     * Source of the current card list.
     */
    private SdkCore store;

    // Interface callback instances.
    private LinkedList<BaseListener> tagListeners;
    /**
     * Except in notifyReaderEvent, which skips any entry that is not a ReaderListener, reader
     * notifications call a ReaderListener directly and cast every other entry to
     * LegacyReaderListener inside the task.
     */
    private LinkedList<BaseListener> readerListeners;
    /**
     * Receives onStarted, onUnregistered and onComplete, each carrying a status converted by
     * ErrorMapper.
     */
    private LinkedList<RegistrationListener> registrationListeners;
    /**
     * FileListener entries get data read and written events as well as NFC hardware state changes.
     */
    private LinkedList<FileListener> transactionListeners;
    /**
     * Receives onSynchronized from notifySyncComplete and onSynchronizing from notifySessionEnded.
     */
    private LinkedList<InterfaceListener> sessionListeners;
    /**
     * Read only by notifyPollData, whose boolean result reports whether this list had any entry.
     */
    private LinkedList<PollListener> pollListeners;

    /**
     * A cached pool runs each task on an idle thread or a new one, so the tasks that don't wait
     * may run concurrently and finish in any order, even for one listener across two events.
     */
    private ExecutorService executor;


    /**
     * The SdkCore reference is used only by the tag notifications that look a file up in its card
     * list. All six lists start empty.
     */
    public EventDispatcher(SdkCore storeRef) {
        store = storeRef;
        tagListeners = new LinkedList<BaseListener>();
        readerListeners = new LinkedList<BaseListener>();
        registrationListeners = new LinkedList<RegistrationListener>();
        transactionListeners = new LinkedList<FileListener>();
        sessionListeners = new LinkedList<InterfaceListener>();
        pollListeners = new LinkedList<PollListener>();

        executor = Executors.newCachedThreadPool();
    }

    /**
     * Maps the two known modes to the matching FileKeyFormat and any other value to null, which
     * listeners then receive as the format. Both callers map before their try block, so a null
     * mode throws NullPointerException out of the notify method.
     */
    private FileKeyFormat mapEncryptionMode(EncryptionMode encryptionMode) {
        switch (encryptionMode) {
            case PLAIN:
                return FileKeyFormat.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return FileKeyFormat.ENCRYPTED_MACED_FILE_KEYS;
            default:
                return null;
        }
    }

    
    /**
     * ProjectIdMode gives LC_PROJECT_ID, and MobileAppIdMode or any other value gives
     * LC_MOBILE_APP_ID. Callers map before their try block, so a null mode reaches the caller as
     * NullPointerException.
     */
    private IdentifierType mapIdMode(CardIdMode idMode) {
        switch (idMode) {
            case ProjectIdMode:
                return IdentifierType.LC_PROJECT_ID;
            case MobileAppIdMode:
                return IdentifierType.LC_MOBILE_APP_ID;
            default:
                return IdentifierType.LC_MOBILE_APP_ID;
        }
    }
    
    /**
     * BLE maps to BLE and HCE to NFC_HCE, and any other interface becomes a null transport handed
     * to listeners. A null interfaceType throws from the switch: the tag methods call this inside
     * their try and swallow it, and the others call it before the try and let it reach the caller.
     */
    private ProximityTransport mapTransport(InterfaceType interfaceType) {
        ProximityTransport transport = null;
        switch (interfaceType) {
            case BLE:
                transport = ProximityTransport.BLE;
                break;
            case HCE:
                transport = ProximityTransport.NFC_HCE;
                break;
            default:
                transport = null;
                break;
        }
        return transport;
    }
    
    /**
     * Five statuses map one to one, and any other value gives UNKNOWN, so this never returns null
     * for a non-null status.
     */
    private NfcState mapHardwareState(HardwareStatus hardwareStatus) {
        NfcState nfcState = null;
        switch (hardwareStatus) {
            case NOT_HW_ENABLED:
                nfcState = NfcState.NOT_HARDWARE_ENABLED;
                break;
            case HW_ENABLED:
                nfcState = NfcState.HARDWARE_ENABLED;
                break;
            case NOT_SUPPORTED:
                nfcState = NfcState.NOT_SUPPORTED;
                break;
            case ACTIVATED:
                nfcState = NfcState.ACTIVATED;
                break;
            case DEACTIVATED:
                nfcState = NfcState.DEACTIVATED;
                break;
            default:
                nfcState = NfcState.UNKNOWN;
                break;
        }
        return nfcState;
    }

    /**
     * Reports OK when status.isOk() holds and SYNCHRONIZE_FAILED otherwise, keeping the original
     * status in the conversion. status is read before the try block, so null throws to the caller.
     */
    public void notifySyncComplete(final SdkStatus status) {
        if (sessionListeners.isEmpty())
            return;

        final sdk.core.SdkStatus sdkStatus = ErrorMapper.fromResult(status.isOk() ? ResultCode.OK : ResultCode.SYNCHRONIZE_FAILED, status);
        // An exception from submit, such as a rejected task, ends the loop here and is swallowed,
        // so the listeners after it get nothing. The same pattern is in every notify method.
        try {
            for (final InterfaceListener listener : sessionListeners) {
                // Each task captures its own listener and the status converted once above, so
                // every listener sees the same converted object.
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onSynchronized(sdkStatus);
                        return null;
                    }
                };
                // The Future is dropped, so an exception thrown by onSynchronized is kept inside
                // it and never reported, and the loop does not wait for the callback.
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Null and an entry already present, compared with equals through contains, are ignored, so
     * one listener is called once per event.
     */
    public void addReaderListener(final BaseListener listener) {
        if (listener == null) {
            return;
        }
        
        if (this.readerListeners.contains(listener))
            return;

        // Prevent unlimited growth.
        if(this.readerListeners.size() > 50) {
            // The cap test runs before the add. With 51 entries, size > 50 holds, remove() drops
            // the oldest entry at the head, and the add brings the count back to 51. With 50
            // entries nothing is removed. So the list never grows past 51.
            this.readerListeners.remove();
        }
        
        this.readerListeners.add(listener);
    }

    /**
     * Status maps to OK or UNREGISTER_FAILED, and each registration listener gets onUnregistered
     * on a pool thread.
     */
    public void notifyUnregistered(final SdkStatus status) {
        if (registrationListeners.isEmpty())
            return;

        final sdk.core.SdkStatus sdkStatus = ErrorMapper.fromResult(status.isOk() ? ResultCode.OK : ResultCode.UNREGISTER_FAILED, status);
        try {
            for (final RegistrationListener listener : registrationListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onUnregistered(sdkStatus);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * eventType is passed through unchanged, and only the transport is mapped.
     */
    public void notifyReaderEvent(final int eventType, final InterfaceType interfaceType) {
        if (readerListeners.isEmpty())
            return;

        final ProximityTransport transport = mapTransport(interfaceType);
        try {
            for (final BaseListener baseListener : readerListeners) {
                // Only ReaderListener entries receive this event; any other entry is skipped.
                if (!(baseListener instanceof ReaderListener))
                    continue;
                final ReaderListener listener = (ReaderListener) baseListener;
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onReaderEvent(eventType, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reports projectId tagged as LC_MOBILE_APP_ID. A non-ReaderListener entry is cast to
     * LegacyReaderListener inside the task, so a failing cast becomes an ExecutionException, which
     * is ignored below.
     */
    public void notifyMobileAppEvent(final long projectId, final int eventId, final InterfaceType ift) {
        if (readerListeners.isEmpty())
            return;

        final ProximityTransport transport = mapTransport(ift);
        try {
            for (final BaseListener listener : readerListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        if (listener instanceof ReaderListener) {
                            ((ReaderListener) listener).onIdentifierEvent(projectId, IdentifierType.LC_MOBILE_APP_ID, eventId, transport);
                        } else {
                            ((LegacyReaderListener) listener).onIdentifierEvent(projectId, IdentifierType.LC_MOBILE_APP_ID, eventId, transport);
                        }
                        return null;
                    }
                };
                // get() waits for this listener before the next is submitted. Listeners therefore
                // run one at a time in list order, and the caller blocks until all return. An
                // exception from one of them is dropped, and the rest are still called.
                Future f = executor.submit(transaction);
                try {
                    // get throws InterruptedException if the calling thread is interrupted while
                    // it waits. That is not caught here: the outer catch takes it and no later
                    // listener is called.
                    f.get();
                } catch (ExecutionException ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each transaction listener gets onDataRead with the id, its mapped identifier type and the
     * transport. Both mappings run before the try.
     */
    public void notifyTransactionEvent(final long id, final CardIdMode idMode, final InterfaceType ift) {
        if (transactionListeners.isEmpty())
            return;

        final IdentifierType idType = mapIdMode(idMode);
        final ProximityTransport transport = mapTransport(ift);
        try {
            for (final FileListener listener : transactionListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onDataRead(id, idType, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Both mappings run before the try block, so a null mode or interface throws to the caller
     * before any task is submitted.
     */
    public void notifyCardStateChanged(final EncryptionMode mode, final InterfaceType interfaceType) {
        if (readerListeners.isEmpty())
            return;

        final ProximityTransport transport = mapTransport(interfaceType);
        final FileKeyFormat fileKeyFormat = mapEncryptionMode(mode);
        try {
            for (final BaseListener baseListener : readerListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        if (baseListener instanceof ReaderListener)
                            ((ReaderListener) baseListener).onCardStateChanged(fileKeyFormat, transport);
                        else
                            ((LegacyReaderListener) baseListener).onCardStateChanged(fileKeyFormat, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Hardware state goes to the transaction listeners, not the reader lists, with the status
     * mapped to NfcState and UNKNOWN for unlisted values.
     */
    public void notifyHardwareState(final InterfaceType interfaceType, final HardwareStatus hardwareStatus) {
        if (transactionListeners.isEmpty())
            return;

        final ProximityTransport transport = mapTransport(interfaceType);
        final NfcState nfcState = mapHardwareState(hardwareStatus);
        try {
            for (final FileListener listener : transactionListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onStateChanged(transport, nfcState);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Success maps to OK and failure to REGISTRATION_FAILED, and every registration listener gets
     * onStarted.
     */
    public void notifyRegistered(final SdkStatus status) {
        if (registrationListeners.isEmpty())
            return;

        final sdk.core.SdkStatus sdkStatus = ErrorMapper.fromResult(status.isOk() ? ResultCode.OK : ResultCode.REGISTRATION_FAILED, status);
        try {
            for (final RegistrationListener listener : registrationListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onStarted(sdkStatus);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The whole body, including the conversion, is inside the try, so any failure drops the event
     * silently. Unlike the other tag methods, the file passed in is converted directly, with no
     * lookup in the card list.
     */
    public void notifyTagDiscovered(final SdkFile iFile) {
        try {
            if (tagListeners.isEmpty())
                return;
            
            final sdk.core.FileInfo info = FileConverter.toFileInfo(iFile);
            for (final BaseListener baseListener : tagListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        // BleListener entries get onFileUpdate. Every other entry is cast to
                        // LegacyTagListener, and a failed cast stays inside the discarded Future.
                        if (baseListener instanceof BleListener)
                            ((BleListener) baseListener).onFileUpdate(info);
                        else
                            ((LegacyTagListener) baseListener).onFileUpdate(info);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The event reaches tag listeners as onFileRead only if the file is found in the card list,
     * and the stored element is what gets converted.
     */
    public void notifyTagUpdated(final SdkFile iFile, final InterfaceType interfaceType, final long bytesReceived, final long bytesSent) {
        try {
            if (tagListeners.isEmpty())
                return;
            

            
            // Look up the stored instance of the file.
            List<SdkFile> cards = store.getCardList();
            // indexOf compares with equals, so a file equal to a stored one selects the stored
            // element. -1 means it is absent, and the call ends without notifying.
            final int index = cards.indexOf(iFile);
            if (index == -1)
                return;
            
            final FileInfo fileInfo = FileConverter.toFileInfo(cards.get(index));
            final ProximityTransport transport = mapTransport(interfaceType);
            for (final BaseListener baseListener : tagListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        if (baseListener instanceof BleListener)
                            ((BleListener) baseListener).onFileRead(fileInfo, transport);
                        else
                            ((LegacyTagListener) baseListener).onFileRead(fileInfo, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * This needs the file to be in the card list and both conversions to give non-null results.
     * Any failure returns silently before a task is submitted.
     */
    public void notifyTagTransactionStart(final SubFile iSubFile, final SdkFile iFile, final InterfaceType interfaceType, final long bytesReceived, final long bytesSent) {
        try {
            if (tagListeners.isEmpty())
                return;

            // Look up the stored instance of the file.
            List<SdkFile> cards = store.getCardList();
            final int index = cards.indexOf(iFile);
            if (index == -1)
                return;

            final FileInfo fileInfo = FileConverter.toFileInfo(cards.get(index));
            if (fileInfo == null)
                return;
            
            final SubFileInfo subFileInfo =  FileConverter.toSubFileInfo(iSubFile);
            if (subFileInfo == null)
                return;

            final ProximityTransport transport = mapTransport(interfaceType);
            for (final BaseListener baseListener : tagListeners) {
                // Transaction start is delivered only to BleListener. Any other entry is skipped.
                if (!(baseListener instanceof BleListener))
                    continue;
                final BleListener listener = (BleListener) baseListener;
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onTagTransactionStart(subFileInfo, fileInfo, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Every task receives the same data array reference, with no copy made here. Tasks may run
     * concurrently, so a listener that changes the array affects what the others read.
     */
    public void notifyDataReceived(final byte[] data, final EncryptionMode mode, final InterfaceType interfaceType) {
        if (readerListeners.isEmpty())
            return;

        final ProximityTransport transport = mapTransport(interfaceType);
        final FileKeyFormat fileKeyFormat = mapEncryptionMode(mode);
        try {
            for (final BaseListener baseListener : readerListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        if (baseListener instanceof ReaderListener) {
                            ((ReaderListener) baseListener).onDataReceived(data, fileKeyFormat, transport);
                        } else {
                            ((LegacyReaderListener) baseListener).onDataReceived(data, fileKeyFormat, transport);
                        }
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }



    /**
     * Returns false only when no poll listener exists. Otherwise it returns true even if a
     * submission failed or a callback throws.
     */
    public boolean notifyPollData(final byte[] data, final InterfaceType interfaceType) {
        if (pollListeners.isEmpty())
            return false;

        final ProximityTransport transport = mapTransport(interfaceType);
        try {
            for (final PollListener listener : pollListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onPollData(data, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * The plugin under the SDK is started. No listener takes this event: what follows it
     * (registration, synchronisation, interface states) reaches the listeners on its own.
     */
    public void notifyReady() {
    }

    /**
     * Each session listener gets onSynchronizing, and the whole body sits in the try, so failures
     * are swallowed.
     */
    public void notifySessionEnded() {
        try {
            if (sessionListeners.isEmpty())
                return;

            for(final InterfaceListener listener : sessionListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onSynchronizing();
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Works like notifyMobileAppEvent but tags the id as LC_PROJECT_ID. It also waits on each
     * listener in list order, and the caller blocks until all of them return.
     */
    public void notifyProjectEvent(final long projectId, final int eventId, final InterfaceType ift) {
        if (readerListeners.isEmpty())
            return;

        final ProximityTransport transport = mapTransport(ift);
        try {
            for (final BaseListener baseListener : readerListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        if (baseListener instanceof ReaderListener) {
                            ((ReaderListener) baseListener).onIdentifierEvent(projectId, IdentifierType.LC_PROJECT_ID, eventId, transport);
                        } else {
                            ((LegacyReaderListener) baseListener).onIdentifierEvent(projectId, IdentifierType.LC_PROJECT_ID, eventId, transport);
                        }
                        return null;
                    }
                };
                Future f = executor.submit(transaction);
                try {
                    // An ExecutionException from a listener is ignored, and the loop moves on to
                    // the next entry.
                    f.get();
                } catch (ExecutionException ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each transaction listener gets onDataWritten with the mapped identifier type and transport,
     * and nothing waits for it.
     */
    public void notifyTransactionResult(final long id, final CardIdMode idMode, final InterfaceType ift) {
        if (transactionListeners.isEmpty())
            return;

        final IdentifierType idType = mapIdMode(idMode);
        final ProximityTransport transport = mapTransport(ift);
        try {
            for (final FileListener listener : transactionListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onDataWritten(id, idType, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * A failed status maps to REGISTRATION_FAILED, the same code notifyRegistered uses, and every
     * registration listener gets onComplete.
     */
    public void notifyDeregistered(final SdkStatus status) {
        if (registrationListeners.isEmpty())
            return;

        final sdk.core.SdkStatus sdkStatus = ErrorMapper.fromResult(status.isOk() ? ResultCode.OK : ResultCode.REGISTRATION_FAILED, status);
        try {
            for (final RegistrationListener listener : registrationListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onComplete(sdkStatus);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same rules as addReaderListener: null and duplicates are ignored, and above 50 entries the
     * oldest is removed first, so there are at most 51.
     */
    public void addTransactionListener(final FileListener listener) {
        if (listener == null) {
            return;
        }

        if (this.transactionListeners.contains(listener)) {
            return;
        }

        // Prevent unlimited growth.
        if(this.transactionListeners.size() > 50) {
            this.transactionListeners.remove();
        }

        this.transactionListeners.add(listener);
    }

    /**
     * Null is ignored, and a listener already present by equals is not added twice. The head is
     * dropped once the size passes 50.
     */
    public void addRegistrationListener(final RegistrationListener listener) {
        if (listener == null) {
            return;
        }
        
        if (this.registrationListeners.contains(listener))
            return;

        // Prevent unlimited growth.
        if(this.registrationListeners.size() > 50) {
            this.registrationListeners.remove();
        }
        
        this.registrationListeners.add(listener);
    }

    /**
     * Session listeners follow the same cap: an add at 51 entries first removes the oldest one.
     */
    public void addSessionListener(final InterfaceListener listener) {
        if (listener == null) {
            return;
        }
        
        if (this.sessionListeners.contains(listener))
            return;

        // Prevent unlimited growth.
        if(this.sessionListeners.size() > 50) {
            this.sessionListeners.remove();
        }
        
        this.sessionListeners.add(listener);
    }

    /**
     * The event needs the file to be in the card list and is delivered as onFileWrite. Unlike
     * notifyTagTransactionStart, the converted FileInfo is not null-checked before the listeners
     * get it.
     */
    public void notifyTagStatus(final SdkFile file, final InterfaceType interfaceType, final long bytesReceived, final long bytesSent) {
        try {
            if (tagListeners.isEmpty())
                return;

            // Look up the stored instance of the file.
            List<SdkFile> cards = store.getCardList();
            final int index = cards.indexOf(file);
            if (index == -1)
                return;

            // Converting the stored element means listeners see that element's fields, not those
            // of the argument that only matched it by equals.
            final FileInfo fileInfo = FileConverter.toFileInfo(cards.get(index));
            final ProximityTransport transport = mapTransport(interfaceType);
            for (final BaseListener baseListener : tagListeners) {
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        if (baseListener instanceof BleListener)
                            ((BleListener) baseListener).onFileWrite(fileInfo, transport);
                        else
                            ((LegacyTagListener) baseListener).onFileWrite(fileInfo, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }        
    }

    /**
     * Same lookup and null checks as notifyTagTransactionStart, then onTagOperationResult to
     * BleListener entries only.
     */
    public void notifyTagOperationResult(final SubFile subFile, final SdkFile file, final InterfaceType interfaceType, final long bytesReceived, final long bytesSent) {
        try {
            if (tagListeners.isEmpty())
                return;
            
            // Look up the stored instance of the file.
            List<SdkFile> cards = store.getCardList();
            final int index = cards.indexOf(file);
            if (index == -1)
                return;
            final FileInfo fileInfo = FileConverter.toFileInfo(cards.get(index));
            if (fileInfo == null)
                return;

            final SubFileInfo subFileInfo = FileConverter.toSubFileInfo(subFile); 
            if (subFileInfo == null)
                return;

            final ProximityTransport transport = mapTransport(interfaceType);
            for (final BaseListener baseListener : tagListeners) {
                // Operation results are delivered only to BleListener, and any other entry is
                // skipped, as in notifyTagTransactionStart.
                if (!(baseListener instanceof BleListener))
                    continue;
                final BleListener listener = (BleListener) baseListener;
                final Callable transaction = new Callable<Void>() {
                    public Void call() throws Exception {
                        listener.onTagOperationResult(subFileInfo, fileInfo, transport);
                        return null;
                    }
                };
                executor.submit(transaction);
            }
        } catch (Exception ex) {
        }        
    }

    /**
     * Tag listeners may be BleListener or LegacyTagListener. Null and duplicates are ignored, and
     * the oldest entry is removed once there are more than 50.
     */
    public void addTagListener(final BaseListener listener) {
        if (listener == null) {
            return;
        }
        
        if (this.tagListeners.contains(listener))
            return;

        // Prevent unlimited growth.
        if(this.tagListeners.size() > 50) {
            this.tagListeners.remove();
        }
        
        this.tagListeners.add(listener);
    }

	/**
	 * The method body is empty, so the listener lists and the thread pool are left as they are
	 * after this call.
	 */
	public void release() {
	}

}
