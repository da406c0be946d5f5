/*
 * Collects the device's Bluetooth adapter details into at most one BluetoothInfoModel, but only
 * when the Bluetooth permissions for the running API level are granted. captureInfo() picks the
 * permission pair by SDK level, gets the BluetoothManager and its adapter, and maps the adapter's
 * state and scan-mode codes to labels through getState and getScanMode. capture() builds the model
 * first and only then runs its checks on the object's int fields, which most methods read and may
 * rewrite but which the model never reads. A missing permission, manager or adapter, or an
 * exception while reading, results in an empty list rather than a failure.
 */
package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.getSystemService
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.BluetoothInfoModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.ext.bio
import com.belnevio.sse.ext.permissionsGranted
import com.belnevio.sse.ext.toInBoolean

/**
 * Because this is a singleton, init runs once on first use and the fields are shared across all
 * captures.
 */
internal object BluetoothSnapshot : ISnapshot {
    // State for the checks spread through this object; they never change the captured data.
    @JvmField var stateValueC = 0
    @JvmField var modulusDivisorB = 2

    @JvmField var offsetOneB = 1
    @JvmField var stateValueD = 11

    init {
        // Control always reaches the catch, because NullPointerException is an Exception, so
        // stateValueD becomes 45 before the inner block runs.
        try {
            throw NullPointerException()
        } catch (e: java.lang.Exception) {
            stateValueD = returnFortyFive()
            try {
                // A negative array size always throws, ending the loop
                while (true) {
                    val array = IntArray(-1)
                }
            } catch (e: java.lang.Exception) {
                // The NegativeArraySizeException lands here, so init leaves stateValueD at 45 and
                // stateValueC at 0.
                stateValueD = returnFortyFive()
            }
        }
    }

    /**
     * Maps adapter-state and connection-state constants to labels, and any other code gives OTHER.
     */
    private fun getState(state: Int): String {
        return when (state) {
            BluetoothAdapter.STATE_DISCONNECTED -> "DISCONNECTED"
            BluetoothAdapter.STATE_CONNECTING -> "CONNECTING"
            BluetoothAdapter.STATE_CONNECTED -> "CONNECTED"
            BluetoothAdapter.STATE_DISCONNECTING -> {
                val returnString = "DISCONNECTING"
                // Worked value: with stateValueD at 45 and offsetOneB at 1, the product is 46*45 =
                // 2070, which is even, so 2070 % 2 = 0 matches stateValueC at 0.
                val product = (offsetOneB + stateValueD) * stateValueD
                if (stateValueD * (returnOne() + stateValueD) % modulusDivisorB != 0) {
                    stateValueD = 84
                    stateValueC = 21
                }
                if (product % modulusDivisorB != stateValueC) {
                    stateValueD = returnFortyFive()
                    stateValueC = 8
                }
                // This returns from the function directly, and the label does not depend on the
                // two checks above it.
                return returnString
            }
            BluetoothAdapter.STATE_OFF -> "OFF"
            BluetoothAdapter.STATE_TURNING_ON -> "TURNING ON"
            BluetoothAdapter.STATE_ON -> "ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "TURNING OFF"
            
            
            else -> "OTHER"
        }
    }

    /**
     * Unrecognized scan-mode codes run a field check and then return OTHER.
     */
    private fun getScanMode(scanMode: Int): String {
        return when (scanMode) {
            BluetoothAdapter.SCAN_MODE_NONE -> "NONE"
            BluetoothAdapter.SCAN_MODE_CONNECTABLE -> "CONNECTABLE"
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE -> "CONNECTABLE_DISCOVERABLE"
            
            
            else -> {
                if ((offsetOneB + stateValueD) *
                    stateValueD % modulusDivisorB != stateValueC
                    ) {
                    stateValueD = 68
                    stateValueC = 14
                }
                "OTHER"
            }
        }
    }

    @JvmStatic
    fun returnOne(): Int {

        return 1
    }

    @JvmStatic
    fun returnTwo(): Int {

        return 2
    }

    @JvmStatic
    fun returnFortyFive(): Int {

        return 45
    }

    /**
     * The model is built before the checks run, so the field writes below cannot change what is
     * returned.
     */
    override fun capture(): IDataModel {
        val returnValue = captureInfo()
        if (stateValueD * (offsetOneB + stateValueD) %
            modulusDivisorB != 0
            ) {
            stateValueD = returnFortyFive()
            stateValueC = 76
        }

        // The true branch is empty, so the fields are rewritten only when the remainder differs
        // from stateValueC.
        if ((offsetOneB + stateValueD) * stateValueD %
            modulusDivisorB == stateValueC) {
        } else {
            stateValueD = returnFortyFive()
            stateValueC = returnFortyFive()
        }

        return returnValue
    }

    /**
     * This returns an empty wrapper, never null, whenever nothing can be read.
     */
    fun captureInfo(): ModelListWrapper<BluetoothInfoModel> {
        
        val context = MMECore.getInstance().appContext
        val bluetooth = mutableListOf<BluetoothInfoModel>()

        
        // API 31 (S) replaced BLUETOOTH and BLUETOOTH_ADMIN with the runtime permissions
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so the list depends on the running SDK level.
        val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
            )
        } else {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        }

        
        // The whole list goes to the permissionsGranted extension, and the adapter is read only
        // when it returns true.
        val permissionsGranted: Boolean = context.permissionsGranted(permissions)

        if (permissionsGranted) {
            // Any Exception raised while building the model is passed to bio(), and since add runs
            // only after all arguments are built, the list then stays empty.
            try {
                val manager = context.getSystemService<BluetoothManager>()
                if (manager != null) {
                    // The adapter is null on devices without Bluetooth hardware, and then nothing
                    // is added.
                    val adapter: BluetoothAdapter? = manager.adapter
                    if (adapter != null) {
                        bluetooth.add(
                            BluetoothInfoModel(
                                adapter.name,
                                bluetoothState = getState(adapter.state),
                                bluetoothScanMode = getScanMode(adapter.scanMode),
                                bluetoothEnabled = adapter.isEnabled.toInBoolean(),
                                bluetoothDiscovering = adapter.isDiscovering.toInBoolean(),
                                bluetoothPairedDevices = adapter.bondedDevices.toString(),
                                bluetoothDiscoverability = Settings.System.getString(
                                    context.contentResolver,
                                    Settings.System.BLUETOOTH_DISCOVERABILITY
                                ),
                                bluetoothDiscoverabilityTimeout = Settings.System.getString(
                                    context.contentResolver,
                                    Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT
                                )
                            )
                        )
                        // The model has already been added, so this check has no bearing on the
                        // list.
                        if (stateValueD * (offsetOneB + stateValueD) % modulusDivisorB != 0) {
                            stateValueD = 80
                            stateValueC = returnFortyFive()
                        }
                    } else {
                        if (stateValueD * (offsetOneB + stateValueD) % modulusDivisorB != 0) {
                            stateValueD = returnFortyFive()
                            stateValueC = 69
                        }
                    }
                }
            } catch (e: Exception) {
                e.bio()
            }
        }

        return ModelListWrapper(bluetooth)
    }

    /**
     * This check uses returnOne() and returnTwo() in place of the fields; n*(n+1) is even for any
     * n, so the remainder is 0.
     */
    override val snapshotType: Snapshots get() {
        if (stateValueD * (returnOne() + stateValueD) %
            returnTwo() != 0) {
            stateValueD = 14
            stateValueC = returnFortyFive()
        }
        val returnValue = Snapshots.BLUETOOTH_INFO
        // Either way BLUETOOTH_INFO is returned, and the empty true branch leaves the fields
        // untouched.
        if (stateValueD * (offsetOneB + stateValueD) %
            modulusDivisorB == 0) {
        } else {
            stateValueD = 95
            stateValueC = returnFortyFive()
        }
        return returnValue
    }
}
