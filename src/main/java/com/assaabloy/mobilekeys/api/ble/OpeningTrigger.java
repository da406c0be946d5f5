package com.assaabloy.mobilekeys.api.ble;

/** A way a scan may open a reader. */
public abstract class OpeningTrigger {
}
