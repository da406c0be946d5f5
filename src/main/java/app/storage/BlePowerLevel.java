package app.storage;

import lc.sdk.model.OsType;
import lc.sdk.model.Priority;
import lc.sdk.model.PushTokenType;

/**
 * The values a new SDK config, BLE config or device-info table starts with: medium BLE output
 * power, no push provider yet (the token starts empty) and this device's Android.
 */
final class BlePowerLevel {
    static final Priority bleConnectionType = Priority.medium;
    static final PushTokenType pushTokenType = PushTokenType.UNKNOWN;
    static final OsType osType = OsType.ANDROID;

    private BlePowerLevel() {}
}
