package com.assaabloy.mobilekeys.api.ble;

/** A way a scan may open a reader. */
public abstract class OpeningTrigger {
    private final OpeningType openingType;

    protected OpeningTrigger(OpeningType openingType) {
        this.openingType = openingType;
    }

    public OpeningType getOpeningType() {
        return openingType;
    }
}
