package com.example.ui

// Maps a list index to the key of the item at that index
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
