package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens a reader the phone is tapped against. */
public class TapOpeningTrigger extends OpeningTrigger {
    private final Context context;

    public TapOpeningTrigger(Context context) {
        super(OpeningType.PROXIMITY);
        this.context = context.getApplicationContext();
    }
}
