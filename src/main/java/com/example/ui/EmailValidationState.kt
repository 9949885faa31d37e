/*
 * Tracks an email domain check, built either as an in-progress placeholder or from a finished
 * validation result.
 */
package com.example.ui

import com.example.util.EmailDomainValidator
import com.example.util.EmailValidationResult

data class EmailValidationState(
    val email: String = "",
    val isChecking: Boolean = false,
    val isValid: Boolean = false,
    val reason: String = "idle",
    val message: String = ""
) {
    companion object {
        /**
         * Stores the normalized address and keeps isValid false, so nothing reads as valid until a
         * result arrives.
         */
        fun checking(email: String) = EmailValidationState(
            email = EmailDomainValidator.normalize(email),
            isChecking = true,
            isValid = false,
            reason = "checking",
            message = "Checking the email domain…"
        )

        /**
         * Copies every result field and always clears isChecking.
         */
        fun fromResult(result: EmailValidationResult) = EmailValidationState(
            email = result.email,
            isChecking = false,
            isValid = result.isValid,
            reason = result.reason,
            message = result.message
        )
    }
}
