// Stand-in for the platform's SipManager, which Robolectric's Android 15 jar no longer holds: the
// one member the engine calls, answered from the device's features as the platform does.
package android.net.sip;

import android.content.Context;
import android.content.pm.PackageManager;

public class SipManager {
    public static boolean isVoipSupported(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)
                && pm.hasSystemFeature(PackageManager.FEATURE_SIP);
    }
}
