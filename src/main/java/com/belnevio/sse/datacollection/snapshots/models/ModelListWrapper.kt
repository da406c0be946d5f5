package com.belnevio.sse.datacollection.snapshots.models

import com.belnevio.sse.datacollection.IDataModel

/**
 * Read-only list of values that can itself be handled as an [IDataModel].
 */
class ModelListWrapper<T> : IDataModel, List<T> {

    /**
     * Only the constructors fill this list; nothing else in the class adds or removes elements.
     */
    private val modelList: MutableList<T> = mutableListOf()

    /**
     * Creates the wrapper holding a copy of [models]; a `null` list leaves it empty.
     */
    constructor(models: List<T>?) {
        // Elements are copied in at construction, so later changes to the caller's list do not
        // show up here.
        models?.let {
            modelList.addAll(models)
        }
    }

    /**
     * This gives an empty wrapper, the same as passing `null`.
     */
    constructor()

    // MARK: - IDataModel

    override fun cast(): ModelListWrapper<T> {
        // This returns the same instance, not a copy.
        return this
    }

    // MARK: - List

    /**
     * Returns `true` if this collection contains the specified element.
     */
    override fun contains(element: T): Boolean {
        return modelList.contains(element)
    }

    /**
     * Returns `true` if this collection contains all elements of the specified collection.
     */
    override fun containsAll(elements: Collection<T>): Boolean {
        return modelList.containsAll(elements)
    }

    /**
     * Returns the element at the specified index in the list.
     */
    override fun get(index: Int): T {
        // An index outside 0 until size throws IndexOutOfBoundsException from the backing list.
        return modelList[index]
    }

    /**
     * Returns the index of the first occurrence of the specified element in the list, or -1 if the specified element is not contained in the list.
     */
    override fun indexOf(element: T): Int {
        return modelList.indexOf(element)
    }

    /**
     * Returns `true` if the collection is empty (contains no elements), `false` otherwise.
     */
    override fun isEmpty(): Boolean {
        return modelList.isEmpty()
    }

    /**
     * Returns an iterator over the elements of this list.
     */
    override fun iterator(): Iterator<T> {
        return modelList.iterator()
    }

    /**
     * Returns the index of the last occurrence of the specified element in the list, or -1 if the specified element is not contained in the list.
     */
    override fun lastIndexOf(element: T): Int {
        return modelList.lastIndexOf(element)
    }

    /**
     * Returns a list iterator over the elements in this list.
     */
    override fun listIterator(): ListIterator<T> {
        return modelList.listIterator()
    }

    /**
     * Returns a list iterator over the elements in this list, starting at the specified [index].
     */
    override fun listIterator(index: Int): ListIterator<T> {
        return modelList.listIterator(index)
    }

    /**
     * Returns a view of the portion of this list between [fromIndex] (inclusive) and [toIndex] (exclusive).
     */
    override fun subList(fromIndex: Int, toIndex: Int): List<T> {
        // The result is a view over the internal list rather than a copy.
        return modelList.subList(fromIndex, toIndex)
    }

    /**
     * Returns the number of elements in this collection.
     */
    override val size: Int
        get() = modelList.size
}
