/*
 * Holds the outcome of checking one email address, with its reason and message.
 */
package com.example.util

data class EmailValidationResult(
    val email: String,
    val isValid: Boolean,
    val reason: String,
    val message: String
)
