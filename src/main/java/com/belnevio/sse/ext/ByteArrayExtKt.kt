/*
 * Computes MD5 and SHA-256 digests of byte arrays and encodes bytes as hex, Base64 or ISO-8859-1
 * text; the functions are independent, so a digest can be chained into any encoder.
 */
package com.belnevio.sse.ext

import android.util.Base64

import java.security.MessageDigest

import kotlin.text.Charsets

fun ByteArray.md5(): ByteArray {
    val md5 = MessageDigest.getInstance("MD5").digest(this)

    return md5
}

fun ByteArray.iso88591Encode(): String {
    return String(this, Charsets.ISO_8859_1)
}

fun ByteArray.toHex(): String {
    // Two lowercase hex digits per byte, no separator
    val h = joinToString(separator = "") { b ->
        (b.toInt() and 0xFF).toString(16).padStart(2, '0')
    }
    return h

}

fun ByteArray.base64Encode(): String {
    // NO_WRAP keeps the output on one line with no inserted line breaks.
    val encode = Base64.encodeToString(this, Base64.NO_WRAP)
    return encode
}

fun ByteArray.sha256(): ByteArray {
    val sha256 = MessageDigest.getInstance("SHA-256").digest(this)
    return sha256
}
