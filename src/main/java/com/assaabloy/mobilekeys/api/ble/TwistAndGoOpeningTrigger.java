package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens a reader when the phone is twisted near it. */
public class TwistAndGoOpeningTrigger extends OpeningTrigger {
    public TwistAndGoOpeningTrigger(Context context) {
    }
}
