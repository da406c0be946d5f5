package app.payload;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Reports the screen orientation to UbaClient for the tracked page: when asked, and each time
 * the application's configuration turns the screen.
 */
public final class OrientationMonitor {
    private static Context appContext;

    private static int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    private OrientationMonitor() {
    }

    public static synchronized void startMonitor(Activity activity) {
        if (appContext != null || activity == null) {
            return;
        }
        appContext = activity.getApplicationContext();
        appContext.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                if (configuration.orientation != lastOrientation) {
                    reportOrientation();
                }
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    public static synchronized void reportOrientation() {
        UbaClient client = UbaClient.getInstance();
        if (appContext == null || client == null) {
            return;
        }
        lastOrientation = appContext.getResources().getConfiguration().orientation;
        String name = lastOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
                : lastOrientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "undefined";
        client.orientationEvent(PageTracker.getPageId(), new OrientationInfo(name));
    }
}
