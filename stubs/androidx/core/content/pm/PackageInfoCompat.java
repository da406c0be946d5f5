// Stand-in for androidx.core's PackageInfoCompat (the AndroidX AAR is not served here): the one
// member the engine calls, answered by the platform.
package androidx.core.content.pm;

import android.content.pm.PackageInfo;

public final class PackageInfoCompat {
    private PackageInfoCompat() {
    }

    public static long getLongVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
