/*
 * Runs an Android GATT server that publishes registered services and answers remote characteristic
 * reads and writes, passing events to a GattServerListener. A service moves through three steps:
 * addService marks it Added, enableService puts it on the platform server and waits for
 * onServiceAdded to mark it Enabling, and finishEnablingServices marks it Enabled. Only Enabled
 * services answer requests. A one-permit semaphore is taken in addServiceToServer and given back
 * in onServiceAdded, so platform add and remove calls run one at a time. Long reads and prepared
 * writes keep their progress in fields shared across callbacks, and any protocol error is answered
 * with an ATT error code followed by a disconnect.
 */
package ble2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import ble.AttException;
import ble.BleAdapter;
import ble.BleConnectionException;
import ble.BleException;
import ble.BleGattException;
import ble.BleScanException;
import ble.BleTimeoutException;
import ble.Peer;
import ble.PeerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class BleGattServer extends BluetoothGattServerCallback  {

    private BluetoothGattServer gattServer = null;
    private BluetoothManager bluetoothManager = null;
    private Context context = null;
    private BleAdapter adapterHolder;
    private PeerHolder connectionHolder;
    /**
     * Guards the service lifecycle (enable, disable, remove) and opening or closing the server;
     * methods that hold it may also take servicesLock, always in that order.
     */
    private final Object serviceLock;
    /**
     * Held while iterating or changing the services list, so a scan cannot overlap an add or
     * remove.
     */
    private final Object servicesLock;
    /**
     * Monitor that enableService waits on and onServiceAdded notifies once the platform reports
     * the result of an add.
     */
    private final Object advertiseLock;
    private GattServerListener listener;
    /**
     * Every service known to the server, whatever its state; lookups match on getUuid2().
     */
    private List<BleService> services;
    /**
     * The last service that served a request, reused by findServiceCached to skip the list scan
     * when the next request names the same UUID.
     */
    private BleService currentService;
    private BleCharacteristic lastReadCharacteristic;
    private BleCharacteristic lastWriteCharacteristic;
    /**
     * True from the first prepared-write chunk until onExecuteWrite or a plain write ends the
     * sequence.
     */
    private boolean writing;
    /**
     * Set together with writing; a later non-prepared write that finds it true drops the
     * half-collected data first.
     */
    private boolean preparedWrite;
    /**
     * True while a long read is in progress, so the listener is asked for permission only on its
     * first chunk.
     */
    private boolean reading;
    /**
     * The offset of the first chunk of the current read, passed to both
     * onCharacteristicReadAllowed and onCharacteristicReadDone.
     */
    private int readOffset;
    private boolean readAllowed;
    /**
     * Set by onServiceAdded when the platform add succeeded; enableService clears it before adding
     * and reads it after its wait.
     */
    private boolean serviceAddedFlag;
    /**
     * One permit: taken before each platform addService or removeService and freed when that
     * operation ends. For an add, that happens only in the onServiceAdded callback.
     */
    private Semaphore lock;
    /**
     * Only BleLibModeSlave changes how onConnectionStateChange treats disconnects and repeated
     * connects.
     */
    private BleLibMode mode;
    private BleConnectionState connectionState;
    /**
     * Bytes of value per read response: the ATT MTU minus the one-byte opcode, so the default MTU
     * of 23 gives 22.
     */
    private int mtu;

    static {
        // Calls BleSingleton.getInstance() once, when this class is first initialized.
        BleSingleton.getInstance();
    }

    public BleGattServer(final Context context,
                         final BluetoothManager bluetoothManager,
                         final BleAdapter adapterHolder,
                         final PeerHolder connectionHolder,
                         final GattServerListener listener) {
        gattServer = null;
        this.bluetoothManager = null;
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.adapterHolder = adapterHolder;
        this.connectionHolder = connectionHolder;
        this.serviceLock = new Object();
        this.servicesLock = new Object();
        this.advertiseLock = new Object();
        this.listener = listener;
        // Wrapped as a synchronized list, but multi-step scans still take servicesLock, because
        // the wrapper does not lock across an iteration.
        services = Collections.synchronizedList(new ArrayList<BleService>(50));
        currentService = null;
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        writing = false;
        preparedWrite = false;
        reading = false;
        readOffset = 0;
        readAllowed = false;
        serviceAddedFlag = false;
        lock = new Semaphore(1);
        mode = BleLibMode.BleLibModeMaster;
        connectionState = BleConnectionState.BleConnectionStateDisconnected;
        // Default ATT MTU of 23 minus the response opcode byte; reset to this value on each
        // connection state change and in reset().
        mtu = 23 - 1;

    }

    /**
     * Turns any failure to release the semaphore into an AttException.
     */
    private void releaseLock() throws AttException {
        try {
            lock.release();
        } catch (Exception ex) {
            throw new AttException("Error while release the lock");
        }
    }

    private BleCharacteristic findCharacteristicCached(final BleService service, final UUID characteristicUuid) {
        // The cached read characteristic is reused only if its UUID matches and it belongs to this
        // service's list; otherwise the code falls back to a linear search.
        if (lastReadCharacteristic != null && lastReadCharacteristic.getUuid().equals(characteristicUuid) && service.getCharacteristics().contains(lastReadCharacteristic))
            return lastReadCharacteristic;
        return findCharacteristic(service, characteristicUuid);
    }

    /**
     * Clears all read, write and cache state so the next connection starts fresh. It then sends
     * the error code with an empty value and cancels the link to the requesting device.
     */
    private void disconnectWithError(final int requestId, final BluetoothDevice device, final int errorCode) {
        lastWriteCharacteristic = null;
        lastReadCharacteristic = null;
        currentService = null;
        writing = false;
        reading = false;
        preparedWrite = false;
        readOffset = 0;
        readAllowed = false;
        final byte[] empty = new byte[0];
        gattServer.sendResponse(device, requestId, errorCode, 0, empty);
        try {
            // Leaves 100 ms between the error response and cancelConnection; an interrupt ends the
            // pause early and is ignored.
            Thread.sleep(100);
        } catch (final InterruptedException e) {

        }
        gattServer.cancelConnection(device);

    }

    private void sendResponse(final int requestId, final byte[] value) {
        // Always reports GATT_SUCCESS at offset 0 and sends to the held peer's device, not to the
        // request's device; the callbacks check first that the two are equal.
        gattServer.sendResponse(connectionHolder.getPeer().getDevice(), requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
    }

    // Finds and adds service to server; on success the lock is released in onServiceAdded
    private boolean addServiceToServer(final BleService service) throws AttException {
        // The semaphore is taken inside serviceLock; on success it stays held after this method
        // returns.
        synchronized (serviceLock) {
            acquireLock();
            try {
                final BluetoothGattService gattService = service.getGattService();
                if (gattService == null)
                    throw new AttException("Gatt service is null");
                // A service already on the server returns false with the permit freed, because no
                // onServiceAdded callback will arrive to free it.
                if (gattServer.getServices().contains(gattService)) {
                    releaseLock();
                    return false;
                }
                boolean success = false;
                success = gattServer.addService(gattService);
                if (success)
                    return success;
                // If the platform refuses the add, no callback follows, so the permit is freed
                // here.
                releaseLock();
                return false;
            } catch (Exception ex) {
                // Any failure, including a null gatt service, frees the permit and is rethrown
                // wrapped in AttException.
                releaseLock();
                throw new AttException(ex);
            }
        }
    }

    /**
     * Same as findCharacteristicCached, but uses the characteristic of the last write, so reads
     * and writes keep separate caches.
     */
    private BleCharacteristic findWriteCharacteristicCached(final BleService service, final UUID characteristicUuid) {
        if (lastWriteCharacteristic != null && lastWriteCharacteristic.getUuid().equals(characteristicUuid) && service.getCharacteristics().contains(lastWriteCharacteristic))
            return lastWriteCharacteristic;
        return findCharacteristic(service, characteristicUuid);
    }

    /**
     * True when the chunk starting at offset fills a whole response without reaching past the end,
     * meaning the client will ask for more. With length 50 and mtu 22: offset 0 gives true, offset
     * 22 gives 44 <= 50, true, and offset 44 gives 66 > 50, false.
     */
    private boolean fitsMtu(final int offset, final int characteristicLenght) {
        return offset + mtu <= characteristicLenght;
    }

    private BleCharacteristic findCharacteristic(final BleService service, final UUID characteristicUuid) {
        BleCharacteristic result = null;
        for (final BleCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(characteristicUuid)) {
                result = characteristic;
                break;
            }
        }
        return result;
    }

    /**
     * Compares against currentService before scanning the full list under servicesLock.
     */
    private BleService findServiceCached(final UUID serviceUuid) {
        if (currentService != null && currentService.getUuid2().equals(serviceUuid))
            return currentService;
        return findService(serviceUuid);
    }

    // Removes service from server
    private boolean removeServiceFromServer(final BleService service) throws AttException {
        synchronized (serviceLock) {
            boolean success = false;
            // Unlike an add, the permit is freed in the finally block, because removal has no
            // later callback; the listener hears of it only when the platform removal succeeded.
            acquireLock();
            try {
                final BluetoothGattService gattService = service.getGattService();
                success = gattServer.removeService(gattService);
                if (!success)
                    throw new AttException("Error during Gatt Service removal");
                if (listener != null)
                    listener.onServiceRemoved(service);
            } catch (Exception ex) {
                throw new AttException(ex);
            } finally {
                releaseLock();
            }
            return success;
        }
    }

    private BleService findService(final UUID serviceUuid) {
        synchronized (servicesLock) {
            BleService result = null;
            for (final BleService service : services) {
                if (service.getUuid2().equals(serviceUuid)) {
                    result = service;
                    break;
                }
            }
            return result;
        }
    }

    // Acquires used lock
    private void acquireLock() throws AttException {
        // Waits at most 1000 ms, so an add still waiting for its onServiceAdded makes the next add
        // or remove fail after one second. Both a timeout and an interrupt become AttException.
        boolean acquired = false;
        try {
            acquired = lock.tryAcquire(1000, TimeUnit.MILLISECONDS);
            if (!acquired)
                throw new AttException("Error while acquire the lock");
        } catch (final InterruptedException ex) {
            throw new AttException("Error while acquire the lock");
        }
    }

    /**
     * Returns the live list this server changes, not a snapshot.
     */
    public List<BleService> getServices() {
        synchronized (servicesLock) {
            return services;
        }
    }

    public boolean isBluetoothOn() {
        return adapterHolder.getState() == BleAdapterState.BleAdapterStateOn;
    }

    /**
     * True only if at least one service is fully Enabled; services still Enabling or waiting for
     * the adapter do not count.
     */
    public boolean hasEnabledService() {
        synchronized (servicesLock) {
            boolean result = false;
            for (final BleService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    public boolean isServerOpen() {
        return gattServer != null;
    }

    public void openServer() throws AttException {
        synchronized (serviceLock) {
            // The connection state is reset even when the server is already open.
            connectionState = BleConnectionState.BleConnectionStateDisconnected;
            if (gattServer != null)
                return;
            int counter = 0;
            // Makes at most five openGattServer attempts: after the first and second the next try
            // comes at once, after the third and fourth it follows a 100 ms sleep, and after the
            // fifth the loop stops.
            while (gattServer == null) {
                try {
                    gattServer = bluetoothManager.openGattServer(context, BleGattServer.this);
                } catch (final Exception ex) {
                    throw new AttException(ex);
                }
                counter++;
                if (counter > 4)
                    break;
                if (counter <= 2)
                    continue;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (gattServer == null)
                throw new AttException("No Gatt Server found");
            // Removes any services left on a freshly opened platform server, so only ones enabled
            // through this class are published.
            gattServer.clearServices();
        }
    }

    public void stopAllServices() {
        synchronized (serviceLock) {
            // The UUIDs are copied first because removeService takes entries out of services,
            // which would break an iteration over the list itself; failures on single services are
            // ignored.
            final ArrayList<UUID> toRemove = new ArrayList<>(services.size());
            synchronized (servicesLock) {
                for (final BleService service : services) {
                    toRemove.add(service.getUuid2());
                }
            }
            for (final UUID serviceUuid : toRemove) {
                try {
                    removeService(serviceUuid);
                } catch (BleException ex) {
                }
            }
        }
    }

    /**
     * Restores the state of a new connection (caches, read and write progress, default MTU,
     * disconnected) and clears the stored data of every characteristic. Registered services and
     * their states are left as they are.
     */
    public void reset() {
        currentService = null;
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        writing = false;
        preparedWrite = false;
        reading = false;
        readOffset = 0;
        readAllowed = false;
        mtu = 23 - 1;
        connectionState = BleConnectionState.BleConnectionStateDisconnected;
        synchronized (servicesLock) {
            for (final BleService service : services) {
                for (final BleCharacteristic characteristic : service.getCharacteristics())
                    characteristic.clear();
            }
        }

    }

    public void disableServicesOnAdapterOff() throws BleException {
        try {
            // Waits up to one second for a pending add to free the semaphore; a timeout is ignored
            // and the permit is released either way.
            acquireLock();
        } catch (final AttException ex) {
        }
        releaseLock();
        synchronized (serviceLock) {
            synchronized (servicesLock) {
                for (final BleService service : services) {
                    // disableService marks the service Disabled and does not remove it from the
                    // list, so the scan can go on; the state is then overwritten with
                    // Enabled_BLE_not_ready so that enableServicesOnAdapterOn picks the service up
                    // again.
                    if (service.getState() == BleServiceState.ServiceStateEnabled) {
                        disableService(service.getUuid2());
                        service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                    }
                }
            }
        }
    }

    // Re-enables the services that were waiting for the adapter
    public void enableServicesOnAdapterOn() throws BleException {
        synchronized (serviceLock) {
            if (isBluetoothOn()) {
                // The UUIDs are collected under servicesLock and enabled afterwards, so the list
                // lock is not held during enableService's one-second wait.
                final ArrayList<UUID> toEnable = new ArrayList<>(10);
                synchronized (servicesLock) {
                    for (final BleService service : services) {
                        if (service.getState() == BleServiceState.ServiceStateEnabled_BLE_not_ready)
                            toEnable.add(service.getUuid2());
                    }
                }
                for (final UUID serviceUuid : toEnable) {
                    try {
                        enableService(serviceUuid);
                    } catch (BleLibStateException ex) {
                    }
                }
            }
        }
    }

    public void setMode(final BleLibMode mode) {
        this.mode = mode;
    }

    /**
     * Requires an open server and a peer that has a device. Connects with autoConnect false, and
     * stores the peer in the holder only when the platform accepts the request.
     */
    public boolean connect(final Peer device) throws AttException {
        boolean result = false;
        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");
        if (device == null)
            throw new AttException("No Valid device found");
        if (!device.hasDevice())
            throw new AttException("No Valid device found");
        try {
            result = gattServer.connect(device.getDevice(), false);
        } catch (Exception ex) {
            throw new AttException(ex);
        }
        if (!result)
            throw new AttException("Error while connecting to device.");
        connectionHolder.setPeer(device);
        return result;
    }

    public boolean disableService(final UUID serviceUuid) throws BleException {
        synchronized (serviceLock) {
            boolean success = false;
            final BleService service = findService(serviceUuid);
            if (service == null)
                return false;
            // The service is marked Disabled even when the server is closed; in that case the
            // method returns false and nothing is removed from the platform.
            service.setState(BleServiceState.ServiceStateDisabled);
            if (isServerOpen()) {
                success = removeServiceFromServer(service);
            }
            return success;
        }
    }

    /**
     * Sets a characteristic value from the local side, for services that are Enabled only. It
     * writes at offset 0 and swaps buffers as a finished remote write does, but does not call the
     * listener.
     */
    public boolean writeCharacteristic(final UUID serviceUuid, final UUID characteristicUuid, final byte[] value, final int mtu) throws BleConnectionException, BleGattException, BleScanException {
        final BleService service = findService(serviceUuid);
        if (service == null)
            throw new BleConnectionException("Service not found");
        if (service.getState() != BleServiceState.ServiceStateEnabled)
            throw new BleGattException("Service in wrong state");
        final ArrayList<BleCharacteristic> characteristics = service.getCharacteristics();
        BleCharacteristic characteristic = null;
        for (final BleCharacteristic aCharacteristic : characteristics) {
            if (aCharacteristic.getUuid().equals(characteristicUuid)) {
                characteristic = aCharacteristic;
                break;

            }
        }
        if (characteristic == null)
            throw new BleScanException("Characteristic not found");
        characteristic.write(value, 0);
        characteristic.swapBuffers();
        return true;
    }

    public void clearCache() {
        lastReadCharacteristic = null;
        lastWriteCharacteristic = null;
        currentService = null;
    }

    /**
     * Only registers the service in the list as Added; it reaches the platform server only through
     * enableService. A second service with the same UUID is rejected.
     */
    public void addService(final BleService service) throws BleTimeoutException {
        synchronized (servicesLock) {
            boolean found = false;
            for (final BleService aService : services) {
                if (aService.getUuid2().equals(service.getUuid2())) {
                    found = true;
                }
            }
            if (found)
                throw new BleTimeoutException("Service already found.");
            service.setState(BleServiceState.ServiceStateAdded);
            services.add(service);
        }
    }

    public boolean enableService(final UUID serviceUuid) throws AttException, BleConnectionException, BleGattException, BleLibStateException {
        synchronized (serviceLock) {
            final BleService service = findService(serviceUuid);
            if (service == null)
                throw new BleConnectionException("Service " + serviceUuid+ "not found");
            final BleServiceState state = service.getState();
            // Any state except Enabling is accepted, so an already Enabled service may be added
            // again; addServiceToServer then returns false if the platform already has it.
            if (state != BleServiceState.ServiceStateAdded && 
                state != BleServiceState.ServiceStateDisabled && 
                state != BleServiceState.ServiceStateEnabled && 
                state != BleServiceState.ServiceStateEnabled_BLE_not_ready)
                throw new BleGattException("Service in wrong state: " + state);
            // With the adapter off or the server closed, the service is parked as
            // Enabled_BLE_not_ready and false is returned; enableServicesOnAdapterOn retries it
            // later.
            if (!isBluetoothOn()) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            if (!isServerOpen()) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            // Cleared before the add, so a stale true from an earlier add cannot count for this
            // one.
            serviceAddedFlag = false;
            if (!addServiceToServer(service))
                return false;

            // If onServiceAdded already ran, there is no wait. If the notify comes just before the
            // wait starts, the wait lasts the full second, but the flag is still read correctly
            // afterwards.
            if (!serviceAddedFlag) {
                try {
                    synchronized (advertiseLock) {
                        advertiseLock.wait(1000);
                    }
                } catch (final Exception ex) {
                    serviceAddedFlag = false;
                }
            }

            // True means the platform accepted the service and it is now Enabling; it becomes
            // Enabled only in finishEnablingServices.
            final boolean success = serviceAddedFlag;
            serviceAddedFlag = false;
            return success;
        }
    }

    /**
     * An offset equal to the length is accepted and yields an empty tail read: with length 10,
     * offset 10 passes and offset 11 fails with AttErrorInvalidOffset.
     */
    private boolean isOffsetValid(final int offset, final int characteristicLenght) {
        return offset <= characteristicLenght;
    }

    @Override
    public void onCharacteristicReadRequest(final BluetoothDevice device,
                                            final int requestId,
                                            final int offset,
                                            final BluetoothGattCharacteristic characteristic) {
        // Requests arrive only from the peer already held; with no peer or no device, nothing is
        // answered.
        final Peer connectedDevice = connectionHolder.getPeer();
        if(connectedDevice == null) {
            return;
        }
        if (device == null) {
            return;
        }
        try {
            if (!connectedDevice.getDevice().equals(device))
                throw new AttException(AttError.AttErrorInsufficientResources);
            final BleService service = findServiceCached(characteristic.getService().getUuid());
            if (service == null)
                throw new AttException(AttError.AttErrorInvalidHandle);
            if (service.getState() != BleServiceState.ServiceStateEnabled)
                throw new AttException(AttError.AttErrorInvalidHandle);
            final BleCharacteristic readCharacteristic = findCharacteristicCached(service, characteristic.getUuid());
            if (readCharacteristic == null)
                throw new AttException(AttError.AttErrorInvalidHandle);
            // The found service and characteristic are cached before the offset check, so the next
            // chunk of the same read skips both searches.
            currentService = service;
            lastReadCharacteristic = readCharacteristic;
            if (!isOffsetValid(offset, readCharacteristic.getLength()))
                throw new AttException(AttError.AttErrorInvalidOffset);
            final boolean lastPart = fitsMtu(offset, readCharacteristic.getLength());
            // Only the first chunk of a long read asks the listener, with its starting offset;
            // later chunks reuse the answer in readAllowed. Without a listener every read is
            // refused.
            if (!reading) {
                reading = true;
                readOffset = offset;
                if (listener != null)
                    readAllowed = listener.onCharacteristicReadAllowed(service, readCharacteristic, connectedDevice.getUuid(), readOffset);
                else
                    readAllowed = false;
            }
            if (!readAllowed) {
                // A refused read is still answered with GATT_SUCCESS and a null value, not an ATT
                // error, and the read state is cleared.
                sendResponse(requestId, null);
                reading = false;
                readAllowed = false;
                readOffset = 0;
                return;
            }
            sendResponse(requestId, readCharacteristic.read(offset));
            // When this chunk reaches the end (see fitsMtu), the listener gets
            // onCharacteristicReadDone and the read state resets, so the next read asks for
            // permission again.
            if (!lastPart) {
                if (listener != null)
                    listener.onCharacteristicReadDone(service, readCharacteristic, connectedDevice.getUuid(), readOffset);
                reading = false;
                readAllowed = false;
                readOffset = 0;
            }
        } catch (final AttException ex) {
            // Every AttException raised above, including a request from a different device, ends
            // with an error response and a dropped connection.
            disconnectWithError(requestId, device, ex.getAttError().getCode());
        }
    }

    @Override
    public void onCharacteristicWriteRequest(final BluetoothDevice device,
                                             final int requestId,
                                             final BluetoothGattCharacteristic characteristic,
                                             final boolean preparedWrite,
                                             final boolean responseNeeded,
                                             final int offset,
                                             final byte[] value) {
        if (device == null) {
            return;
        }
        // Unlike reads, a write from an unknown device when no peer is held makes that device the
        // peer.
        if (connectionHolder.getPeer() == null) {
            connectionHolder.setDevice(device);
        }
        final Peer  connectedDevice = connectionHolder.getPeer();
        if(connectedDevice == null) {
            return;
        }
        BleCharacteristic writeCharacteristic = null;
        try {
            if (!connectedDevice.getDevice().equals(device))
                throw new AttException(AttError.AttErrorWriteNotPermitted);
            final BleService service = findServiceCached(characteristic.getService().getUuid());
            if (service == null)
                throw new AttException(AttError.AttErrorInvalidHandle);
            if (service.getState() != BleServiceState.ServiceStateEnabled)
                throw new AttException(AttError.AttErrorInvalidHandle);
            writeCharacteristic = findWriteCharacteristicCached(service, characteristic.getUuid());
            if (writeCharacteristic == null)
                throw new AttException(AttError.AttErrorInvalidHandle);
            currentService = service;
            lastWriteCharacteristic = writeCharacteristic;
            // A plain write that arrives while a prepared sequence is open abandons that sequence
            // and clears the characteristic before writing.
            if (!preparedWrite && this.preparedWrite) {
                writing = false;
                this.preparedWrite = false;
                writeCharacteristic.clear();
            }
            if (preparedWrite && !writing) {
                writing = true;
                this.preparedWrite = true;
            }
            // Rejects data that would run past the characteristic's capacity, for example 4 bytes
            // at offset 18 when capacity is 20 (22 > 20), with AttErrorInvalidHandle.
            if (value.length + offset > writeCharacteristic.getCapacity()) {
                throw new AttException(AttError.AttErrorInvalidHandle);
            }
            writeCharacteristic.write(value, offset);
            // The response echoes the written value, which a Prepare Write Response must carry.
            sendResponse(requestId, value);
            // Only a plain write swaps buffers and tells the listener at once; prepared chunks
            // wait for onExecuteWrite.
            if (!preparedWrite && !this.preparedWrite) {
                writeCharacteristic.swapBuffers();
                if (listener != null)
                    listener.onCharacteristicWritten(service, writeCharacteristic, connectedDevice.getUuid(), offset);
            }
        } catch (final AttException ex) {
            // On error, only the data being collected is dropped before the disconnect.
            if (writeCharacteristic != null)
                writeCharacteristic.clearWriteBuffer();
            disconnectWithError(requestId, device, ex.getAttError().getCode());
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothDevice device,
                                        final int status,
                                        final int newState) {
        try {
            // In slave mode, a disconnect by the held peer frees the holder. A second connect
            // event while already connected with a peer is ignored, so the listener is not told
            // twice.
            if (mode == BleLibMode.BleLibModeSlave) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    final Peer connectedDevice = connectionHolder.getPeer();
                    if (connectedDevice != null && device.equals(connectedDevice.getDevice())) {
                        connectionHolder.release();
                    }
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (connectionState == BleConnectionState.BleConnectionStateConnected)
                        if (connectionHolder.getPeer() != null)
                            return;
                }
            }
            // Events from any device other than the held peer are ignored, as are events with a
            // status other than GATT_SUCCESS.
            Peer connectedDevice = connectionHolder.getPeer();
            if(connectedDevice != null) {
                if (connectedDevice.hasDevice()) {
                    if (!connectedDevice.getDevice().equals(device)) {
                        return;
                    }
                }
            }
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;
            // A new or lost link starts again at the default MTU; onMtuChanged raises it
            // afterwards.
            mtu = 23 - 1;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BleConnectionState.BleConnectionStateConnected;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BleConnectionState.BleConnectionStateDisconnected;
            }
            if (listener != null)
                listener.onConnectionStateChanged(connectionState);
        } catch (final Exception ex) {

        }

    }

    @Override
    public void onDescriptorReadRequest(final BluetoothDevice device,
                                        final int requestId,
                                        final int offset,
                                        final BluetoothGattDescriptor descriptor) {

    }

    @Override
    public void onDescriptorWriteRequest(final BluetoothDevice device,
                                         final int requestId,
                                         final BluetoothGattDescriptor descriptor,
                                         final boolean preparedWrite,
                                         final boolean responseNeeded,
                                         final int offset,
                                         final byte[] value) {
    }

    @Override
    public void onExecuteWrite(final BluetoothDevice device,
                               final int requestId,
                               final boolean execute) {
        try {
            // An execute of false cancels the queued write: the collected data is dropped and the
            // request is answered.
            if (!execute) {
                writing = false;
                preparedWrite = false;
                if (lastWriteCharacteristic != null)
                    lastWriteCharacteristic.clearWriteBuffer();
                sendResponse(requestId, null);
                return;
            }
            if (!preparedWrite) {
                writing = false;
                preparedWrite = false;
                sendResponse(requestId, null);
                return;
            }
            // With no characteristic left to commit, the flags are cleared and no response is
            // sent.
            if (lastWriteCharacteristic == null) {
                writing = false;
                preparedWrite = false;
                return;
            }
            final Peer connectedDevice = connectionHolder.getPeer();
            // Commits the prepared data by swapping buffers, then tells the listener with offset 0
            // because the data was collected from several offsets.
            lastWriteCharacteristic.swapBuffers();
            sendResponse(requestId, null);
            if (listener != null)
                listener.onCharacteristicWritten(currentService, lastWriteCharacteristic, connectedDevice.getUuid(), 0);
        } catch (final Exception ex) {

        } finally {
            // Every path, including one that throws, leaves both write flags cleared.
            writing = false;
            preparedWrite = false;
        }
    }

    @Override
    public void onMtuChanged(final BluetoothDevice device, final int mtu) {
        final Peer connectedDevice = connectionHolder.getPeer();
        if(connectedDevice == null) {
            return;
        }
        if(device == null) {
            return;
        }
        if(connectedDevice.getDevice().equals(device)) {
            // Stores the negotiated MTU minus the opcode byte, for example 185 becomes 184, and
            // only for the held peer.
            this.mtu = mtu - 1;
        }
    }

    @Override
    public void onNotificationSent(final BluetoothDevice device, final int status) {

    }

    @Override
    public void onServiceAdded(final int status, final BluetoothGattService service) {
        try {
            try {
                // Frees the permit taken in addServiceToServer, whatever the add's outcome.
                releaseLock();
            } catch (AttException ex) { }
            BleService bleService = null;
            synchronized (servicesLock) {
                bleService = findService(service.getUuid());
                if (bleService == null)
                    throw new Exception("getService is null");
                if (status != BluetoothGatt.GATT_SUCCESS)
                    throw new Exception("Service add failed");
                // A successful add moves the service only to Enabling; a failure leaves its state
                // unchanged and serviceAddedFlag false.
                bleService.setState(BleServiceState.ServiceStateEnabling);
            }
            if (listener != null) {
                listener.onServiceAdding(bleService);
            }
            serviceAddedFlag = true;
        } catch (final Exception ex) {
            serviceAddedFlag = false;
        }
        // Waiters are always woken, so a failed add ends enableService's wait early instead of
        // after its full second.
        synchronized (advertiseLock) {
            advertiseLock.notifyAll();
        }
    }

    /**
     * Disables every Enabled service and then empties the list, so services in any other state are
     * forgotten too, without a call to disableService.
     */
    public void disableEnabledServices() throws BleException {
        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");
        final ArrayList<BleService> toDisable = new ArrayList<>(10);
        synchronized (servicesLock) {
            for (final BleService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled)
                    toDisable.add(service);
            }
        }
        for (final BleService service : toDisable) {
            disableService(service.getUuid2());
        }
        synchronized (servicesLock) {
            services.clear();
        }
    }

    /**
     * Errors from close are ignored; afterwards isServerOpen is false and the service list is
     * kept, so openServer and enableService can publish the services again.
     */
    public void closeServer() {
        synchronized (serviceLock) {
            if (gattServer == null)
                return;
            try {
                gattServer.close();
            } catch (final Exception ex) {

            }
            connectionState = BleConnectionState.BleConnectionStateDisconnected;
            gattServer = null;
        }
    }

    public void disconnect() throws AttException {
        final Peer connectedDevice = connectionHolder.getPeer();
        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");
        if (connectedDevice == null)
            throw new AttException("No Valid device found");
        if (!connectedDevice.hasDevice())
            throw new AttException("No Valid device found");
        try {
            // Asks the platform to drop the held peer and then frees the holder without waiting
            // for onConnectionStateChange.
            gattServer.cancelConnection(connectedDevice.getDevice());
        } catch (Exception ex) {
            throw new AttException(ex);
        }
        connectionHolder.release();
    }

    public void removeService(final UUID serviceUuid) throws BleException {
        synchronized (serviceLock) {
            final BleService service = findService(serviceUuid);
            if (service == null)
                throw new BleConnectionException("Service not found");
            // Only an Enabled service is first removed from the platform server; in any other
            // state it is simply taken off the list.
            if (service.getState() == BleServiceState.ServiceStateEnabled) {
                disableService(serviceUuid);
            }
            synchronized (servicesLock) {
                services.remove(service);
            }
        }
    }

    public void finishEnablingServices() throws BleException {
        // Services are promoted under servicesLock, but the listener is called after the lock is
        // released.
        final ArrayList<BleService> toEnable = new ArrayList<>(10);
        synchronized (servicesLock) {
            for (final BleService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabling) {
                    service.setState(BleServiceState.ServiceStateEnabled);
                    toEnable.add(service);
                }
            }
        }
        for(final BleService service : toEnable) {
            if (listener != null)
                listener.onServiceEnabled(service);
        }
    }

    public UUID getServerUuid() {
        return connectionHolder.getUuid();
    }

}
