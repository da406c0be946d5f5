/*
 * Translates Android adapter state codes into the BleState label strings.
 */
package ble.state

import android.bluetooth.BluetoothAdapter

object BleStateMapper {

    fun fromAdapterState(adapterState: Int): String? {
        return when (adapterState) {
            // Transitional codes count as their target state, so turning on reports on; any
            // unlisted code gives null.
            BluetoothAdapter.STATE_ON,
            BluetoothAdapter.STATE_TURNING_ON -> BleState.ON.label
            BluetoothAdapter.STATE_OFF,
            BluetoothAdapter.STATE_TURNING_OFF,
            BluetoothAdapter.ERROR -> BleState.OFF.label
            else -> null
        }
    }
}
