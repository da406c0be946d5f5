/*
 * Samples the accelerometer and gyroscope on demand and returns either a magnitude with a flatness
 * flag or per-axis averages. Each sampling call registers a temporary listener for one sensor
 * type, blocks the calling thread for 100 ms, then unregisters it. Readings that arrive in that
 * window are folded into the shared sensorData accumulator, which is never reset, so its averages
 * span every reading taken since the object was created.
 */
package com.belnevio.sse.datacollection.sources

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataSource
import com.belnevio.sse.datacollection.IDataSourceValues
import com.belnevio.sse.datacollection.snapshots.models.AccelerometerModel
import com.belnevio.sse.datacollection.sources.values.AccelerometerValues
import com.belnevio.sse.ext.bio
import com.belnevio.sse.models.AccelerometerData
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.sqrt

object AccelerometerSource : IDataSource {

  override fun <T> getOrNull(dataSourceValue: IDataSourceValues): T? {
    return try {
      when (dataSourceValue) {
        AccelerometerValues.SNAPSHOT -> {
          getAccelerometerData(Sensor.TYPE_ACCELEROMETER)
          val acc = sensorData.totalAcceleration

          // isFlat is true when the magnitude lies outside the open interval (9.4, 10.2). For
          // example, 9.81 gives false and 12.0 gives true.
          val isFlat = !(acc > 9.4 && acc < 10.2)
          @Suppress("UNCHECKED_CAST")
          AccelerometerModel(acc.toString(), isFlat.toString()) as T
        }
        AccelerometerValues.ACC_GYRO_DATA -> {
          getAccelerometerData(Sensor.TYPE_ACCELEROMETER)
          // The two sensors are sampled one after the other, so this branch blocks for about 200
          // ms.
          getAccelerometerData(Sensor.TYPE_GYROSCOPE)
          @Suppress("UNCHECKED_CAST")
          sensorData.getData() as T
        }
        else -> null
      }
    } catch (e: Exception) {
      // Any exception thrown while sampling is passed to bio and becomes a null result.
      e.bio()
      null
    }
  }

  override fun <T> get(dataSourceValue: IDataSourceValues): T {
    // Unknown values or caught errors make getOrNull return null, so this throws a
    // NullPointerException.
    return getOrNull(dataSourceValue)!!
  }

  /**
   * This single accumulator is shared by every call, so later snapshots include readings from
   * earlier ones.
   */
  private val sensorData = AccelerometerSensorData()

  private fun getAccelerometerData(type: Int): AccelerometerSensorData {
    val context = MMECore.getInstance().appContext
    // Use the sensor manager to receive those messages
    val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // Listener
    val sensorListener: SensorEventListener = object : SensorEventListener {

      override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        // This ignores events from any other sensor type, so gyroscope readings never enter the
        // accelerometer averages.
        if (event.sensor.type != type) return
        // Events with fewer than three values are dropped because three axes are indexed below.
        if (event.values.count() < 3) return

        if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
          sensorData.setGyroscopeData(event.values[0], event.values[1], event.values[2])
        } else {
          sensorData.setAccelerometerData(event.values[0], event.values[1], event.values[2])
        }
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not needed
      }
    }

    // Registering for data
    sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME)
    // Readings accumulate only during this window. If the sleep is interrupted, the listener is
    // still unregistered and the data gathered so far is returned.
    try {
      Thread.sleep(100)
    } catch (e: Exception) {
      sensorManager.unregisterListener(sensorListener)
      return sensorData
    }
    // Unregisters the SensorListener
    sensorManager.unregisterListener(sensorListener)

    return sensorData
  }

  internal class AccelerometerSensorData {
    private val data = AccelerometerData()

    private var aPreviousX = 0.0
    private var aPreviousY = 0.0
    private var aPreviousZ = 0.0
    private var gPreviousX = 0.0
    private var gPreviousY = 0.0
    private var gPreviousZ = 0.0

    private var aCurrentX = 0.0
    private var aCurrentY = 0.0
    private var aCurrentZ = 0.0
    private var gCurrentX = 0.0
    private var gCurrentY = 0.0
    private var gCurrentZ = 0.0

    private var aSamples = 0
    private var gSamples = 0

    /**
     * This does not average anything. It rounds to three significant digits, so 9.8066 becomes
     * 9.81. With no accelerometer samples, the raw value, still 0.0, is returned.
     */
    private fun mean(value: Double): Double {
      if (aSamples == 0) return value
      return BigDecimal(value).round(MathContext(3, RoundingMode.HALF_UP)).toDouble()
    }

    fun setAccelerometerData(x: Float, y: Float, z: Float) {
      aSamples += 1

      // This is a running mean: new = old + (x − old) / n. For example, an old value of 9.0, n = 2
      // and x = 10 gives 9.5.
      aCurrentX = aPreviousX + (x - aPreviousX) / aSamples
      aPreviousX = aCurrentX

      aCurrentY = aPreviousY + (y - aPreviousY) / aSamples
      aPreviousY = aCurrentY
      aCurrentZ = aPreviousZ + (z - aPreviousZ) / aSamples
      aPreviousZ = aCurrentZ
    }

    val totalAcceleration: Double
      get() {
        val x = mean(aCurrentX)
        val y = mean(aCurrentY)
        val z = mean(aCurrentZ)
        // The result is the Euclidean norm of the rounded averages. For example, (0, 0, 9.81)
        // gives 9.81.
        return sqrt(x * x + y * y + z * z)
      }

    fun setGyroscopeData(x: Float, y: Float, z: Float) {
      gSamples += 1

      gCurrentX = gPreviousX + (x - gPreviousX) / gSamples
      gPreviousX = gCurrentX

      gCurrentY = gPreviousY + (y - gPreviousY) / gSamples
      gPreviousY = gCurrentY

      gCurrentZ = gPreviousZ + (z - gPreviousZ) / gSamples
      gPreviousZ = gCurrentZ
    }

    /**
     * The same AccelerometerData instance is overwritten and returned on every call, so references
     * returned earlier also show later values.
     */
    fun getData(): AccelerometerData {
      data.accelerometerX = aCurrentX
      data.accelerometerY = aCurrentY
      data.accelerometerZ = aCurrentZ
      data.gyroscopeX = gCurrentX
      data.gyroscopeY = gCurrentY
      data.gyroscopeZ = gCurrentZ
      return data
    }
  }
}
