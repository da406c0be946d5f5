package app.payload;

/** Where in UbaClient an error was caught; the code goes into the error event. */
public enum ErrorType {
    PROCESS_UI(1),
    ATTACH_DELEGATES(2),
    DISPATCH_INTERRUPTED(3),
    FLUSH_DISPATCH_INTERRUPTED(4),
    DISPATCH_EXCEPTION(5),
    BUILD_EVENTS_JSON(6);

    public final int code;

    ErrorType(int code) {
        this.code = code;
    }
}
