package com.belnevio

/** A parameter of an SDK call is missing or wrong. */
class InvalidParameterException(message: String, methodID: String, localDescription: String) :
    InMobileException(message, methodID, localDescription)

/** The account's licence doesn't cover the call. */
class SDKLicenseException(message: String, methodID: String, localDescription: String) :
    InMobileException(message, methodID, localDescription)

/** The call needs a registered device. */
class SdkNotRegisteredException(message: String, methodID: String, localDescription: String) :
    InMobileException(message, methodID, localDescription)
