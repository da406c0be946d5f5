package com.belnevio

/** Told once how an SDK call ended: its result, or the error. */
fun interface InMobileCallback<T> {
    fun onComplete(result: T?, error: InMobileException?)
}
