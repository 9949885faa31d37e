package com.example.ui

import com.example.data.api.SupabaseAuth

suspend fun StudyViewModel.loadReferralSummary(accessToken: String) {
        val summary = SupabaseAuth.getMyReferralSummary(accessToken) ?: return
        val isCollaborator = summary["is_collaborator"] == true ||
            summary["is_collaborator"].toString().equals("true", ignoreCase = true)
        _myReferralSummary.value = ReferralSummaryState(
            isCollaborator = isCollaborator,
            displayName = summary["display_name"]?.toString().orEmpty(),
            referralKeyHint = summary["referral_key_hint"]?.toString().orEmpty(),
            status = summary["status"]?.toString().orEmpty(),
            totalSignups = toIntValue(summary["total_signups"]),
            qualifyingReferrals = toIntValue(summary["qualifying_referrals"])
        )
        if (isCollaborator && !(_currentUserRole.value).isAdmin()) {
            loadMyReferralActivity()
        }
    }
