package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens a reader the phone is tapped against. */
public class TapOpeningTrigger extends OpeningTrigger {
    public TapOpeningTrigger(Context context) {
    }
}
