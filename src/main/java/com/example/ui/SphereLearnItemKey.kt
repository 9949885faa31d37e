/*
 * Maps an index to key(items[index]); out-of-range indices throw.
 */
package com.example.ui

private fun sphereLearnItemKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index -> key(items[index]) }
