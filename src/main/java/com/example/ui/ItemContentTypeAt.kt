package com.example.ui

// Maps a list index to the content type of the item at that index
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside items makes items[index] throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
