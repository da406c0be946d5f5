/*
 * Lifecycle states of a synced file; each value equals its constant name, so getValue output
 * parses back with valueOf in FileInfo.fromJson.
 */
package app.filesync.model;

public enum FileState {
    deployed("deployed"),
    available("available"),
    removed("removed"),
    deployInProgress("deployInProgress"),
    removeInProgress("removeInProgress"),
    rejected("rejected"),
    requestAdd("requestAdd"),
    requestRemove("requestRemove");

    private String value;

    FileState(String value) {this.value = value;}

    public String getValue() {
        return value;
    }
}
