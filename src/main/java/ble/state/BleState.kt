/*
 * Two Bluetooth states, each carrying a prefixed label string.
 */
package ble.state

private const val BLE_STATE = "BleState"
enum class BleState(val label: String) {
    ON("$BLE_STATE.on"), OFF("$BLE_STATE.off")
}
