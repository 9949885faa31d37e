/*
 * Turns a key function and item list into an index-to-key lookup.
 */
package com.example.ui

private fun ItemKeyProvider(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
    return { index -> key(items[index]) }
}
