/*
 * Target plugin types; PL1 is FileRecord's default, and FileRecord.fromJson parses the plugin by
 * name.
 */
package app.filesync.model;

public enum TargetPlugin {
    PL1("PL1");

    TargetPlugin(String type) {
    }
}
