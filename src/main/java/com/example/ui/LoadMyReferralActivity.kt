package com.example.ui

import com.example.data.api.SupabaseAuth

suspend fun StudyViewModel.loadMyReferralActivity(accessToken: String) {
        val rows = SupabaseAuth.getMyReferralActivity(accessToken)
        if (rows == null) {
            _referralReportError.value =
                "Referral activity unavailable. Apply the collaborator activity migration."
            return
        }
        _referralReportError.value = null
        _referralActivity.value = rows.mapNotNull { row ->
            ReferralActivityState(
                referredUserId = row["referred_user_id"]?.toString() ?: return@mapNotNull null,
                referredEmail = row["referred_email"]?.toString().orEmpty(),
                sourceApp = row["source_app"]?.toString().orEmpty(),
                attributedAt = row["attributed_at"]?.toString().orEmpty()
            )
        }
    }
