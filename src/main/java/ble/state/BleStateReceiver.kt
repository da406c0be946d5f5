/*
 * Listens for Android Bluetooth state-change broadcasts and forwards each mapped label to
 * Flutter's event stream. Broadcasts reach Flutter only between onListen and onCancel, while an
 * event sink is held. Broadcasts that arrive at any other time are dropped.
 */
package ble.state

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.flutter.plugin.common.EventChannel

internal const val BLE_STATE_EVENT_CHANNEL = "$NAMESPACE_PACKAGE/ble_state_plugin_events"
/**
 * Only adapter state-change broadcasts reach onReceive.
 */
private val bleStateFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

class BleStateReceiver: BroadcastReceiver(), EventChannel.StreamHandler {

    private var eventSink: EventChannel.EventSink? = null

    fun register(activity: Activity) {
        activity.registerReceiver(this, bleStateFilter)
    }

    fun unregister(activity: Activity) {
        activity.unregisterReceiver(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // A missing extra defaults to ERROR, which maps to the off label.
            val bleState = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            // An unknown code maps to null, and that null is still sent as an event.
            eventSink?.success(bleState?.let {
                BleStateMapper.fromAdapterState(it) })
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
