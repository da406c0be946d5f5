/*
 * Keeps a double-buffered byte store for one GATT characteristic, plus the Android characteristic
 * object built from an access mode. Callers stage bytes in the write buffer with write, then
 * swapBuffers publishes them to the read side. read and getData return copies of the published
 * bytes. Two instances are equal when both their characteristic UUID and their service UUID match.
 */
package ble2;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.BleException;

import java.util.Arrays;
import java.util.UUID;

final class BleCharacteristic {
    /**
     * Published data. Only the first length bytes are meaningful; read and getData copy from this
     * array.
     */
    private byte[] buffer;
    /**
     * Staging area for incoming bytes. writeLength is the furthest end any write has reached since
     * the last swap or clear.
     */
    private byte[] writeBuffer;
    private int writeLength;
    private int length;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private int capacity;

    private BluetoothGattCharacteristic gattCharacteristic;

    static {
        BleSingleton.getInstance();
    }

    /**
     * Capacity is limited to 250 bytes. The access mode picks both the property flags and the
     * permission flags, so read-only yields PROPERTY_READ with PERMISSION_READ. A read-write mode
     * ORs both pairs together.
     */
    public BleCharacteristic(int capacity, UUID characteristicUuid, UUID serviceUuid, BleAccessMode accessCondition) throws BleException {
        this.characteristicUuid = characteristicUuid;
        this.capacity = capacity;
        this.serviceUuid = serviceUuid;
        int characteristicClass = BluetoothGattCharacteristic.PROPERTY_READ;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ;

        // The limit is checked before the two buffers are allocated, so a capacity of 251 fails
        // without reserving any memory.
        if (capacity > 250) {
            throw new BleException("Capacity higher than 250 byte");
        }

        this.buffer = new byte[capacity];
        this.writeBuffer = new byte[capacity];
        this.length = 0;
        this.writeLength = 0;


        // BleAccessNotSet is rejected outright. Any other value besides the three handled modes
        // also ends in an exception through the default branch.
        if (accessCondition != BleAccessMode.BleAccessNotSet) {
            switch (accessCondition) {
                case BleAccessWriteOnly:
                    characteristicClass = BluetoothGattCharacteristic.PROPERTY_WRITE;
                    permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
                    break;

                case BleAccessReadOnly:
                    characteristicClass = BluetoothGattCharacteristic.PROPERTY_READ;
                    permissions = BluetoothGattCharacteristic.PERMISSION_READ;
                    break;

                case BleAccessReadWrite:
                    characteristicClass = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                    permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
                    break;

                default:
                    throw new BleException("Error during BluetoothCharacteristic init");
            }
        } else {
            throw new BleException("Error during BluetoothCharacteristic init, set Access condition.");
        }

        // Any failure from the Android constructor is wrapped, so callers only ever see
        // BleException from construction.
        try {
            gattCharacteristic = new BluetoothGattCharacteristic(this.characteristicUuid, characteristicClass, permissions);
        } catch (Exception exc) {
            throw new BleException("Error during BluetoothCharacteristic init", exc);
        }
    }

    /**
     * Zeroes only the used prefix of each buffer, then marks both as empty.
     */
    public void clear() {
        Arrays.fill(this.writeBuffer, 0, this.writeLength, (byte) 0);
        this.writeLength = 0;
        Arrays.fill(this.buffer, 0, this.length, (byte) 0);
        this.length = 0;
    }

    /**
     * Copies data into the staging buffer at offset, cutting it at capacity. With capacity 250,
     * offset 240 and 20 bytes, count is 10 and writeLength becomes at least 250. Later writes
     * overwrite earlier bytes in overlapping ranges. Null data or an offset outside 0..capacity is
     * ignored silently.
     */
    public void write(byte[] data, int offset) {
        if (data == null || offset < 0 || offset > capacity) {
            return;
        }

        int count = Math.min(data.length, capacity - offset);
        writeLength = Math.max(writeLength, offset + count);

        System.arraycopy(data, 0, writeBuffer, offset, count);
    }

    /**
     * Returns the published bytes from offset up to length. An offset equal to length, or one out
     * of range, gives an empty array rather than an exception.
     */
    public byte[] read(int offset) {
        if (offset < 0 || offset > length) {
            return new byte[0];
        }

        return Arrays.copyOfRange(buffer, offset, length);
    }

    /**
     * Discards staged bytes without touching the published buffer.
     */
    public void clearWriteBuffer() {
        Arrays.fill(this.writeBuffer, 0, this.writeLength, (byte) 0);
        this.writeLength = 0;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Only the two UUIDs take part in the comparison; the buffer contents and the GATT object are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BleCharacteristic)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        BleCharacteristic other = (BleCharacteristic) o;
        if (!other.characteristicUuid.equals(this.characteristicUuid)) {
            return false;
        }

        if (!other.serviceUuid.equals(this.serviceUuid)) {
            return false;
        }

        return true;
    }

    public final BluetoothGattCharacteristic getGattCharacteristic() {
        return gattCharacteristic;
    }

    public byte[] getData() {
        return Arrays.copyOfRange(buffer, 0, length);
    }

    public int getLength() {
        return length;
    }

    /**
     * Computes (characteristicHash + 181) * 181 + serviceHash, with a null UUID counting as 0. It
     * uses the same two fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 181;
        int hashResult = 0;

        if (characteristicUuid != null) {
            hashResult += characteristicUuid.hashCode();
        }

        hashResult += prime;
        hashResult *= prime;

        if (serviceUuid != null) {
            hashResult += serviceUuid.hashCode();
        }

        return hashResult;
    }

    public final UUID getUuid() {
        return gattCharacteristic.getUuid();
    }

    /**
     * Exchanges the two array references instead of copying. length takes the staged size before
     * the swap. The former published array then becomes the write buffer: its first writeLength
     * bytes are zeroed and writeLength is reset to 0.
     */
    public void swapBuffers() {
        byte[] tmpBuffer;

        length = writeLength;
        tmpBuffer = buffer;
        buffer = writeBuffer;
        writeBuffer = tmpBuffer;

        this.clearWriteBuffer();
    }

    /**
     * The text uses the UUID of the GATT object, which the constructor set to characteristicUuid.
     */
    @Override
    public String toString() {
        String result = "Bluetooth Characteristic with UUID " + gattCharacteristic.getUuid() + " and " + capacity + " Bytes";
        return "" + result;
    }
}
