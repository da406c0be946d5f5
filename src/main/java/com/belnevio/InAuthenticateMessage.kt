package com.belnevio

/** A pending message from the server that asks the customer for a response. */
data class InAuthenticateMessage(
    val confirmationID: String?,
    val priority: String?
)
