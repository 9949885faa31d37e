package com.example.ui

// Default content type: every item has none
object ItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
