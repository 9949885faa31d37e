/*
 * Holds referral summary values; every field defaults to empty text, zero or false.
 */
package com.example.ui

data class ReferralSummaryState(
    val isCollaborator: Boolean = false,
    val displayName: String = "",
    val referralKeyHint: String = "",
    val status: String = "",
    val totalSignups: Int = 0,
    val qualifyingReferrals: Int = 0
)
