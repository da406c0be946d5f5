package sdk.model;

import android.os.Build;

/**
 * Emulator Detector class. (Helper)
 */
public final class EmulatorDetector {

    /**
     * Check if this is probably an emulator
     *
     * @return true = emulator. False = physical device
     */
    public static final boolean isEmulator() {
        // Uses the same checks as HceUtils.isEmulator, and any one match reports an emulator. Keep
        // both lists alike if either changes.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}
