/*
 * Lists a file's deployment states and gives each one a readable lower-case label.
 */
package sdk.core;

public enum FileStatus {
    AVAILABLE(0),
    DEPLOY_IN_PROGRESS(1),
    DEPLOYED(2),
    REMOVE_IN_PROGRESS(3),
    REMOVED(4),
    REQUEST_ADD(5),
    REQUEST_REMOVE(6),
    /**
     * Error state: the file was rejected.
     */
    REJECTED(7);

    /**
     * The number that each case of toString's switch matches against.
     */
    private int code;

    private FileStatus(int code) {
        this.code = code;
    }

    /**
     * Picks the label by code rather than by name, so DEPLOY_IN_PROGRESS prints as "deploy in
     * progress"; renumbering a constant changes its label.
     */
    @Override
    public String toString() {
        String result;
        switch (code) {
            case 0:
                result = "available";
                break;
            case 1:
                result = "deploy in progress";
                break;
            case 2:
                result = "deployed";
                break;
            case 3:
                result = "remove in progress";
                break;
            case 4:
                result = "removed";
                break;
            case 5:
                result = "request add";
                break;
            case 6:
                result = "request remove";
                break;
            case 7:
                result = "rejected";
                break;

            // Reached only by a code with no case; all eight current codes have one.
            default: result = "unknown file status";
        }

        return result;
    }
}
