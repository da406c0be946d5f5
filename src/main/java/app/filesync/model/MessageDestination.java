/*
 * Message targets, parsed by constant name; the constructor argument is discarded.
 */
package app.filesync.model;

public enum MessageDestination {
    UNKNOWN("UNKNOWN"),
    LCMOB("LCMOB"),
    LCPROJ("LCPROJ");

    MessageDestination(String destination) {
    }
}
