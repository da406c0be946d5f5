package com.belnevio.uba

import com.belnevio.InMobileException

/** The app's manifest names no UBA server. */
class UbaUrlNotSetException(message: String, methodID: String, localDescription: String) :
    InMobileException(message, methodID, localDescription)
