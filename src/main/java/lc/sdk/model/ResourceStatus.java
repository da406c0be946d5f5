/*
 * Enumerates resource statuses, from request and deploy states through removal and rejection; each
 * label equals its constant name and toString returns it.
 */
package lc.sdk.model;

public enum ResourceStatus {
    unknown("unknown"),
    available("available"),
    deploy_in_progress("deploy_in_progress"),
    deployed("deployed"),
    remove_in_progress("remove_in_progress"),
    removed("removed"),
    request_add("request_add"),
    request_remove("request_remove"),
    rejected("rejected");

    private String label;

    ResourceStatus(String label) {
        this.label = label;
    }

    public String toString() {
        return this.label;
    }
}
