package com.assaabloy.mobilekeys.api.ble;

/** Opens a reader the phone comes close to. */
public class SeamlessOpeningTrigger extends OpeningTrigger {
}
