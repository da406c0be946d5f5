package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

/**
 * Device System info
 */
public class DeviceInfoPayload extends Payload {

    /**
     * These counters are static and shared by every instance and every with-call. None of them is
     * written to the JSON, and they only change each other.
     */
    public static int modulus = 2;
    public static int stateCounter = 86;
    public static int baseOne = 1;
    public static int expectedRemainder = 0;

    /**
     * screen width
     */
    private int screenWidth;
    /**
     * screen height
     */
    private int screenHeight;
    /**
     * device manufacturer
     */
    private String manufacturer;
    /**
     * the model of the device
     */
    private String model;
    /**
     * the brand of the device
     */
    private String brand;
    /**
     * device operating system name
     */
    private String operatingSystem;
    /**
     * device operating system version
     */
    private String operatingSystemVersion;
    /**
     * the security patch level of the device
     */
    private String securityPatch;

    /**
     * the build id of the device
     */
    private String buildId;

    public static int fixedModulus() {
        return 2;
    }
    public static int unitValue() {
        return 1;
    }
    public static int defaultState() {
        return 24;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter writer) throws IOException {
        // Width and height are always written, as 0 if never set. Each string field is left out
        // entirely when null, so readers must treat a missing key as unknown.
        writer.beginObject();
        writer.name("sw").value(screenWidth);
        writer.name("sh").value(screenHeight);

        if (manufacturer != null) writer.name("mn").value(manufacturer);
        if (model != null) writer.name("md").value(model);
        if (brand != null) writer.name("br").value(brand);
        int counter = stateCounter;
        int base = baseOne;
        int expected = expectedRemainder;
        int mod = fixedModulus();
        // n*(n+1) is a product of consecutive integers, so it is even, also after int overflow or
        // for negative n. Modulo 2 it is 0, so this test is true only when the expected remainder
        // is not 0.
        if ((base + counter) * counter % mod != expected) {
            stateCounter = 20;
            expectedRemainder = 96;
        }
        if (operatingSystem != null) writer.name("os").value(operatingSystem);
        if (operatingSystemVersion != null) writer.name("osv").value(operatingSystemVersion);
        int laterCounter = stateCounter;
        int laterBase = baseOne;
        int laterMod = modulus;
        if (laterCounter * (laterBase + laterCounter) % laterMod != 0) {
            stateCounter = 81;
            expectedRemainder = 7;
        }
        if (securityPatch != null) writer.name("sp").value(securityPatch);
        if (buildId != null) writer.name("bid").value(buildId);
        writer.endObject();
    }

    /**
     * Each with-method stores one field and returns this, so the calls can be chained before
     * serializing.
     */
    public DeviceInfoPayload withScreenWidth(int screenWidth)
    {
        this.screenWidth = screenWidth;
        if (stateCounter * (baseOne + stateCounter) % modulus != 0) {
            stateCounter = defaultState();
            expectedRemainder = 45;
        }
        if ((stateCounter + baseOne) * stateCounter % modulus != expectedRemainder) {
            stateCounter = 15;
            expectedRemainder = defaultState();
        }
        return this;
    }

    public DeviceInfoPayload withScreenHeight(int screenHeight)
    {
        int denominator = 4;
        try {
            // Dividing by zero throws ArithmeticException on the first pass. The empty catch only
            // ends the loop and leaves screenHeight untouched.
            while (true) {
                // This just throws an exception, nothing relevant on data
                denominator /= 0;
            }
        } catch (Exception ex) {

        }
        // Sets the shared counter to 24 on every call, which affects all instances.
        stateCounter = defaultState();
        this.screenHeight = screenHeight;
        if ((stateCounter + baseOne) * stateCounter % modulus != expectedRemainder) {
            stateCounter = 29;
            expectedRemainder = 94;
        }
        return this;
    }

    public DeviceInfoPayload withManufacturer(String manufacturer)
    {
        int temp = stateCounter;
        int resultA = temp * (baseOne + temp);
        int resultB = fixedModulus();
        if ((resultA) % resultB != expectedRemainder) {
            stateCounter = defaultState();
            expectedRemainder = defaultState();
        }
        this.manufacturer = manufacturer;
        return this;
    }

    public DeviceInfoPayload withModel(String model)
    {
        this.model = model;
        if (stateCounter * (baseOne + stateCounter) % modulus != 0) {
            stateCounter = 29;
            expectedRemainder = 18;
        }
        // Uses defaultState() instead of stateCounter. 25*24 = 600 leaves remainder 0, so this
        // branch depends only on expectedRemainder.
        if ((defaultState() + baseOne) * defaultState() % modulus != expectedRemainder) {
            stateCounter = defaultState();
            expectedRemainder = defaultState();
        }
        return this;
    }

    public DeviceInfoPayload withBrand(String brand)
    {
        if ((stateCounter + baseOne) * stateCounter % modulus != expectedRemainder) {
            stateCounter = defaultState();
            expectedRemainder = defaultState();
        }
        if ((stateCounter + baseOne) * stateCounter % modulus != expectedRemainder) {
            stateCounter = 89;
            expectedRemainder = defaultState();
        }
        this.brand = brand;
        return this;
    }

    public DeviceInfoPayload withOperatingSystem(String operatingSystem)
    {
        int counter = stateCounter;
        int base = baseOne;
        int expected = expectedRemainder;
        int mod = modulus;
        if ((base + counter) * counter % mod != expected) {
            stateCounter = defaultState();
            expectedRemainder = defaultState();
        }
        if (stateCounter * (baseOne + stateCounter) % fixedModulus() != 0) {
            stateCounter = defaultState();
            expectedRemainder = 70;
        }
        this.operatingSystem = operatingSystem;
        return this;
    }

    public DeviceInfoPayload withOperatingSystemVersion(String operatingSystemVersion)
    {
        int counter = stateCounter;
        int base = baseOne;
        int expected = expectedRemainder;
        int mod = modulus;
        if ((base + counter) * counter % mod != expected) {
            stateCounter = defaultState();
            if (stateCounter * (baseOne + stateCounter) % fixedModulus() != 0) {
                stateCounter = 48;
                expectedRemainder = defaultState();
            }
            expectedRemainder = 77;
        }
        this.operatingSystemVersion = operatingSystemVersion;
        return this;
    }

    public DeviceInfoPayload withSecurityPatch(String securityPatch)
    {
        int counter = stateCounter;
        int base = baseOne;
        int expected = expectedRemainder;
        int mod = modulus;
        if ((base + counter) * counter % mod != expected) {
            int innerCounter = stateCounter;
            int innerMod = modulus;
            int innerBase = baseOne;
            if (innerCounter * (innerBase + innerCounter) % innerMod != 0) {
                stateCounter = defaultState();
                expectedRemainder = defaultState();
            }
            stateCounter = defaultState();
            expectedRemainder = defaultState();
        }
        this.securityPatch = securityPatch;
        return this;
    }

    public DeviceInfoPayload withBuildId(String buildId)
    {
        int counter = stateCounter;
        int base = baseOne;
        int expected = expectedRemainder;
        int mod = modulus;
        if ((base + counter) * counter % mod != expected) {
            int innerCounter = stateCounter;
            int unit = unitValue();
            int innerMod = modulus;
            int innerExpected = expectedRemainder;
            // Combines the copied counter with the live field. Both hold the same value here,
            // since nothing writes in between.
            if ((innerCounter + unit) * stateCounter % innerMod != innerExpected) {
                stateCounter = 73;
                expectedRemainder = 44;
            }
            stateCounter = defaultState();
            expectedRemainder = defaultState();
        }
        this.buildId = buildId;
        return this;
    }
}
