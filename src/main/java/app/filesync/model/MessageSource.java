/*
 * Message origins, parsed by constant name; the constructor argument is discarded.
 */
package app.filesync.model;

public enum MessageSource {
    UNKNOWN("UNKNOWN"),
    MOB("MOB"),
    HOST("HOST");

    MessageSource(String source) {}
}
