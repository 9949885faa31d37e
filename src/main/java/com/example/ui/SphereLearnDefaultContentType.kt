/*
 * Holds a content-type lambda that returns null for any item.
 */
package com.example.ui

private val SphereLearnDefaultContentType = { _: Any? -> null }
