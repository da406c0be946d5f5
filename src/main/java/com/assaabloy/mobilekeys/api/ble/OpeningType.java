package com.assaabloy.mobilekeys.api.ble;

/** How a reader is opened: by tapping the phone to it, by twisting it, or by walking up to it. */
public enum OpeningType {
    PROXIMITY, MOTION, SEAMLESS
}
