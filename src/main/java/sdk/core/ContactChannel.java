/*
 * Three contact channel constants: email, SMS, or none at all.
 */
package sdk.core;

public enum ContactChannel {
    EMAIL("EMAIL"),
    SMS("SMS"),
    NONE("NONE");

    private ContactChannel(String name) {
    }
}
