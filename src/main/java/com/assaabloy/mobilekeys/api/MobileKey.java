package com.assaabloy.mobilekeys.api;

import java.util.Calendar;

/** One key issued to the endpoint. */
public interface MobileKey {
    /** A key's identifier. */
    interface Identifier {
        String value();
    }

    Calendar getBeginDate();

    Calendar getEndDate();

    Identifier getIdentifier();

    String getExternalId();

    String getLabel();

    String getConfigurationURL();

    String getReadbackURL();

    String getIssuer();

    String getType();

    String getCardNumber();
}
