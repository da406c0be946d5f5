/*
 * Two default sources, mobile app and project, numbered zero and one.
 */
package sdk.core;

public enum DefaultSourceType {
    MOBILE_APP_DEFAULT(0),
    LC_PROJECT_DEFAULT(1);

    private DefaultSourceType(int code) {
    }
}
