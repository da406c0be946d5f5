/*
 * Reads the most recent battery broadcast and turns its extras into exactly one BatteryInfoModel,
 * wrapped in a ModelListWrapper. capture() runs an arithmetic check on the object's int fields,
 * then calls captureInfo(), which reads the intent's extras and uses parseHealth, parsePlugged and
 * parseStatus to turn the coded ints into readable names. The int fields are shared mutable state
 * that most methods read and may rewrite, but none of them feeds into the returned model. A
 * missing broadcast still produces a model, filled with zeros, false, null and the unknown or
 * not-plugged names.
 */
package com.belnevio.sse.datacollection.snapshots

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.BatteryInfoModel
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper

/**
 * Because this is a singleton, the init block runs once on first access and every capture shares
 * the same field values.
 */
internal object BatterySnapshot : ISnapshot {
    // State for the checks spread through this object; they never change the captured data.
    @JvmField var stateValueA = 25
    @JvmField var offsetOne = 1
    @JvmField var modulusDivisor = 2
    @JvmField var stateValueB = 0

    init {
        // With the starting values, (25+1)*25 = 650 and 650 % 2 = 0, which equals stateValueB, so
        // this block is skipped on first load.
        if ((stateValueA + offsetOne) * stateValueA % modulusDivisor != stateValueB) {
            // This is the same product with the sum written in the other order, so it gives the
            // same remainder as the outer test.
            if ((offsetOne + stateValueA) * stateValueA % modulusDivisor != stateValueB) {
            
                stateValueA = 10
                stateValueB = 70
            }
            // This runs after the inner block, so stateValueA ends as 35 whichever way the inner
            // test went.
            stateValueA = returnThirtyFive()
            stateValueB = 86
        }
    }

    /**
     * Only AC and USB get their own names; wireless, dock and the 0 default from a missing intent
     * all come out as BATTERY_NOT_PLUGGED.
     */
    private fun parsePlugged(plugged: Int): String {
        return when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "BATTERY_PLUGGED_AC"

            
            
            else -> {
                // The product n*(n+1) of consecutive integers is always even, so while
                // modulusDivisor stays 2 the remainder is 0 and the fields keep their values.
                if (stateValueA * (offsetOne + stateValueA) % modulusDivisor != 0) {
                
                    stateValueA = 85
                    offsetOne = 38
                }
                if (plugged == BatteryManager.BATTERY_PLUGGED_USB) "BATTERY_PLUGGED_USB" else "BATTERY_NOT_PLUGGED"
            }
        }
    }

    /**
     * A status of 0 from a missing intent falls to the else branch and gives
     * BATTERY_STATUS_UNKNOWN, as does the platform's own unknown code.
     */
    private fun parseStatus(status: Int): String {
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "BATTERY_STATUS_CHARGING"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "BATTERY_STATUS_DISCHARGING"
            BatteryManager.BATTERY_STATUS_FULL -> {
                // This compares against returnZero(), and the returned name is the same whichever
                // way the test goes.
                if ((stateValueA + offsetOne) * stateValueA % modulusDivisor != 
                    returnZero()
                ) {
                    stateValueA = returnThirtyFive()
                    offsetOne = returnZero()
                }
                "BATTERY_STATUS_FULL"
            }
            
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "BATTERY_STATUS_NOT_CHARGING"
            else -> {
                if (stateValueA * (offsetOne + stateValueA) % modulusDivisor != 0) {
                    stateValueA = returnThirtyFive()
                    offsetOne = returnThirtyFive()
                }
                "BATTERY_STATUS_UNKNOWN"
            }
            
        }
    }

    /**
     * Unlisted codes, such as cold, and the 0 from a missing intent give BATTERY_HEALTH_UNKNOWN.
     */
    private fun parseHealth(health: Int): String {
        return when (health) {
            BatteryManager.BATTERY_HEALTH_DEAD -> "BATTERY_HEALTH_DEAD"
            BatteryManager.BATTERY_HEALTH_GOOD -> "BATTERY_HEALTH_GOOD"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "BATTERY_HEALTH_OVERHEAT"

            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> {
                val returnValue = "BATTERY_HEALTH_OVER_VOLTAGE"
                // When the test holds, the method returns early; otherwise the fields are
                // rewritten and the same string is returned, so the label never depends on them.
                if ((stateValueA + offsetOne) * stateValueA % modulusDivisor == stateValueB) {
                    
                    return returnValue
                }
                stateValueA = returnThirtyFive()
                stateValueB = returnThirtyFive()
                if (stateValueA * (offsetOne + stateValueA) % modulusDivisor != 0) {
                
                    stateValueA = 1
                    stateValueB = 30
                }
                returnValue
            }

            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "BATTERY_HEALTH_UNSPECIFIED_FAILURE"

            
            else -> "BATTERY_HEALTH_UNKNOWN"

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
    fun returnZero(): Int {
        return 0
    }

    @JvmStatic
    fun returnThirtyFive(): Int {
        return 35
    }
    
    
    /**
     * Worked value: (35+1)*35 = 1260 and 1260 % 2 = 0, so the block runs only when stateValueB is
     * not 0, and captureInfo() is called either way.
     */
    override fun capture(): IDataModel {
        if ((returnThirtyFive() + offsetOne) * returnThirtyFive() % modulusDivisor != 
                stateValueB
        ) {
            if (stateValueA * (offsetOne + stateValueA) % modulusDivisor != 0) {
            
                stateValueA = 19
                stateValueB = 75
            }
            stateValueA = returnThirtyFive()
            stateValueB = returnThirtyFive()
        }
        return captureInfo()
    }

    /**
     * This returns the typed wrapper that capture() hands back as IDataModel, and its list always
     * holds exactly one BatteryInfoModel.
     */
    fun captureInfo(): ModelListWrapper<BatteryInfoModel> {

        val context = MMECore.getInstance().appContext

        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky broadcast
        // without leaving a receiver registered, or null if none exists.
        val batteryStatus: Intent? =
            IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
                context.registerReceiver(null, ifilter)
            }

        // Each extra falls back to 0 both when the key is absent and when the intent is null.
        val health = batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, 0) ?: 0
        // Level and scale are reported raw and never divided, so callers get, for example, 45 and
        // 100 rather than a percentage.
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
        val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 0) ?: 0
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0
        // Temperature and voltage also pass through unconverted; the platform gives them in tenths
        // of a degree Celsius and in millivolts, so 312 means 31.2 °C.
        val temperature = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val voltage = batteryStatus?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0

        // Presence and technology come from the raw Bundle, so a missing bundle gives false and
        // null.
        val extras = batteryStatus?.extras

        val present = extras?.getBoolean(BatteryManager.EXTRA_PRESENT) ?: false
        val technology = if (extras != null) {
            // getString returns null for an absent key, so technology can be null even when extras
            // exist.
            val value = extras.getString(BatteryManager.EXTRA_TECHNOLOGY)
            if ((stateValueA + returnOne()) * stateValueA % modulusDivisor !=
                    stateValueB
            ) {
                stateValueA = returnThirtyFive()
                stateValueB = returnThirtyFive()
            }
            value
        } else {
            null
        }

        // Numbers are turned into strings, so a missing value appears as "0" rather than being
        // left out.
        return ModelListWrapper(
            listOf(
                BatteryInfoModel(
                    health = parseHealth(health),
                    level = level.toString(),
                    plugged = parsePlugged(plugged),
                    present = present.toString(),
                    scale = scale.toString(),
                    status = parseStatus(status),
                    technology = technology,
                    temperature = temperature.toString(),
                    voltage = voltage.toString()
                )
            )
        ).also {
            
            // This runs after the wrapper is built, so its field writes cannot alter the returned
            // model.
            if ((stateValueA + offsetOne) * stateValueA % 
                    returnTwo()
                    !=
                stateValueB
            ) {
                stateValueA = 28
                stateValueB = 67
            }
        }
    }

    /**
     * Each read of this property runs a field check first, but it always returns BATTERY_INFO.
     */
    override val snapshotType: Snapshots get() {

        if ((stateValueA + offsetOne) * stateValueA % modulusDivisor != 
                stateValueB
        ) {
            stateValueA = returnThirtyFive()
            stateValueB = returnThirtyFive()
        }
        return Snapshots.BATTERY_INFO

    }
}
