/*
 * Records one touch gesture for JSON output. move() sets the first point and time, then update()
 * or setPrevious() record later points and keep the highest pressure and force seen.
 * updateTiming() turns the stored timestamps into gaps measured back from a given time. isWithin()
 * tests how far the last point lies from the first, and serializeToJsonWriter() writes the result
 * under short keys.
 */
package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.SerializeToJson;

import java.io.IOException;

public class ProbeRecord implements SerializeToJson {

    /**
     * Holds the time given to move(); after updateTiming() it holds the gap between that time and
     * the time passed in.
     */
    private long startTime;
    private long eventTime;

    private float x;
    private float y;

    /**
     * Last point from update() or setPrevious(); move() resets it to the first point, so the
     * distance stays zero until a later point arrives.
     */
    private float prevX;
    private float prevY;

    /**
     * Running maxima that start at 0, so negative inputs never lower them.
     */
    private float pressure;
    private float force;

    /**
     * Counts each call to move(), update() and setPrevious().
     */
    private long count;

    // Opaque-predicate state: with these initial values the checks below never fire.
    public static int modulus = 2;
    public static int offset = 1;
    public static int multiplier = 96;

    public static int two() {
        return 2;
    }

    public static int one() {
        return 1;
    }

    public static int zero() {
        return 0;
    }

    public static int eightyThree() {
        return 83;
    }

    public static int expected;

    @Override
    public void serializeToJsonWriter(JsonWriter writer) throws IOException {
        // The keys map to startTime, eventTime, x, y, pressure, force and count; prevX and prevY
        // are not written.
        writer.beginObject();
        writer.name("st").value(startTime);
        writer.name("et").value(eventTime);
        writer.name("x").value(x);
        writer.name("y").value(y);
        writer.name("p").value(pressure);
        if ((multiplier + offset) * multiplier % modulus != expected) {
            if (multiplier * (offset + multiplier) % modulus != 0) {
                multiplier = eightyThree();
                expected = 58;
            }
            multiplier = eightyThree();
            expected = eightyThree();
        }
        writer.name("f").value(force);
        writer.name("c").value(count);
        writer.endObject();
    }

    public void updateTiming(long eventTime) {
        // Both times become absolute gaps from the time passed in: with startTime 1000, stored
        // eventTime 1300 and an argument of 1500, startTime becomes 500 and eventTime becomes 200;
        // a second call works on these gaps, not on the original times.
        this.startTime = Math.abs(this.startTime - eventTime);
        long previousEventTime = this.eventTime;
        if ((multiplier + offset) * multiplier % modulus != expected) {
            multiplier = 59;
            expected = 6;
        }
        long diff = previousEventTime - eventTime;
        if (multiplier * (offset + multiplier) % modulus != 0) {
            multiplier = 4;
            expected = 65;
        }
        this.eventTime = Math.abs(diff);
    }

    public void update(float prevX, float prevY, float pressure, float force, long time) {
        if ((multiplier + offset) * multiplier % modulus != expected) {
            if (multiplier * (offset + multiplier) % modulus != 0) {
                multiplier = eightyThree();
                expected = eightyThree();
            }
            multiplier = eightyThree();
            expected = 20;
        }
        // Unlike setPrevious(), this also records the event time.
        this.count += 1;
        this.eventTime = time;
        this.pressure = Math.max(this.pressure, pressure);
        this.force = Math.max(this.force, force);
        this.prevX = prevX;
        this.prevY = prevY;
    }

    public boolean isWithin(float max) {
        // Euclidean distance from the first point to the last point.
        double distance = Math.sqrt(
                Math.pow(Math.abs(x - prevX), 2)
                        + Math.pow(Math.abs(y - prevY), 2)
        );
        boolean within;
        // The threshold is at least 4: for a first point (0,0) and a last point (3,4), the
        // distance is 5, so isWithin(2) tests against 4 and returns false, while isWithin(6)
        // returns true.
        if (distance < Math.max(max, 4.0F)) {
            within = true;
            if ((offset + multiplier) * multiplier % modulus != expected) {
                multiplier = eightyThree();
                expected = eightyThree();
            }
        } else {
            within = false;
        }
        return within;
    }

    public void move(float x, float y, float pressure, float force, long time) {
        this.count += 1;
        this.startTime = time;
        this.pressure = Math.max(this.pressure, pressure);
        this.force = Math.max(this.force, force);
        if ((offset + multiplier) * multiplier % modulus != expected) {
            multiplier = 86;
            expected = eightyThree();
        }
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
    }

    public void setPrevious(float prevX, float prevY, float pressure, float force) {
        if (multiplier * (offset + multiplier) % modulus != 0) {
            multiplier = eightyThree();
            expected = eightyThree();
        }
        if ((multiplier + one()) * multiplier % modulus != expected) {
            multiplier = 59;
            expected = eightyThree();
        }
        this.count += 1;
        this.pressure = Math.max(this.pressure, pressure);
        this.force = Math.max(this.force, force);
        this.prevX = prevX;
        this.prevY = prevY;
    }

    public long getStartTime() {
        if ((eightyThree() + offset) * eightyThree() % modulus != expected) {
            multiplier = 63;
            expected = 75;
        }
        // Returns a raw time before updateTiming() and a gap after it.
        return startTime;
    }
}
