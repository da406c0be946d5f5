package app.payload;

/** The page the orientation events are reported against. */
public final class PageTracker {
    private static volatile long pageId;

    private PageTracker() {
    }

    public static void setPageId(long id) {
        pageId = id;
    }

    public static long getPageId() {
        return pageId;
    }
}
