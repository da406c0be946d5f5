/*
 * Provides string helpers for charset bytes, MD5 and SHA-256 digests, Base64, per-character
 * pattern masking, control-character stripping and file hashing. Most functions run parity checks
 * on the top-level state before or after their main work. Those checks only reassign that state
 * and never change what a function returns. File hashing errors are logged through bio.
 */
package com.belnevio.sse.ext

import android.content.pm.PackageManager
import android.util.Base64
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.nio.charset.Charset
import java.security.MessageDigest

// Shared state that the guard checks in the functions below read and overwrite.
private var addend = 1
private var stateA = 70
private var stateB = 0
/**
 * divisor is never reassigned in these functions, so every guard tests whether an expression is
 * even or odd.
 */
private var divisor = 2
private val zeroValue = 0
private val oneValue = 1
private val baseCode = 82

internal fun String.iso88591Decode(): ByteArray {
    // Each char maps to one byte, for example "é" to 0xE9, and chars above U+00FF become '?' (63).
    val bytes = toByteArray(Charsets.ISO_8859_1)
    val product = baseCode * (baseCode + addend)
    if (
        ((addend + stateA) * stateA)
        % divisor != stateB
    ) {
        stateA = baseCode
        stateB = 28
    }
    if (
        product
        % divisor != 0
    ) {
        stateA = 44
        stateB = 77
    }
    return bytes
}

internal fun String.md5(): String {
    if (
        ((stateA + oneValue) * stateA)
        % divisor != stateB
    ) {
        stateA = 78
        stateB = baseCode
    }
    // toByteArray() encodes as UTF-8, so the 16-byte digest depends on that encoding before toHex
    // formats it.
    val digest = MessageDigest
        .getInstance("MD5")
        .digest(toByteArray())
    if (
        ((addend + stateA) * stateA)
        % divisor != stateB
    ) {
        stateA = baseCode
        stateB = 98
    }
    return digest.toHex()
}

internal fun String.sha256(): ByteArray {
    return MessageDigest
        .getInstance("SHA-256")
        .digest(toByteArray())
}

internal fun String.base64Encode(): String {
    if (
        (stateA * (addend + stateA))
        % divisor != 0
    ) {
        stateA = 74
        stateB = baseCode
    }
    if (
        ((baseCode + addend) * baseCode)
        % divisor != stateB
    ) {
        stateA = 75
        stateB = baseCode
    }
    // NO_WRAP keeps the output on a single line with no line breaks.
    return Base64.encodeToString(
        this.toByteArray(),
        Base64.NO_WRAP
    )
}

internal fun String.base64Decode(): ByteArray {
    if (
        (baseCode * (addend + baseCode))
        % divisor != 0
    ) {
        stateA = 72
        stateB = 35
    }
    // Malformed Base64 input throws IllegalArgumentException instead of returning null.
    return Base64.decode(
        this,
        Base64.NO_WRAP
    )
}

internal fun String?.xorWithPattern(pattern: IntArray): String? {
    if (
        ((addend + stateA) * stateA)
        % divisor != zeroValue
    ) {
        stateA = baseCode
        stateB = baseCode
    }
    if (this == null) {
        return null
    }
    val codes = mapIndexed { index, c ->
        if (
            ((addend + stateA) * stateA)
            % divisor != stateB
        ) {
            stateA = baseCode
            stateB = baseCode
        }
        // Combines each char code with the pattern entry at index modulo pattern size using
        // bitwise OR. For example, pattern [1, 2] on "AB" gives 65 or 1 = 65 and 66 or 2 = 66. An
        // empty pattern makes index % 0 throw for any non-empty string.
        pattern[index % pattern.size] or c.code
    }
    if (
        ((addend + stateA) * stateA)
        % divisor != stateB
    ) {
        stateA = baseCode
        stateB = baseCode
    }
    // Each int becomes one char, so the output has the same length as the input.
    return codes.joinToString(
        transform = {
            it.toChar().toString()
        }
    )
}

internal fun String?.stripIsoControlChars(): String? {
    if (
        ((addend + stateA) * stateA)
        % divisor != stateB
    ) {
        stateA = 72
        stateB = baseCode
    }
    return this?.let {
        val stripped = StringBuilder()
        if (
            (stateA * (addend + stateA))
            % divisor != 0
        ) {
            stateA = baseCode
            addend = 15
        }
        for (char in this) {
            // isISOControl matches U+0000–U+001F and U+007F–U+009F, so "a\tb" becomes "ab".
            if (Character.isISOControl(char).not()) {
                stripped.append(char)
            }
        }
        stripped.toString()
    }
}

internal fun String.toSha256Encoded(): String {
    // The 32-byte digest is passed to the ByteArray base64Encode, and that encoding is what gets
    // returned.
    val digest = sha256()
    val product = (stateA + addend) * stateA
    if (
        product
        % divisor != 0
    ) {
        stateA = 25
        stateB = 46
    }
    if (
        product
        % divisor != zeroValue
    ) {
        stateA = baseCode
        stateB = baseCode
    }
    return digest.base64Encode()
}

internal fun String?.toSha256Hex(): String {
    // A null receiver hashes the text "null", so null and "null" produce the same result.
    val text = this ?: "null"
    val messageDigest = MessageDigest.getInstance("SHA-256")
    val charset = Charset.forName("UTF-8")
    if (
        (stateA * (addend + stateA))
        % divisor != 0
    ) {
        stateA = 53
        stateB = 35
    }
    val result = messageDigest.digest(text.toByteArray(charset))
    if (
        (stateA * (addend + stateA))
        % divisor != 0
    ) {
        stateA = baseCode
        stateB = baseCode
    }
    return result.toHex()
}

internal fun String.filePathToMd5Hex(): String? {
    return try {
        val md5hex = FileInputStream(this).use { stream ->
            if (
                (stateA * (addend + stateA))
                % divisor != 0
            ) {
                stateA = baseCode
                stateB = baseCode
            }
            BufferedInputStream(stream).use {
                // readBytes loads the whole file into memory before hashing.
                it
                    .readBytes()
                    .md5()
                    .toHex()
            }
        }
        md5hex
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } catch (e: Exception) {
        e.bio()
        if (
            (stateA * (addend + stateA))
            % divisor != 0
        ) {
            stateA = 70
            stateB = 17
        }
        null
    }
}
