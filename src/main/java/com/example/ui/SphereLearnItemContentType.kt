/*
 * Maps an index to contentType(items[index]); out-of-range indices throw.
 */
package com.example.ui

private fun sphereLearnItemContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { index -> contentType(items[index]) }
