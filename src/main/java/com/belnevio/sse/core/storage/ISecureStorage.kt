package com.belnevio.sse.core.storage

import android.content.SharedPreferences

/**
 * Interface used to write a SecureStorage Class. Storage is organized in ColorBox's as defined by
 * the `ColorBoxes` enum.
 */
interface ISecureStorage {
    /**
     * Initializes the storage.
     */
    fun initialize()

    /**
     * Prepares the storage ahead of use.
     */
    fun preload()

    /**
     * Destroys the storage.
     */
    suspend fun destroy()

    /**
     * clear all entries from the ColorBox
     * @param colorBox Box to be cleared
     */
    suspend fun clear(colorBox: ColorBoxes)

    /**
     * create/update the plain text entry stored under `key`
     * @param key Key to identify the entry
     * @param value String to be stored
     */
    suspend fun putPlainText(key: String, value: String)

    /**
     * create/update the sigfile entry stored under `key`
     * @param key Key to identify the entry
     * @param value String to be stored
     */
    suspend fun putSigfile(key: String, value: String)

    /**
     * return the plain text value stored under `key`
     * @param key Key to be used to find data
     * @return the stored String
     */
    suspend fun getPlainText(key: String, defValue: String? = null): String?

    /**
     * return the sigfile value stored under `key`
     * @param key Key to be used to find data
     * @return the stored String
     */
    suspend fun getSigfile(key: String, defValue: String? = null): String?

    /**
     * remove the plain text entry stored under `key`
     * @param key Key to identify the entry
     */
    suspend fun removePlainText(key: String)

    /**
     * remove the sigfile entry stored under `key`
     * @param key Key to identify the entry
     */
    suspend fun removeSigfile(key: String)

    /**
     * check to case `key` is present in the ColorBox
     * @param colorBox Box of interest
     * @param key Key to be used to find data
     * @return `true` if `key` is present
     */
    suspend fun exists(colorBox: ColorBoxes, key: String): Boolean

    /**
     * store the provided String in the ColorBox
     * @param colorBox Box of interest
     * @param key Key to be used to store the value
     * @param value String to be stored
     */
    suspend fun putString(colorBox: ColorBoxes, key: String, value: String)

    /**
     * retrieve the String stored under `key` in the ColorBox
     * @param colorBox Box of interest
     * @param key Key to be used to find data
     * @return the stored String
     */
    suspend fun getString(colorBox: ColorBoxes, key: String, defValue: String? = null): String?

    /**
     * remove from the given ColorBox the entry indicated by the `key` parameter
     * @param colorBox Box of interest
     * @param key Key to identify in given ColorBox
     */
    suspend fun remove(colorBox: ColorBoxes, key: String)

    /**
     * store the provided bytes in the ColorBox
     * @param colorBox Box of interest
     * @param key Key to identify the entry
     * @param value bytes to be stored
     */
    suspend fun putBytes(colorBox: ColorBoxes, key: String, value: ByteArray)

    /**
     * retrieve the byte value for the specified key.
     * @param colorBox Box of interest
     * @param key Key to identify the entry
     * @return the stored bytes
     */
    suspend fun getBytes(colorBox: ColorBoxes, key: String, defValue: ByteArray? = null): ByteArray?

    /**
     * insert provided object into the given provided box
     * @param colorBox Box of interest
     * @param key Key to identify the entry
     * @param value what needs to be stored
     */
    suspend fun putObject(colorBox: ColorBoxes, key: String, value: Any?)

    /**
     * retrieve the object for the specified key
     * @param colorBox Box of interest
     * @param key Key to identify the entry
     * @return the stored object
     */
    suspend fun <T> getObject(colorBox: ColorBoxes, key: String): T?

    /**
     * Returns the SharedPreferences that holds the entries of the given ColorBox. Reads and writes
     * made directly on it skip the put/get methods above. Values written this way must follow the
     * key and value format those methods use for the same box, or later calls to getString,
     * getBytes or getObject may not read them back. Like every other accessor here it is a suspend
     * function, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun getBox(colorBox: ColorBoxes): SharedPreferences
}
