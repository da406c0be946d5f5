// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public final class MobileServices {
    private static final List<Uri> deepLinks = new ArrayList<>();

    private MobileServices() {}

    public static void registerExtension() {}

    public static void trackAdobeDeepLink(Uri uri) { deepLinks.add(uri); }

    public static List<Uri> getTrackedDeepLinks() { return deepLinks; }
}
