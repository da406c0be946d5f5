package com.belnevio.sse.ext

fun Int?.toInBoolean(): String {
    // Only a non-null value of 1 counts as true
    val value = this != null && this == 1
    // So 0, 2, -1 and null all map to "FALSE".
    return value.toInBoolean()
}
