// Stand-in for androidx.biometric's BiometricPrompt (the AndroidX AAR is not served here):
// only the members the engine names. Showing a prompt is the device's part and is not rebuilt:
// this one plays a phone without biometric hardware, so every prompt ends in that error.
package androidx.biometric;

import androidx.fragment.app.FragmentActivity;

public class BiometricPrompt {
    public static final int ERROR_HW_UNAVAILABLE = 1;
    public static final int ERROR_UNABLE_TO_PROCESS = 2;
    public static final int ERROR_TIMEOUT = 3;
    public static final int ERROR_NO_SPACE = 4;
    public static final int ERROR_CANCELED = 5;
    public static final int ERROR_LOCKOUT = 7;
    public static final int ERROR_VENDOR = 8;
    public static final int ERROR_LOCKOUT_PERMANENT = 9;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_NO_BIOMETRICS = 11;
    public static final int ERROR_HW_NOT_PRESENT = 12;
    public static final int ERROR_NEGATIVE_BUTTON = 13;
    public static final int ERROR_NO_DEVICE_CREDENTIAL = 14;
    public static final int ERROR_SECURITY_UPDATE_REQUIRED = 15;

    private final AuthenticationCallback callback;

    public BiometricPrompt(FragmentActivity activity, AuthenticationCallback callback) {
        this.callback = callback;
    }

    public void authenticate(PromptInfo info) {
        callback.onAuthenticationError(ERROR_HW_NOT_PRESENT, "No biometric hardware");
    }

    /** What the prompt shows. */
    public static class PromptInfo {
    }

    /** Handed to the callback when the user is recognised. */
    public static class AuthenticationResult {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
