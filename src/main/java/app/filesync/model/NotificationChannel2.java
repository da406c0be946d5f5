/*
 * Notification channels, identified by constant name; the constructor argument is discarded.
 */
package app.filesync.model;

public enum NotificationChannel2 {
    EMAIL("EMAIL"),
    SMS("SMS"),
    NONE("NONE");

    NotificationChannel2(String channel) {
    }

}
