package com.example.ui

import com.example.data.api.PostHogAnalytics
import com.example.data.api.SupabaseAuth

suspend fun StudyViewModel.validateReferralCode(cleanCode: String, onResult: (Boolean) -> Unit) {
    val response = SupabaseAuth.validateReferralKey(cleanCode)
    val validated = ReferralCodeValidationState.fromResponse(cleanCode, response)
    // State and loading flag are set before onResult, so the callback sees the final result.
    _referralCodeValidation.value = validated
    _referralCodeValidationLoading.value = false
    if (validated.isValid) {
        PostHogAnalytics.capture(
            "referral_code_verified",
            mapOf("success" to true, "reason" to "active")
        )
        onResult(true)
    } else {
        // Invalid and inactive codes share one failure reason.
        PostHogAnalytics.capture(
            "referral_code_verification_failed",
            mapOf("success" to false, "reason" to "invalid_or_inactive")
        )
        onResult(false)
    }
}
