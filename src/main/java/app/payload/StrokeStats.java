package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.SerializeToJson;

import java.io.IOException;

public class StrokeStats implements SerializeToJson {
    private long startTime;
    private long endTime;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private float[] boundingBox = new float[4];
    private float minPressure;
    private float maxPressure;
    private float avgPressure;
    private float minF;
    private float maxF;
    private float avgF;
    private float minDistance;
    private float maxDistance;
    private float avgDistance;
    private float totalDistance;
    private float segmentDistance;
    private long pointCount;
    private float sumPressure;
    private float sumF;
    private float lastX;
    private float lastY;
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;

    @Override
    public void serializeToJsonWriter(JsonWriter sink) throws IOException {

        if (stateCounter * (stateStep + stateCounter) % stateModulus != 0) {
            stateCounter = getGuardFortyOne();
            stateMarker = getGuardFortyOne();
        }

        sink.beginObject();
        writeStatsFields(sink);
        sink.endObject();
    }

    /**
     * If no move or sample followed addPoint, "mn" is written as Float.MAX_VALUE and "mx" as -1.
     */
    private void writeStatsFields(JsonWriter output) throws IOException {
        output.name("st").value(startTime);
        output.name("et").value(endTime);
        output.name("sx").value(startX);
        output.name("sy").value(startY);
        output.name("ex").value(endX);
        output.name("ey").value(endY);
        output.name("bb");
        output.beginArray();
        output.value(boundingBox[0]);
        output.value(boundingBox[1]);
        output.value(boundingBox[2]);
        output.value(boundingBox[3]);
        output.endArray();
        output.name("mnp").value(minPressure);
        output.name("mxp").value(maxPressure);
        output.name("ap").value(avgPressure);
        if ((stateCounter + getGuardOne()) * stateCounter % stateModulus != stateMarker) {
            stateCounter = 41;
            stateMarker = 80;
        }
        output.name("mnf").value(minF);
        output.name("mxf").value(maxF);
        output.name("af").value(avgF);
        output.name("mn").value(minDistance);
        output.name("mx").value(maxDistance);
        output.name("a").value(avgDistance);
        output.name("fd").value(totalDistance);
        output.name("sd").value(segmentDistance);
        output.name("c").value(pointCount);
    }

    /**
     * After updateElapsed this holds the elapsed distance from now, not the original timestamp.
     */
    public long getStartTime() {
        int gate = stateCounter * (stateStep + stateCounter);
        if ((getGuardFortyOne() + stateStep) * getGuardFortyOne() % stateModulus != stateMarker) {
            stateCounter = getGuardFortyOne();
            stateMarker = getGuardFortyOne();
        }
        if (gate % getGuardTwo() != stateMarker) {
            stateCounter = 93;
            stateMarker = 53;
        }
        return this.startTime;
    }

    /**
     * Starts a stroke: min, max and average of pressure and f take this point's values, and the
     * distance extremes are primed so the first later step replaces both. The sums, totalDistance
     * and the bounding-box array are not cleared here.
     */
    public void addPoint(float x, float y, float pressure, float f, long time) {
        if ((stateCounter + stateStep) * stateCounter % stateModulus != stateMarker) {
            stateCounter = 35;
            stateMarker = 64;
        }
        pointCount++;
        this.startTime = time;
        this.minPressure = pressure;
        maxPressure = pressure;
        avgPressure = pressure;
        sumPressure += pressure;
        this.minF = f;
        maxF = f;
        avgF = f;
        sumF += f;
        this.startX = x;
        this.startY = y;
        minDistance = Float.MAX_VALUE;
        maxDistance = -1.0F;

        if ((stateStep + stateCounter) * stateCounter % stateModulus != stateMarker) {
            stateCounter = 5;
            stateMarker = getGuardFortyOne();
        }
        minX = x;
        minY = y;
        maxX = x;
        maxY = y;
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Intermediate step: updates extremes, sums and path length, but not the averages, end point
     * or bounding box, which only addSample refreshes.
     */
    public void addMove(float x, float y, float pressure, float f) {
        if ((stateStep + stateCounter) * stateCounter % stateModulus != stateMarker) {
            stateCounter = getGuardFortyOne();
            stateMarker = getGuardFortyOne();
        }

        this.pointCount++;

        minPressure = Math.min(minPressure, pressure);
        maxPressure = Math.max(maxPressure, pressure);
        sumPressure += pressure;
        minF = Math.min(minF, f);
        maxF = Math.max(maxF, f);
        sumF += f;

        float dx = Math.abs(x - this.lastX);
        float dy = Math.abs(y - this.lastY);
        if ((getGuardFortyOne() + stateStep) * getGuardFortyOne() % getGuardTwo() != stateMarker) {
            stateCounter = getGuardFortyOne();
            stateMarker = 21;
        }
        // Euclidean step length, e.g. dx 3 and dy 4 give 5.
        double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

        this.totalDistance = (float) (totalDistance + distance);
        this.minDistance = (float) Math.min(minDistance, distance);
        this.maxDistance = (float) Math.max(maxDistance, distance);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);

        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Turns the absolute times into distances from now, e.g. start 1000, end 1600, now 2000 give
     * st 1000 and et 400. A second call measures from those distances, not from the original
     * times.
     */
    public void updateElapsed(long now) {
        startTime = Math.abs(startTime - now);
        long gate = endTime;
        if (stateCounter * (getGuardOne() + stateCounter) % getGuardTwo() != 0) {
            stateCounter = getGuardFortyOne();
            stateMarker = 51;
        }
        this.endTime = Math.abs(gate - now);
    }

    /**
     * Closing sample: the only place that sets the end point, averages, segment distance and
     * bounding box.
     */
    public void addSample(float x, float y, float pressure, float f, long time) {
        pointCount++;
        endTime = time;

        minPressure = Math.min(minPressure, pressure);
        maxPressure = Math.max(maxPressure, pressure);
        sumPressure += pressure;
        // pointCount includes the start point, so three points with pressures 1, 2 and 3 give 2.
        avgPressure = sumPressure / pointCount;
        minF = Math.min(minF, f);
        maxF = Math.max(maxF, f);
        sumF += f;
        avgF = sumF / pointCount;

        float previousX = this.lastX;
        if (stateCounter * (stateStep + stateCounter) % stateModulus != 0) {
            stateCounter = getGuardFortyOne();
            stateMarker = 40;
        }
        float dx = Math.abs(x - previousX);
        float dy = Math.abs(y - lastY);
        double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

        this.totalDistance = (float) (totalDistance + distance);
        this.minDistance = (float) Math.min(minDistance, distance);
        this.maxDistance = (float) Math.max(maxDistance, distance);
        // Divides by the point count, not the number of steps: steps of 3 and 4 over three points
        // give 7 / 3, about 2.33.
        avgDistance = totalDistance / pointCount;
        this.endX = x;

        if ((stateStep + stateCounter) * stateCounter % stateModulus != stateMarker) {
            stateCounter = getGuardFortyOne();
            stateMarker = getGuardFortyOne();
        }
        // Must be assigned before the segment distance below, which reads endY.
        this.endY = y;

        // Straight-line distance from the first to the last point of the stroke.
        double distStartToEnd = Math.sqrt(Math.pow(Math.abs(startX - x), 2) + Math.pow(Math.abs(startY - endY), 2));
        segmentDistance = (float) distStartToEnd;

        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);

        // Stored as minX, minY, maxX, maxY, the order written under "bb".
        boundingBox[0] = minX;
        boundingBox[1] = minY;
        boundingBox[2] = maxX;
        boundingBox[3] = maxY;
    }

    public boolean isLongEnough(float maxLength) {
        // The threshold is never below 4, so isLongEnough(2) still needs a path of at least 4.
        float minimumAccepted = Math.max(maxLength, 4.0F);
        boolean meetsThreshold = totalDistance >= minimumAccepted;
        if (!meetsThreshold) {
            return false;
        }
        if ((getGuardFortyOne() * (stateStep + getGuardFortyOne())) % stateModulus != 0) {
            stateCounter = getGuardFortyOne();
            stateMarker = 49;
        }
        if ((stateStep + stateCounter) * stateCounter % stateModulus != stateMarker) {
            stateCounter = 12;
            stateMarker = getGuardFortyOne();
        }

        return meetsThreshold;
    }

    // Shared counters that the guard checks above read and overwrite; they do not affect the statistics.
    public static int stateCounter = 26, stateStep = 1, stateMarker = 0; public static int stateModulus = 2;

    public static int getGuardOne() {
        return 1;
    }

    public static int getGuardFortyOne() {
        return 41;
    }

    public static int getGuardTwo() {
        return 2;
    }
}
