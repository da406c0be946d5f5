/*
 * Holds six nullable accelerometer and gyroscope readings and writes them as one JSON object keyed
 * ax, ay, az, gx, gy, gz through the Payload serializeToJsonWriter override. Each accessor returns
 * its stored reading unchanged. Five of the accessors and the serializer also test and rewrite the
 * companion counters defaultA and defaultC, which are shared by every instance. The counter logic
 * never changes a returned or written value.
 */
package com.belnevio.uba

import android.util.JsonWriter
import java.io.IOException

/**
 * Payload object to hold sensor data from accelerometer and gyroscope
 */
class SensorPayload(
    ax: Double? = 0.0,
    ay: Double? = 0.0,
    az: Double? = 0.0,
    gx: Double? = 0.0,
    gy: Double? = 0.0,
    gz: Double? = 0.0,
) : Payload() {

    /**
     * The 0.0 defaults apply only when an argument is omitted; an explicit null is kept and
     * serialized as a JSON null.
     */
    private val accelX: Double? = ax
    private val accelY: Double? = ay
    private val accelZ: Double? = az
    private val gyroX: Double? = gx
    private val gyroY: Double? = gy
    private val gyroZ: Double? = gz

    /** Shared guard counters that the accessors update */
    companion object {
        /**
         * These are public JvmField vars, so any caller, and every SensorPayload, reads and writes
         * the same values.
         */
        @JvmField
        var defaultA = 0
        @JvmField
        var defaultB = 2
        @JvmField
        var defaultC = 49
        @JvmField
        var defaultIncrement = 1

        @JvmStatic
        fun zeroValue(): Int {
            return 0
        }

        @JvmStatic
        fun twoValue(): Int {
            return 2
        }

        @JvmStatic
        fun sixtyTwoValue(): Int {
            return 62
        }

        @JvmStatic
        fun oneValue(): Int {
            return 1
        }
    }

    val ax: Double?
        get() {
            // n*(n+1) is always even, so with defaultB at 2 the left side is 0 (63*62=3906,
            // 3906%2=0); the branch fires only when defaultA is nonzero.
            if ((sixtyTwoValue() + defaultIncrement) * sixtyTwoValue() % defaultB != defaultA) {
                defaultC = 14
                defaultA = 16
            }
            val value = accelX
            val current = defaultC
            if ((defaultIncrement + current) * current % twoValue() != defaultA) {
                defaultC = 8
                defaultA = 42
            }
            return value
        }

    val ay: Double?
        get() {
            val value = accelY
            val current = defaultC
            // This compares against a literal 0 rather than defaultA. With defaultB at 2 the
            // product of consecutive integers is even, so the block is skipped.
            if ((defaultIncrement + current) * current % defaultB != 0) {
                if ((current + oneValue()) * defaultC % defaultB != defaultA) {
                    defaultC = 15
                    defaultA = 34
                }
                defaultC = sixtyTwoValue()
                defaultA = sixtyTwoValue()
            }
            return value
        }
    val az: Double?
        get() {
            val current = defaultC
            val step = defaultIncrement
            val modulus = defaultB
            // This follows the same consecutive-integer test as in ay: with modulus 2 it is false,
            // and defaultC keeps its value.
            if (current * (current + step) % modulus != 0) {
                defaultC = 75
                defaultA = 49
            }
            val updated = defaultC
            // updated is re-read after the block above may have set it. With the starting values,
            // 50*49=2450, 2450%2=0, which equals defaultA at 0, so nothing changes.
            if ((step + updated) * updated % modulus != defaultA) {
                defaultC = 85
                defaultA = sixtyTwoValue()
            }
            return accelZ
        }
    val gx: Double?
        get() {
            val current = defaultC
            val remainder = (defaultIncrement + current) * current % twoValue()
            val state = defaultA
            val latest = defaultC
            if (latest * (oneValue() + latest) % defaultB != 0) {
                defaultC = 8
                defaultA = 23
            }
            if (remainder != state) {
                defaultC = 64
                defaultA = 98
            }
            return gyroX
        }

    /**
     * gy is the only accessor that returns its field without touching the shared counters.
     */
    val gy: Double?
        get() = gyroY

    val gz: Double?
        get() {
            val value = gyroZ
            val current = defaultC
            val step = defaultIncrement
            val modulus = defaultB
            if ((current + step) * current % modulus != defaultA) {
                defaultC = 47
                defaultA = 51
            }
            if (current * (step + current) % modulus != 0) {
                defaultC = sixtyTwoValue()
                defaultA = 63
            }
            return value
        }


    @Throws(IOException::class)
    override fun serializeToJsonWriter(writer: JsonWriter){
        writer.beginObject()

        // Values are written in fixed order with keys matching the accessor names. JsonWriter
        // rejects NaN or infinite readings unless it is lenient.
        writer.name("ax").value(accelX)
        writer.name("ay").value(accelY)
        writer.name("az").value(accelZ)
        // This counter block sits between the accelerometer and gyroscope fields but only alters
        // defaultA and defaultC, not the output.
        val current = defaultC
        if ((defaultIncrement + current) * current % defaultB != zeroValue()) {
            val latest = defaultC
            if ((defaultIncrement + latest) * latest % defaultB != defaultA) {
                defaultC = 74
                defaultA = 66
            }
            defaultC = 50
            defaultA = 41
        }
        writer.name("gx").value(gyroX)
        writer.name("gy").value(gyroY)
        writer.name("gz").value(gyroZ)

        writer.endObject()
    }

}
