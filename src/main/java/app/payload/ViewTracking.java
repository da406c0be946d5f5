package app.payload;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Which views UbaClient already watches on which page, so each is watched once a page. */
public final class ViewTracking {
    private static final Map<View, Long> tracked = new WeakHashMap<>();

    private ViewTracking() {
    }

    /** True, and the view noted, if it is shown and not yet watched on this page. */
    public static synchronized boolean isTrackable(View view, long pageId) {
        if (view == null || !view.isShown()) {
            return false;
        }
        Long page = tracked.get(view);
        if (page != null && page == pageId) {
            return false;
        }
        tracked.put(view, pageId);
        return true;
    }
}
