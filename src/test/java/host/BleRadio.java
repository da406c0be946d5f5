package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * The phone's Bluetooth stack answering as a real one does: a GATT service added is reported to
 * the server's callback, and an advertisement started is confirmed. Robolectric's own shadows
 * record both but never answer. Given to a test with @Config(shadows = {BleRadio.GattServer.class,
 * BleRadio.Advertiser.class}).
 */
public final class BleRadio {
    private BleRadio() {}

    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            if (added && getGattServerCallback() != null) {
                getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            }
            return added;
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            callback.onStartSuccess(settings);
        }
    }
}
