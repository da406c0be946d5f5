package app.payload;

/** A new screen started: the page it opened becomes the one orientation events go to. */
public final class ScreenChangeNotifier {
    private ScreenChangeNotifier() {
    }

    public static void notifyScreenChange() {
        UbaClient client = UbaClient.getInstance();
        if (client != null) {
            PageTracker.setPageId(client.getPageId());
        }
    }
}
