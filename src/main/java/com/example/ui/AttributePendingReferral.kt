package com.example.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun StudyViewModel.attributePendingReferral(accessToken: String, pendingKey: String) {
        viewModelScope.launch {
            val response = com.example.data.api.SupabaseAuth.attributeReferral(
                accessToken,
                pendingKey,
                "android"
            )
            // The stored key is cleared only on success. When the request fails,
            // "pending_referral_key" stays in prefs so a later call can retry attribution.
            if (response != null) {
                prefs.edit()
                    .remove("pending_referral_key")
                    .remove("pending_referral_email")
                    .apply()
                loadReferralSummary()
                com.example.data.api.PostHogAnalytics.capture(
                    "referral_attribution_succeeded",
                    mapOf("success" to true)
                )
            } else {
                com.example.data.api.PostHogAnalytics.capture(
                    "referral_attribution_failed",
                    mapOf("reason" to "request_failed")
                )
                android.util.Log.w("StudyViewModel", "Referral attribution deferred; key retained for retry")
            }
        }
    }
