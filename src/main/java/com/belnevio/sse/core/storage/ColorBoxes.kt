package com.belnevio.sse.core.storage

/**
 * The storage boxes: each is its own SharedPreferences file ([uuid]) encrypted with its own AES
 * key ([key]); [index] is its place in the storage's list of boxes, 0 until count in order.
 */
enum class ColorBoxes(val index: Int, val uuid: String, val key: String) {
    COLORBOX_WHITE(0, "sse_colorbox_white", "sse_colorbox_white_key"),
    COLORBOX_GREY(1, "sse_colorbox_grey", "sse_colorbox_grey_key"),
    COLORBOX_BLACK(2, "sse_colorbox_black", "sse_colorbox_black_key")
}
