package com.belnevio

/** Conditions under which a whitebox item may be read or written. */
enum class WhiteboxPolicy {
    GPS, MALWARE, ROOT, ROOTCLOAK, ROOT_HIDDEN, WIFI
}
