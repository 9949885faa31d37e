/*
 * Strips spaces, parentheses, dots and hyphens, then accepts an optional leading plus followed by
 * 7 to 15 digits.
 */
package com.example.util

object PhoneNumberValidator {
    fun normalize(value: String): String =
        value.trim().replace(Regex("[\\s().-]"), "")

    fun isValid(value: String): Boolean {
        val normalized = normalize(value)
        return Regex("^\\+?[0-9]{7,15}$").matches(normalized)
    }
}
