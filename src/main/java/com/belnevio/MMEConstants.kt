package com.belnevio

object MMEConstants {
    /** Kinds of data the host app discloses to the user before they are collected. */
    enum class DISCLOSURES {
        INSTALLED_APPS, LOCATION, PHONE_STATE
    }
}
