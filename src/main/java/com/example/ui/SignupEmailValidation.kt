package com.example.ui

import com.example.util.EmailDomainValidator
import com.example.util.EmailValidationResult

internal suspend fun StudyViewModel.runSignupEmailValidation(
    emailValidationResult: EmailValidationResult,
    onValidationComplete: (Boolean) -> Unit
) {
    val validationResult = EmailDomainValidator.validate(emailValidationResult.email)
    _emailValidation.value = EmailValidationState.fromResult(validationResult)
    if (!validationResult.isValid) {
        _authError.value = validationResult.message
    }
    // The callback runs on both outcomes, only after the validation state and any error message
    // are published.
    onValidationComplete(validationResult.isValid)
}
