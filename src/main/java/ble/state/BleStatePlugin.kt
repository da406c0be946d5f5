/*
 * Exposes the device's Bluetooth state to Flutter in two ways: a method channel answers "state"
 * with a one-off label, and an event channel streams changes through a shared BleStateReceiver.
 * The receiver is registered for broadcasts only while an activity is attached. It is unregistered
 * when that activity detaches, including across configuration changes.
 */
package ble.state

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

internal const val NAMESPACE_PACKAGE = "com.sf.plugins"

class BleStatePlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  private lateinit var methodChannel: MethodChannel
  private var activity: Activity? = null
  /**
   * Null on devices without Bluetooth, and replyState then reports off.
   */
  private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
  private val stateReceiver = BleStateReceiver()

  override fun onAttachedToEngine(
    @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  ) {
    val messenger = flutterPluginBinding.binaryMessenger
    methodChannel = MethodChannel(
      messenger, "$NAMESPACE_PACKAGE/ble_state_plugin")
    EventChannel(messenger, BLE_STATE_EVENT_CHANNEL)
      .setStreamHandler(stateReceiver)
    methodChannel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when(call.method) {
      "state" -> replyState(result)
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
  }

	override fun onAttachedToActivity(binding: ActivityPluginBinding) {
		activity = binding.activity
    stateReceiver.register(binding.activity)
	}

  /**
   * A configuration change removes the broadcast registration, and
   * onReattachedToActivityForConfigChanges registers it again with the new activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
		onDetachedFromActivity()
  }

  override fun onDetachedFromActivity() {
    // Unregistering goes through the stored activity because Android requires the same context the
    // receiver was registered with.
    activity?.let { stateReceiver.unregister(it) }
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
		onAttachedToActivity(binding)
  }

  private fun replyState(result: Result) {
    val bleState = bluetoothAdapter?.let {
      // An adapter code the mapper does not know yields null, and the elvis operator turns that
      // into the off label too.
      BleStateMapper.fromAdapterState(it.state) } ?: BleState.OFF.label
    result.success(bleState)
  }
}
