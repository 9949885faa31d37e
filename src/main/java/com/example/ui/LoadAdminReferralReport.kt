package com.example.ui

import com.example.data.api.SupabaseAuth

suspend fun StudyViewModel.loadAdminReferralReport(accessToken: String) {
        val rows = SupabaseAuth.getAdminReferralReport(accessToken)
        if (rows == null) {
            _referralReportError.value =
                "Referral report unavailable. Apply the Supabase referral migration."
            return
        }
        _referralReportError.value = null
        _adminReferralRows.value = rows.mapNotNull { row ->
            AdminReferralRowState(
                collaboratorId = row["collaborator_id"]?.toString() ?: return@mapNotNull null,
                displayName = row["display_name"]?.toString().orEmpty(),
                referralKeyHint = row["referral_key_hint"]?.toString().orEmpty(),
                status = row["status"]?.toString().orEmpty(),
                totalSignups = toIntValue(row["total_signups"]),
                overallSignups = toIntValue(row["overall_signups"])
            )
        }
    }
