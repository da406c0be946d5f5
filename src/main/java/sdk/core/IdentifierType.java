/*
 * Two identifier kinds: a project ID and a mobile app ID.
 */
package sdk.core;

public enum IdentifierType {
    LC_PROJECT_ID(0),
    LC_MOBILE_APP_ID(1);

    private IdentifierType(int code) {
    }
}
