package com.belnevio.sse.core.api

/** Features the server provisions for the account; [value] is the name it lists them by. */
enum class Entitlements(val value: String) {
    INMOBILE("INMOBILE"),
    INAUTHENTICATE("INAUTHENTICATE"),
    BIOMETRICS("BIOMETRICS"),
    UBA("UBA")
}
