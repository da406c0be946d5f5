/*
 * Two push providers, GCM and FCM, numbered one and two.
 */
package sdk.core;

public enum PushProvider {
    GCM(1),
    FCM(2);

    private PushProvider(int id) {
    }
}
